package dev.garnono.android.transport

import org.json.JSONObject

/**
 * A device method's failure: an upper-case code, a message for the agent and optional details.
 */
class MethodFailure(val code: String, message: String, val details: JSONObject? = null) : Exception(message)
