package dev.garnono.android.transport

import android.content.ClipboardManager
import dev.garnono.android.R
import dev.garnono.android.Screen
import dev.garnono.android.Stubs
import dev.garnono.android.core.TunnelController
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalServerTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own Screen.
     */
    private val screen = Screen()

    /**
     * TunnelController and LocalServer are singletons, so both are stopped after every test,
     * tunnel first.
     */
    @After fun stop() {
        TunnelController.stop()
        LocalServer.stop()
    }

    private fun startLocal(): Int {
        val port = Screen.freePort()
        screen.type(R.id.garnono_local_port, "$port")
        screen.click(R.id.garnono_start_local)
        screen.waitFor { screen.text(R.id.garnono_local_status).contains("http://127.0.0.1:$port/mcp") }
        return port
    }

    private fun post(port: Int, body: String): JSONObject {
        val request = Request.Builder().url("http://127.0.0.1:$port/mcp").post(body.toRequestBody("application/json".toMediaType())).build()
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    @Test fun answersMcpOverTheLoopbackPort() {
        val port = startLocal()
        // The server answers with the protocolVersion that the client asked for.
        val initialize = post(port, """{"jsonrpc":"2.0","id":1,"method":"initialize","params":{"protocolVersion":"2025-06-18"}}""")
        assertEquals("2025-06-18", initialize.getJSONObject("result").getString("protocolVersion"))
        val tools = post(port, """{"jsonrpc":"2.0","id":2,"method":"tools/list"}""").getJSONObject("result").getJSONArray("tools")
        assertEquals(listOf("list_methods", "get_server_instructions", "call_methods"), List(tools.length()) { tools.getJSONObject(it).getString("name") })
        // The first call is unknown and the second is ping, but only one result comes back, so
        // execution stops at the first failing call and the result is marked isError.
        val call = post(port, """{"jsonrpc":"2.0","id":3,"method":"tools/call","params":{"name":"call_methods","arguments":{"calls":[{"method":"no_such"},{"method":"ping"}]}}}""")
        val results = call.getJSONObject("result").getJSONObject("structuredContent").getJSONArray("results")
        assertEquals(1, results.length())
        assertEquals("UNKNOWN_METHOD", results.getJSONObject(0).getJSONObject("error").getString("code"))
        assertEquals(true, call.getJSONObject("result").getBoolean("isError"))
        // -32700, -32601 and -32602 are the JSON-RPC 2.0 codes for a parse error, a method that
        // was not found and invalid params; a tool name that is not known counts as invalid
        // params.
        assertEquals(-32700, post(port, "{bad").getJSONObject("error").getInt("code"))
        assertEquals(-32601, post(port, """{"jsonrpc":"2.0","id":4,"method":"nope"}""").getJSONObject("error").getInt("code"))
        assertEquals(-32602, post(port, """{"jsonrpc":"2.0","id":5,"method":"tools/call","params":{"name":"nope"}}""").getJSONObject("error").getInt("code"))
    }

    @Test fun tunnelRunsTheStandInAgainstTheLocalServer() {
        Stubs.placeCloudflared(screen.activity)
        screen.click(R.id.garnono_start_tunnel)
        // Before the local server runs, the tunnel refuses to start and says so in its status.
        assertTrue(screen.text(R.id.garnono_tunnel_status).contains("Start MCP server first"))
        startLocal()
        screen.click(R.id.garnono_start_tunnel)
        screen.waitFor { screen.text(R.id.garnono_tunnel_status).contains("Connected to Cloudflare") }
        val endpoint = TunnelController.endpoint!!
        assertTrue(endpoint, Regex("https://[a-z-]+\\.trycloudflare\\.com/mcp").matches(endpoint))
        assertTrue(screen.text(R.id.garnono_tunnel_status).contains(endpoint))
        screen.click(R.id.garnono_copy_client_config)
        val clip = screen.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        // The copied text is JSON whose mcpServers.linkingai.url is the tunnel endpoint.
        assertEquals(endpoint, JSONObject(clip.toString()).getJSONObject("mcpServers").getJSONObject("linkingai").getString("url"))
        screen.click(R.id.garnono_stop_tunnel)
        screen.waitFor { screen.text(R.id.garnono_tunnel_status) == "Tunnel：Stopped" }
        // Starting the tunnel directly on a free port, where nothing listens, has to end the
        // process with exit code 1 and an ERR line in its state.
        TunnelController.start(screen.activity, Screen.freePort())
        screen.waitFor { TunnelController.state.startsWith("Exited (code 1): ") && TunnelController.state.contains(" ERR ") }
    }
}
