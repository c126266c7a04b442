/*
 * Tests the fleet agent from start to finish and its protocol parts one at a time. In the first
 * test the screen signs in to a FleetGateway, joins it over the agent WebSocket and answers rpc,
 * execute and lookup frames that the gateway sends, until the gateway revokes the device. In the
 * second test FleetProtocol, FleetOperations and FleetWire are called directly, with a counting
 * executor, to check error codes, idempotent execution by request_id and the order of chunks.
 */
package dev.garnono.android.fleet

import dev.garnono.android.FleetGateway
import dev.garnono.android.R
import dev.garnono.android.Screen
import dev.garnono.android.transport.LocalServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FleetConnectionTest {
    /**
     * LocalServer is reached as a singleton, so it is stopped after each test so that no state
     * carries over into the next test.
     */
    @After fun stop() = LocalServer.stop()

    @Test fun joinsTheGatewayAndAnswersItsRequests() {
        FleetGateway().use { gateway ->
            val screen = Screen()
            screen.signIn(gateway)
            screen.click(R.id.garnono_forget_device)
            screen.click(R.id.garnono_start_fleet)
            screen.waitFor { screen.text(R.id.garnono_header_status) == "已連線" }
            // The machine_id saved in the app's identity is the key the gateway uses for the
            // agent's socket.
            val machine = FleetPreferences(screen.activity).identity()!!.getString("machine_id")
            val tools = gateway.request(machine, JSONObject().put("action", "rpc").put("method", "tools/list"))
            // Three tools: list_methods, get_server_instructions and call_methods, as
            // LocalServerTest lists them.
            assertEquals(3, tools.getJSONObject("value").getJSONArray("tools").length())
            val calls = JSONArray(List(1500) { JSONObject().put("method", "device_status") })
            val params = JSONObject().put("name", "call_methods").put("arguments", JSONObject().put("calls", calls))
            val executed = gateway.request(machine, JSONObject().put("action", "execute").put("method", "tools/call").put("params", params).put("request_id", "r1"))
            assertEquals(1500, executed.getJSONObject("value").getJSONObject("structuredContent").getJSONArray("results").length())
            assertTrue(gateway.chunks.get() > 0)
            val lookup = gateway.request(machine, JSONObject().put("action", "lookup").put("request_id", "r1"))
            assertEquals("completed", lookup.getJSONObject("value").getString("status"))
            // The gateway closes the socket with code 4003.
            gateway.revoke(machine)
            screen.waitFor { screen.text(R.id.garnono_header_status) == "裝置授權已撤銷" }
            assertTrue(screen.text(R.id.garnono_error).contains("撤銷"))
            // After 1.5 s the gateway still counts only one agent connection, so the app did not
            // reconnect after it was revoked.
            Thread.sleep(1500)
            assertEquals(1, gateway.connections.get())
        }
    }

    /**
     * Builds a request frame with boot_id "boot", the same boot id the protocols below are created
     * with, so only frames that override it count as coming from an older boot.
     */
    private fun request(action: String, extra: JSONObject.() -> Unit) =
        JSONObject().put("type", "request").put("wire_id", "w1").put("boot_id", "boot").put("action", action).apply(extra)

    @Test fun protocolOperationsAndWireRules() {
        var runs = 0
        val protocol = FleetProtocol("boot", { _, _ -> JSONObject().put("run", ++runs) })
        fun error(message: JSONObject) = protocol.handle(message).optString("error")
        assertEquals("AGENT_RESTARTED", error(request("rpc") { put("boot_id", "old"); put("method", "ping") }))
        assertEquals("UNSAFE_RPC", error(request("rpc") { put("method", "tools/call"); put("params", JSONObject().put("name", "call_methods")) }))
        assertEquals("INVALID_REQUEST_ID", error(request("lookup") { put("request_id", "bad id") }))
        // A FleetFailure thrown by the executor comes back as the error field, with its code
        // unchanged.
        val failing = FleetProtocol("boot", { _, _ -> throw FleetFailure("INVALID_ARGUMENTS") })
        assertEquals("INVALID_ARGUMENTS", failing.handle(request("execute") { put("request_id", "f"); put("method", "tools/call"); put("params", JSONObject().put("name", "call_methods")) }).optString("error"))
        val operations = FleetOperations()
        val command = JSONObject().put("method", "tools/call")
        // runs is still 0 here, because every handle call above was refused before it reached the
        // executor. The second execute with the same id and command returns the stored result
        // without running, so runs ends at 1.
        assertEquals(operations.execute("r", command) { JSONObject().put("run", ++runs) }.toString(), operations.execute("r", command) { JSONObject().put("run", ++runs) }.toString())
        assertEquals(1, runs)
        // The same request_id with a different command is a conflict, not a replay.
        assertEquals("REQUEST_ID_CONFLICT", assertThrows(FleetFailure::class.java) { operations.execute("r", JSONObject()) { JSONObject() } }.code)
        val decoder = FleetWire.Decoder()
        // With 40 as the size argument, the 100-character payload is encoded as several frames;
        // feeding frames[1] to a new decoder without frames[0] breaks the sequence.
        val frames = FleetWire.encode(JSONObject().put("data", "x".repeat(100)), 40)
        assertEquals("CHUNK_SEQUENCE", assertThrows(FleetFailure::class.java) { decoder.feed(frames[1]) }.code)
    }
}
