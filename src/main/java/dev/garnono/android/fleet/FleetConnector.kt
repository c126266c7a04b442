/*
 * Keeps one authenticated WebSocket to the fleet gateway open and reconnects after losses until a
 * terminal close or stop(). connect() tags each socket with a new generation number, and every
 * callback, timer and worker compares its captured attempt against it, so work tied to a replaced
 * socket does nothing. The first text frame must be the gateway's ready handshake. After it,
 * heartbeats run on the scheduler, and later frames go to the wire decoder, are handled by the
 * protocol on a worker pool and are sent back as encoded frames.
 */
package dev.garnono.android.fleet

import dev.garnono.android.transport.StrictJson
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

internal class FleetConnector(
    private val identity: JSONObject,
    private val protocol: FleetProtocol,
    private val hostname: String,
    private val client: OkHttpClient,
    private val onState: (String, Boolean, String?) -> Unit
) {
    /**
     * Runs the prune timer, connect, heartbeats, the handshake timeout and reconnect delays one at
     * a time on a single thread.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    /**
     * Runs protocol.handle off the socket's listener thread, so slow operations do not hold up
     * incoming frames.
     */
    private val operations = Executors.newCachedThreadPool()
    /**
     * generation identifies the live attempt; delay is the backoff multiplier, doubling after each
     * loss up to 60.
     */
    @Volatile private var socket: WebSocket? = null; @Volatile private var generation = 0L; private var delay = 1L
    private var heartbeat: ScheduledFuture<*>? = null; private var timeout: ScheduledFuture<*>? = null
    /**
     * readyAt is the nanoTime of the last successful handshake, or 0 when not connected; finish
     * uses it to decide whether to reset backoff.
     */
    @Volatile private var stopped = false; private var readyAt = 0L

    fun start() {
        // Prunes protocol operations every 10 s, the first time 10 s after start.
        scheduler.scheduleAtFixedRate({ protocol.operations.prune() }, 10, 10, TimeUnit.SECONDS)
        scheduler.execute { connect() }
    }

    @Synchronized private fun connect() {
        if (stopped) return
        val attempt = ++generation
        val ready = AtomicBoolean(false)
        val decoder = FleetWire.Decoder()
        onState("連線中", false, null)
        val origin = fleetOrigin(identity.getString("gateway"))
        val id = identity.getString("machine_id")
        require(validFleetId(id))
        val request = Request.Builder()
            .url("${origin.replaceFirst("https:", "wss:")}/agent/$id")
            .header("Authorization", "Bearer ${identity.getString("token")}")
            .header("X-Agent-Boot", protocol.bootId).header("X-Agent-Protocol", "1")
            .header("X-Agent-Version", "0.2.0-preview").header("X-Agent-Telemetry", "0").build()
        val ws = client.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                try {
                    // A malformed UTF-8 sequence throws instead of being replaced, and the socket
                    // closes with 1003.
                    val utf8 = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    onMessage(webSocket, utf8.decode(ByteBuffer.wrap(bytes.toByteArray())).toString())
                } catch (e: Exception) { webSocket.close(1003, "Invalid UTF-8") }
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Drops frames from a socket that a later connect or finish has superseded.
                if (stopped || attempt != generation) return
                try {
                    if (!ready.get()) {
                        val hello = StrictJson.parse(text) as? JSONObject ?: throw FleetFailure("INVALID_GATEWAY_HANDSHAKE")
                        // The handshake needs exactly three keys, and protocol is compared with
                        // the Long 1, so it matches only if StrictJson yields that number as a
                        // Long; boot_id must echo the X-Agent-Boot header.
                        if (hello.length() != 3 || hello.opt("type") != "ready" ||
                            hello.opt("protocol") != 1L ||
                            hello.opt("boot_id") != protocol.bootId) throw FleetFailure("INVALID_GATEWAY_HANDSHAKE")
                        // ready is set before the 15 s handshake timer is cancelled, so that
                        // timer's task sees ready even if it is already running.
                        ready.set(true); readyAt = System.nanoTime(); timeout?.cancel(false)
                        webSocket.send(JSONObject().put("type", "heartbeat").put("boot_id", protocol.bootId)
                            .put("hostname", hostname.take(256)).put("platform", "Android").put("python", "").toString())
                        onState("已連線", true, null)
                        heartbeat = scheduler.scheduleAtFixedRate({
                            // A failed send cancels the socket, which makes OkHttp report a
                            // failure, and that failure reaches finish and a reconnect.
                            if (!stopped && attempt == generation && !webSocket.send("fleet-heartbeat-v1")) webSocket.cancel()
                        }, 0, 15, TimeUnit.SECONDS)
                        return
                    }
                    if (text == "fleet-heartbeat-ok-v1") return
                    // A null from the decoder means no complete message is available yet.
                    val message = decoder.feed(text) ?: return
                    operations.execute {
                        val response = protocol.handle(message)
                        if (stopped || attempt != generation) return@execute
                        // Locking on the socket keeps each response's frames contiguous when
                        // several workers finish at once.
                        synchronized(webSocket) { FleetWire.encode(response).forEach { frame ->
                            // Wait while the outgoing queue is above 4 MiB
                            while (!stopped && attempt == generation && webSocket.queueSize() > 4194304L) Thread.sleep(10)
                            if (stopped || attempt != generation) return@execute
                            if (!webSocket.send(frame)) { webSocket.cancel(); return@execute }
                        } }
                    }
                } catch (e: Exception) { webSocket.close(1003, "Invalid gateway message") }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null); finish(attempt, code, null)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = finish(attempt, code, null)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = finish(attempt, null, response?.code)
        })
        socket = ws
        // Cancels the socket if no valid handshake arrives within 15 s.
        timeout = scheduler.schedule({ if (!stopped && attempt == generation && !ready.get()) ws.cancel() }, 15, TimeUnit.SECONDS)
    }

    /**
     * Acts at most once per attempt: bumping generation makes any later callback for the same
     * attempt return early, such as onClosed after onClosing.
     */
    @Synchronized private fun finish(attempt: Long, closeCode: Int?, httpCode: Int?) {
        if (stopped || attempt != generation) return
        generation++; socket = null; heartbeat?.cancel(false); timeout?.cancel(false)
        when {
            // Close codes 4001 and 4003 and HTTP 401 or 403 are terminal: stopped is set and no
            // reconnect is scheduled.
            closeCode == 4001 -> { stopped = true; onState("連線已被另一個 Agent 取代", false, "CONNECTION_REPLACED") }
            closeCode == 4003 -> { stopped = true; onState("裝置授權已撤銷", false, "DEVICE_REVOKED") }
            httpCode == 401 || httpCode == 403 -> { stopped = true; onState("裝置授權失效，請檢查帳號", false, "DEVICE_AUTH") }
            else -> {
                // A connection that stayed ready for more than 30 s resets backoff to 1.
                if (readyAt > 0 && System.nanoTime() - readyAt > 30_000_000_000L) delay = 1
                readyAt = 0
                onState("連線中斷，正在重新連線", false, "CONNECTION_LOST")
                // Waits a random time between max(500, delay*500) and delay*1000 ms: with delay at
                // 1 that is 500–1000 ms, then 1000–2000, 2000–4000, and so on up to 30000–60000
                // once delay reaches 60 (1, 2, 4, 8, 16, 32, 60).
                scheduler.schedule({ connect() }, Random.nextLong(maxOf(500, delay * 500), delay * 1000 + 1), TimeUnit.MILLISECONDS)
                delay = minOf(60, delay * 2)
            }
        }
        // Terminal outcomes shut down both executors gracefully, whereas stop() uses shutdownNow
        // on the scheduler.
        if (stopped) { scheduler.shutdown(); operations.shutdown() }
    }

    /**
     * Bumps generation so in-flight callbacks, workers and pending reconnects quit, and closes
     * with 1000 before cancelling so the socket drops at once; the shut-down executors would
     * reject a later start().
     */
    @Synchronized fun stop() {
        stopped = true; generation++; heartbeat?.cancel(false); timeout?.cancel(false)
        socket?.close(1000, "Owner stopped"); socket?.cancel(); socket = null
        scheduler.shutdownNow(); operations.shutdown()
    }
}
