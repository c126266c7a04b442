/*
 * Sends single blocking HTTP requests to the gateway origin and parses each reply as a strict JSON
 * object, throwing FleetFailure on HTTP errors or replies that are not JSON objects.
 */
package dev.garnono.android.fleet

import dev.garnono.android.transport.StrictJson
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

class FleetNetwork(gateway: String) : FleetHttp {
    val origin = fleetOrigin(gateway)
    /**
     * Redirects are not followed, so a 3xx reply counts as unsuccessful and fails as HTTP_<code>;
     * the ping interval applies to WebSockets opened through this client.
     */
    val client = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
        .pingInterval(20, TimeUnit.SECONDS).connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS).build()

    @Throws(IOException::class, JSONException::class)
    override fun request(
        method: String,
        path: String,
        body: JSONObject?,
        form: Map<String, String>?,
        bearer: String?
    ): JSONObject {
        // The path must start with exactly one slash and contain no '#', otherwise
        // IllegalArgumentException is thrown.
        require(path.startsWith("/") && !path.startsWith("//") && '#' !in path)
        val request = Request.Builder().url(origin + path).header("Accept", "application/json")
        bearer?.let { request.header("Authorization", "Bearer $it") }
        // form takes precedence over body when both are given; a POST with neither gets an empty
        // body because OkHttp rejects POST without one.
        val requestBody = when {
            form != null -> FleetAccount.form(form).toRequestBody("application/x-www-form-urlencoded".toMediaType())
            body != null -> body.toString().toRequestBody("application/json".toMediaType())
            method == "POST" -> "".toRequestBody(null)
            else -> null
        }
        request.method(method, requestBody)
        client.newCall(request.build()).execute().use { response ->
            if (!response.isSuccessful) throw FleetFailure("HTTP_${response.code}")
            val text = response.body?.string() ?: throw FleetFailure("EMPTY_RESPONSE")
            // A blank reply yields an empty object; JSON that is not an object, such as an array,
            // fails as INVALID_RESPONSE.
            return if (text.isBlank()) JSONObject()
            else StrictJson.parse(text) as? JSONObject ?: throw FleetFailure("INVALID_RESPONSE")
        }
    }
}
