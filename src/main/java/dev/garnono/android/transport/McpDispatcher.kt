package dev.garnono.android.transport

import dev.garnono.android.core.DeviceMethods
import org.json.JSONArray
import org.json.JSONObject

/**
 * The one MCP dispatcher behind the local server and the Fleet connection: (method, params) to
 * the JSON-RPC result, or a JsonRpcError.
 */
object McpDispatcher {
    private val versions = listOf("2025-06-18", "2025-03-26", "2024-11-05")
    private const val INSTRUCTIONS = "This server operates an Android phone. Call list_methods to see the device methods and " +
        "their parameters, then run them with call_methods, e.g. {\"calls\":[{\"method\":\"ui_snapshot\",\"params\":{}}]}. " +
        "Take a ui_snapshot before acting and target nodes by snapshotId and ref, or by an exact selector " +
        "(resourceId, text, description, className, ancestor). A failed call stops the batch and reports its code; " +
        "STALE_SNAPSHOT or STALE_NODE means the screen changed, so take a new snapshot."

    fun dispatch(method: String, params: JSONObject): JSONObject = when (method) {
        "initialize" -> JSONObject()
            .put("protocolVersion", params.optString("protocolVersion").takeIf { it in versions } ?: versions[0])
            .put("capabilities", JSONObject().put("tools", JSONObject().put("listChanged", false)))
            .put("serverInfo", JSONObject().put("name", "LinkingAI").put("version", "0.2.0"))
            .put("instructions", INSTRUCTIONS)
        "ping" -> JSONObject()
        "tools/list" -> JSONObject().put("tools", JSONArray()
            .put(tool("list_methods", "Lists the device methods with their parameters.", JSONObject()))
            .put(tool("get_server_instructions", "Explains how to operate the phone through this server.", JSONObject()))
            .put(tool("call_methods", "Runs device methods in order; a failure stops the rest.", JSONObject().put("calls", JSONObject()
                .put("type", "array").put("items", JSONObject().put("type", "object").put("required", JSONArray().put("method"))
                    .put("properties", JSONObject().put("method", JSONObject().put("type", "string")).put("params", JSONObject().put("type", "object"))))))))
        "tools/call" -> {
            val arguments = params.optJSONObject("arguments") ?: JSONObject()
            when (val name = params.opt("name")) {
                "list_methods" -> content(JSONObject().put("methods", JSONArray(DeviceMethods.catalog.map { (name, about) ->
                    JSONObject().put("name", name).put("description", about.first).put("params", about.second)
                })), false)
                "get_server_instructions" -> JSONObject().put("content", JSONArray().put(JSONObject().put("type", "text").put("text", INSTRUCTIONS)))
                "call_methods" -> callMethods(arguments.opt("calls") as? JSONArray ?: throw JsonRpcError(-32602, "calls must be an array"))
                else -> throw JsonRpcError(-32602, "Unknown tool: $name")
            }
        }
        else -> throw JsonRpcError(-32601, "Method not found: $method")
    }

    private fun callMethods(calls: JSONArray): JSONObject {
        val results = JSONArray()
        for (index in 0 until calls.length()) {
            val call = calls.opt(index) as? JSONObject ?: throw JsonRpcError(-32602, "Each call must be an object")
            val method = call.opt("method") as? String ?: throw JsonRpcError(-32602, "Each call needs a method")
            val params = if (call.has("params")) call.opt("params") as? JSONObject ?: throw JsonRpcError(-32602, "params must be an object") else JSONObject()
            val entry = JSONObject().put("method", method)
            results.put(entry)
            try {
                entry.put("ok", true).put("result", DeviceMethods.diagnostics.observe(method) { DeviceMethods.call(method, params) }.data)
            } catch (failure: Exception) {
                val error = if (failure is MethodFailure) JSONObject().put("code", failure.code).put("message", failure.message)
                    .put("details", failure.details ?: JSONObject.NULL)
                else JSONObject().put("code", "METHOD_EXECUTION_FAILED").put("message", "Method execution failed.")
                entry.put("ok", false).put("error", error)
                return content(JSONObject().put("results", results), true)
            }
        }
        return content(JSONObject().put("results", results), false)
    }

    private fun tool(name: String, description: String, properties: JSONObject) = JSONObject().put("name", name)
        .put("description", description).put("inputSchema", JSONObject().put("type", "object").put("properties", properties))

    private fun content(value: JSONObject, error: Boolean) = JSONObject()
        .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", value.toString())))
        .put("structuredContent", value).put("isError", error)
}
