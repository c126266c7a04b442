/*
 * Abstracts one gateway request with an optional JSON or form body and bearer token, returning a
 * JSON object.
 */
package dev.garnono.android.fleet

import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

interface FleetHttp {
    @Throws(IOException::class, JSONException::class)
    fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        form: Map<String, String>? = null,
        bearer: String? = null
    ): JSONObject
}
