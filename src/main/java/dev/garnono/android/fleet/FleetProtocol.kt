/*
 * Turns one fleet request message into a reply carrying the same wire_id and this agent's boot id.
 * handle checks message type, authorization and draining, boot id and params in that order, then
 * routes by action. A short allow-list of RPC methods goes straight to dispatch, call_methods runs
 * through FleetOperations for once-only execution, and lookup reports a stored outcome. Any
 * failure becomes an error code in the reply instead of an exception.
 */
package dev.garnono.android.fleet

import org.json.JSONObject

/** Bounded operation-oriented fleet command handler. */
internal class FleetProtocol(
    val bootId: String,
    private val dispatch: (method: String, params: JSONObject) -> JSONObject,
    val operations: FleetOperations = FleetOperations(),
    private val authorized: () -> Boolean = { true },
) {
    // Read by handle on each request; when false, new requests fail with AGENT_DRAINING.
    @Volatile var accepting = true
    fun handle(message: JSONObject): JSONObject {
        val reply = JSONObject().put("type", "reply").put("wire_id", message.opt("wire_id")).put("boot_id", bootId)
        return try {
            if (message.opt("type") != "request" || !validFleetId(message.optString("wire_id"))) throw FleetFailure("INVALID_REQUEST")
            if (!authorized() || !accepting) throw FleetFailure("AGENT_DRAINING")
            if (message.opt("boot_id") != bootId) throw FleetFailure("AGENT_RESTARTED")
            // Missing params become an empty object; params that aren't an object fail with
            // INVALID_ARGUMENTS.
            val params = if (message.has("params")) message.opt("params") as? JSONObject ?: throw FleetFailure("INVALID_ARGUMENTS") else JSONObject()
            when (message.optString("action")) {
                "rpc" -> {
                    val method = message.optString("method")
                    val safe = method in setOf("initialize", "ping", "tools/list") || (method == "tools/call" && params.optString("name") in setOf("list_methods", "get_server_instructions"))
                    if (!safe) throw FleetFailure("UNSAFE_RPC")
                    reply.put("value", dispatch(method, params))
                }
                "execute" -> {
                    val requestId = message.optString("request_id")
                    if (!validFleetId(requestId)) throw FleetFailure("INVALID_REQUEST_ID")
                    if (message.opt("method") != "tools/call" || params.opt("name") != "call_methods") throw FleetFailure("INVALID_EXECUTION")
                    // The digest covers method and params, so reusing a request_id with different
                    // params gives REQUEST_ID_CONFLICT.
                    val command = JSONObject().put("method", "tools/call").put("params", params)
                    reply.put("value", operations.execute(requestId, command) {
                        // Authorization is checked again when the operation runs; a replay of a
                        // stored result skips this lambda.
                        if (!authorized()) throw FleetFailure("AGENT_DRAINING")
                        dispatch("tools/call", params)
                    })
                }
                "lookup" -> {
                    val requestId = message.optString("request_id")
                    if (!validFleetId(requestId)) throw FleetFailure("INVALID_REQUEST_ID")
                    reply.put("value", operations.lookup(requestId))
                }
                "telemetry" -> throw FleetFailure("TELEMETRY_UNSUPPORTED")
                else -> throw FleetFailure("INVALID_ACTION")
            }
        } catch (f: FleetFailure) { reply.put("error", f.code) }
          catch (_: Exception) { reply.put("error", "AGENT_OPERATION_FAILED") }
    }
}
