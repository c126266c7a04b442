package dev.garnono.android.transport

import dev.garnono.android.core.RuntimeState
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * The app's one HTTP listener, on 127.0.0.1 only: POST /mcp runs JSON-RPC through McpDispatcher,
 * GET /oauth/callback ends a Fleet sign-in. Each connection carries one request.
 */
object LocalServer {
    /** Turns the Fleet login callback's query into the page the browser shows. */
    @Volatile var callback: ((String) -> String)? = null
    @Volatile private var server: ServerSocket? = null
    @Volatile var port = 0
        private set

    val running: Boolean get() = server != null

    @Synchronized fun start(port: Int) {
        if (server != null) return
        val socket = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
        server = socket
        this.port = port
        RuntimeState.enabled = true
        thread(name = "garnono-mcp") {
            while (true) {
                val client = try { socket.accept() } catch (_: IOException) { break }
                thread(name = "garnono-mcp-request") { client.use(::serve) }
            }
        }
    }

    @Synchronized fun stop() {
        RuntimeState.enabled = false
        server?.close()
        server = null
    }

    private fun serve(client: Socket) {
        client.soTimeout = 30_000
        val input = client.getInputStream().buffered()
        val request = line(input)?.split(' ') ?: return
        var length = 0
        while (true) {
            val header = line(input) ?: return
            if (header.isEmpty()) break
            if (header.substringBefore(':').trim().equals("Content-Length", ignoreCase = true)) length = header.substringAfter(':').trim().toInt()
        }
        val body = input.readNBytes(length).toString(Charsets.UTF_8)
        val target = request.getOrElse(1) { "" }
        val path = target.substringBefore('?')
        val (status, text) = when {
            path == "/mcp" && request[0] == "POST" -> mcp(body)
            path == "/mcp" -> "405 Method Not Allowed" to ""
            path == "/oauth/callback" && request[0] == "GET" -> callback?.let { "200 OK" to it(target.substringAfter('?', "")) } ?: ("404 Not Found" to "")
            else -> "404 Not Found" to ""
        }
        val bytes = text.toByteArray()
        val type = if (text.startsWith("{")) "application/json" else "text/html; charset=utf-8"
        client.getOutputStream().apply {
            write("HTTP/1.1 $status\r\nContent-Type: $type\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n".toByteArray())
            write(bytes)
            flush()
        }
    }

    private fun mcp(body: String): Pair<String, String> {
        val request = try { StrictJson.parse(body) } catch (_: Exception) { return "200 OK" to error(null, -32700, "Parse error") }
        val method = (request as? JSONObject)?.opt("method") as? String
        if (request !is JSONObject || method == null || request.opt("jsonrpc") != "2.0") return "200 OK" to error((request as? JSONObject)?.opt("id"), -32600, "Invalid Request")
        // A notification gets no response body.
        if (!request.has("id")) return "202 Accepted" to ""
        val params = request.optJSONObject("params") ?: JSONObject()
        return "200 OK" to try {
            JSONObject().put("jsonrpc", "2.0").put("id", request.get("id")).put("result", McpDispatcher.dispatch(method, params)).toString()
        } catch (failure: JsonRpcError) {
            error(request.get("id"), failure.code, failure.message.orEmpty())
        } catch (failure: Exception) {
            error(request.get("id"), -32603, "Internal error: ${failure.javaClass.simpleName}")
        }
    }

    private fun error(id: Any?, code: Int, message: String) = JSONObject().put("jsonrpc", "2.0").put("id", id ?: JSONObject.NULL)
        .put("error", JSONObject().put("code", code).put("message", message)).toString()

    private fun line(input: InputStream): String? {
        val out = StringBuilder()
        while (true) {
            val byte = input.read()
            if (byte < 0) return null
            if (byte == '\n'.code) return out.toString().removeSuffix("\r")
            out.append(byte.toChar())
        }
    }
}
