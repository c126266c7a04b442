package dev.garnono.android.core

import android.content.Context
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter

/**
 * Single owner of the cloudflared tunnel process. Every read-modify-write of its state happens
 * while holding this object's monitor.
 */
object TunnelController {
  @Volatile var state: String = "Stopped"
    private set
  @Volatile var endpoint: String? = null
    private set
  @Volatile private var process: Process? = null
  @Volatile private var lastErrorLine: String? = null
  @Volatile var lastLogPath: String? = null
    private set
  /**
   * Bumped by each start and stop, and only changed under the lock. A worker whose captured
   * attempt no longer matches must leave shared state alone.
   */
  private var revision = 0L

  fun available(context: Context): Boolean {
    val binary = File(context.applicationInfo.nativeLibraryDir, "libcloudflared.so")
    return binary.isFile && binary.canExecute()
  }

  @Synchronized fun start(context: Context, port: Int) {
    if (!RuntimeState.enabled) {
      state = "Start MCP server first"
      return
    }
    // Ignores a second start while a process exists or a launch is still being set up.
    if (process != null || state == "Starting") return
    val binary = File(context.applicationInfo.nativeLibraryDir, "libcloudflared.so")
    if (!available(context)) {
      state = "No verified embedded tunnel for this ABI; see external Termux setup"
      return
    }
    state = "Starting"
    endpoint = null
    lastErrorLine = null
    val attempt = ++revision
    Thread({
      // The launched process, if any, so a failure can decide whether it is still running.
      var activeProcess: Process? = null
      try {
        val command = ProcessBuilder(
          binary.absolutePath,
          "--no-autoupdate",
          "tunnel",
          "--url",
          "http://127.0.0.1:$port",
          "--protocol",
          "http2",
          "--edge-ip-version",
          "4",
          "--http-host-header",
          "127.0.0.1:$port",
          "--metrics",
          "127.0.0.1:0",
          "--grace-period",
          "5s",
        ).redirectErrorStream(true)
        command.environment().apply {
          // Uses the Conscrypt APEX certificate store when it has entries, otherwise the system
          // store.
          val apexCerts = File("/apex/com.android.conscrypt/cacerts").list()
          set(
            "SSL_CERT_DIR",
            if (apexCerts != null && apexCerts.isNotEmpty()) {
              "/apex/com.android.conscrypt/cacerts"
            } else {
              "/system/etc/security/cacerts"
            },
          )
          set("HOME", context.filesDir.absolutePath)
          set("TMPDIR", context.cacheDir.absolutePath)
        }
        // Re-checks under the lock before spawning, so a stop or disable that arrived during setup
        // prevents the launch. The process is published in the same critical section that stop
        // reads.
        val started = synchronized(TunnelController) {
          if (attempt != revision || !RuntimeState.enabled) return@Thread
          command.start().also {
            process = it
            activeProcess = it
          }
        }
        val code = ProcessLifetime.guard(started) {
          val url = Regex("https://[a-z0-9-]+\\.trycloudflare\\.com")
          // Keep the complete local diagnostic in app-private storage.
          val logDirectory = File(context.filesDir, ".data/logs")
          logDirectory.mkdirs()
          val logFile = File(
            logDirectory,
            "cloudflared-${System.currentTimeMillis()}.log",
          )
          lastLogPath = logFile.absolutePath
          logFile.bufferedWriter().use { log ->
            started.inputStream.bufferedReader().forEachLine { line ->
              log.appendLine(line)
              // Flushed per line so the log stays complete if the process is killed mid-run.
              log.flush()
              synchronized(TunnelController) {
                // Lines from a superseded attempt are still logged but no longer change state or
                // endpoint.
                if (attempt != revision) return@synchronized
                url.find(line)?.let {
                  endpoint = "${it.value}/mcp"
                  state = "URL assigned; external reachability not verified"
                }
                if (line.contains("Registered tunnel connection")) {
                  state = "Connected to Cloudflare; external MCP verification still required"
                }
                // Keeps only the most recent error line, which is appended to the exit state.
                if (line.contains(" ERR ") || line.contains("error=", ignoreCase = true)) {
                  lastErrorLine = line
                }
                if (
                  line.contains("Retrying connection") ||
                  line.contains("Connection terminated")
                ) {
                  state = "Connection interrupted; reconnecting"
                }
              }
            }
          }
        started.waitFor()
        }
        synchronized(TunnelController) {
          if (attempt != revision) return@Thread
          // A newer process may already be tracked; only the one this worker started is cleared.
          if (process === started) {
            process = null
            endpoint = null
            val detail = lastErrorLine?.let { ": $it" }.orEmpty()
            state = "Exited (code $code)$detail"
          }
        }
      } catch (exception: Exception) {
        synchronized(TunnelController) {
          if (attempt != revision || process !== activeProcess) return@Thread
          // A connector that is still alive stays referenced so a later Stop can still terminate
          // it.
          if (activeProcess == null || activeProcess?.isAlive != true) process = null
          endpoint = null
          val retained = if (process?.isAlive == true) {
            "; connector may still be running, retry Stop"
          } else {
            ""
          }
          state = "Failed: ${exception.javaClass.simpleName}: ${exception.message}$retained"
        }
      }
    }, "garnono-tunnel").start()
  }

  @Synchronized fun stop() {
    // Bumped first so the running worker's later output cannot overwrite Stopping or Stopped, and
    // a pending launch aborts.
    ++revision
    endpoint = null
    val current = process ?: run {
      state = "Stopped"
      return
    }
    state = "Stopping"
    // Terminates off the caller's thread, without holding the lock while waiting.
    Thread({
      val stopped = ProcessLifetime.terminate(current)
      synchronized(TunnelController) {
        // A newer start replaced the process, so its state is left untouched.
        if (process !== current) return@Thread
        if (stopped) {
          process = null
          state = "Stopped"
        } else {
          // The reference is kept so retrying Stop targets the same process.
          state = "Stop failed; connector may still be running, retry Stop"
        }
      }
    }, "garnono-tunnel-stop").start()
  }
}
