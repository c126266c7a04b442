/*
 * Runs an OAuth authorization-code login with PKCE against the configured HTTPS gateway, then
 * enrolls the device and keeps the account's access token fresh. begin registers a public client,
 * records a Pending attempt and returns the authorize URL; finish checks the loopback callback
 * query, redeems the code, saves tokens and calls enrollIfNeeded. accessToken refreshes under
 * refreshLock. The revision counter is bumped by cancel and begin, so every step that resumes
 * after a network call can see a cancel or newer login and abort instead of writing to the store.
 */
package dev.garnono.android.fleet

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class FleetAccount(
    private val store: FleetPersistence,
    private val http: FleetHttp,
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    // Ties one login attempt's state, PKCE verifier, registered client, redirect and normalized
    // gateway together; created, in clock seconds, drives the 600-second expiry in finish.
    private data class Pending(
        val state: String,
        val verifier: String,
        val clientId: String,
        val redirect: String,
        val gateway: String,
        val created: Long,
    )

    @Volatile
    private var pending: Pending? = null
    private val refreshLock = Any()
    // Generation counter; a step holding an older value throws LOGIN_CANCELLED or
    // ACCOUNT_LOGIN_REQUIRED rather than saving anything.
    private val revision = AtomicLong(0L)

    @get:Synchronized
    val pendingLogin: Boolean
        get() = pending != null

    @Synchronized
    fun cancel() {
        // Bumping revision also invalidates begin, finish, enrollment and refresh calls already in
        // flight, not only the pending record.
        revision.incrementAndGet()
        pending = null
    }

    fun begin(callback: String): String {
        val attempt: Long
        val gateway: String
        synchronized(this) {
            // Only one login at a time: a second begin before finish or cancel throws, and
            // fleetOrigin throws if the stored gateway is not a bare HTTPS origin.
            check(pending == null) { "LOGIN_ALREADY_PENDING" }
            attempt = revision.incrementAndGet()
            gateway = fleetOrigin(store.gateway)
        }
        val redirect = URI(callback)
        require(redirect.scheme == "http" && redirect.host == "127.0.0.1" && redirect.port in 1..65535 &&
            redirect.path == "/oauth/callback" && redirect.query == null && redirect.fragment == null &&
            redirect.userInfo == null)
        // 32 random bytes give a 43-character base64url verifier; 24 bytes give a 32-character
        // state.
        val verifier = random(32)
        val state = random(24)
        // Registers a public client with no secret, allowed code and refresh grants for this one
        // callback.
        val registered = http.request(
            "POST",
            "/oauth/register",
            JSONObject()
                .put("client_name", "LinkingAI Android")
                .put("redirect_uris", JSONArray().put(callback))
                .put("token_endpoint_auth_method", "none")
                .put("grant_types", JSONArray().put("authorization_code").put("refresh_token"))
                .put("response_types", JSONArray().put("code"))
                .put("scope", SCOPE),
        )
        val clientId = registered.nonempty("client_id")
        synchronized(this) {
            // pending is still null during registration, so a cancel or a second begin in that
            // window bumps revision and this older attempt fails instead of overwriting pending.
            if (attempt != revision.get()) throw FleetFailure("LOGIN_CANCELLED")
            pending = Pending(state, verifier, clientId, callback, gateway, clock())
        }
        // S256 challenge is the unpadded base64url SHA-256 of the ASCII verifier; the token
        // request later sends the verifier itself.
        val challenge = b64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
        return "$gateway/oauth/authorize?" + form(
            mapOf(
                "response_type" to "code",
                "client_id" to clientId,
                "redirect_uri" to callback,
                "resource" to gateway,
                "scope" to SCOPE,
                "code_challenge" to challenge,
                "code_challenge_method" to "S256",
                "state" to state,
            ),
        )
    }

    fun finish(query: String, deviceInfo: JSONObject): Boolean {
        // Read before any check so a cancel from here on is caught at each later locked step.
        val attempt = revision.get()
        val login = pending ?: throw FleetFailure("LOGIN_NOT_STARTED")
        val params = parseQuery(query)
        // state and iss must match the attempt and the configured gateway must be unchanged; this
        // runs before pending is cleared, so a mismatching callback leaves the login pending.
        if (params["state"] != login.state || params["iss"] != login.gateway || store.gateway != login.gateway) {
            throw FleetFailure("LOGIN_STATE_MISMATCH")
        }
        synchronized(this) {
            // The identity check (!==) confirms this exact attempt is still current; clearing it
            // makes the callback single use, so expiry, denial or a missing code below all need a
            // new begin.
            if (pending !== login || attempt != revision.get()) throw FleetFailure("LOGIN_NOT_STARTED")
            pending = null
        }
        // Example: created at 1000, finish at 1601 gives 601 > 600 and throws.
        if (clock() - login.created > 600) throw FleetFailure("LOGIN_EXPIRED")
        params["error"]?.let { throw FleetFailure("LOGIN_DENIED") }
        val code = params["code"]?.takeIf { it.isNotEmpty() } ?: throw FleetFailure("LOGIN_CODE_MISSING")
        val tokens = http.request(
            "POST",
            "/oauth/token",
            form = mapOf(
                "grant_type" to "authorization_code",
                "code" to code,
                "client_id" to login.clientId,
                "redirect_uri" to login.redirect,
                "code_verifier" to login.verifier,
                "resource" to login.gateway,
                "scope" to SCOPE,
            ),
        )
        synchronized(this) {
            if (attempt != revision.get()) throw FleetFailure("LOGIN_CANCELLED")
            // Checked under the lock so a cancel during the token request keeps these tokens from
            // being stored.
            saveTokens(login.clientId, tokens)
        }
        // Passes the same attempt so a later cancel also aborts enrollment.
        return enrollIfNeeded(tokens.getString("access_token"), deviceInfo, attempt)
    }

    fun enrollIfNeeded(token: String, deviceInfo: JSONObject): Boolean {
        // Uses the current revision, so only cancels after this call abort it.
        return enrollIfNeeded(token, deviceInfo, revision.get())
    }

    private fun enrollIfNeeded(token: String, deviceInfo: JSONObject, attempt: Long): Boolean {
        val gateway: String
        val name: String
        synchronized(this) {
            if (attempt != revision.get()) throw FleetFailure("LOGIN_CANCELLED")
            // Returns false without any request when an identity exists; true only after a new one
            // is saved.
            if (store.identity() != null) return false
            gateway = store.gateway
            name = store.deviceName.trim()
        }
        // The trimmed name must be 1..128 characters with none below space; this throws
        // IllegalArgumentException, not FleetFailure.
        require(name.isNotEmpty() && name.length <= 128 && name.all { it >= ' ' }) { "INVALID_DEVICE_NAME" }
        val value = http.request(
            "POST",
            "/app/api/enroll",
            JSONObject().put("name", name).put("device_info", deviceInfo),
            bearer = token,
        )
        val id = value.nonempty("machine_id")
        val credential = value.nonempty("token")
        // machine_id must pass validFleetId; the credential must be up to 512 token characters
        // plus at most two '=' padding characters.
        require(validFleetId(id) && Regex("[A-Za-z0-9._~+/-]{1,512}={0,2}").matches(credential)) {
            "INVALID_DEVICE_IDENTITY"
        }
        // The server's gateway is optional, but if sent its normalized origin must equal the one
        // read before the request.
        if (value.has("gateway")) {
            require(fleetOrigin(value.getString("gateway")) == gateway) { "GATEWAY_MISMATCH" }
        }
        synchronized(this) {
            if (attempt != revision.get()) throw FleetFailure("LOGIN_CANCELLED")
            // Rechecked because the configured gateway may change during the enroll request.
            require(store.gateway == gateway) { "GATEWAY_MISMATCH" }
            store.saveNewIdentity(JSONObject().put("gateway", gateway).put("machine_id", id).put("token", credential))
        }
        return true
    }

    // refreshLock serializes refreshes so concurrent callers don't spend one refresh token twice;
    // the instance lock is taken only briefly, so cancel and logout aren't blocked by the network
    // call.
    fun accessToken(force: Boolean = false): String = synchronized(refreshLock) {
        val attempt = revision.get()
        val account = store.account() ?: throw FleetFailure("ACCOUNT_LOGIN_REQUIRED")
        require(account.getString("gateway") == store.gateway)
        // Cached token is used while over 60 s remain: expires_at 2000 is returned at clock 1939
        // but refreshed at 1940; a missing expires_at reads 0 and always refreshes.
        if (!force && account.optLong("expires_at") > clock() + 60) return account.nonempty("access_token")
        val refresh = account.optString("refresh_token").takeIf { it.isNotEmpty() }
            ?: throw FleetFailure("ACCOUNT_LOGIN_REQUIRED")
        try {
            val tokens = http.request(
                "POST",
                "/oauth/token",
                form = mapOf(
                    "grant_type" to "refresh_token",
                    "refresh_token" to refresh,
                    "client_id" to account.getString("client_id"),
                    "resource" to store.gateway,
                    "scope" to SCOPE,
                ),
            )
            return synchronized(this) {
                // Saves only if nothing cancelled and the stored refresh token is still the one
                // spent, since logout or a new login may replace the account during the request.
                if (!(attempt == revision.get() &&
                        store.account()?.optString("refresh_token") == refresh)
                ) {
                    throw FleetFailure("ACCOUNT_LOGIN_REQUIRED")
                }
                // Passing the old refresh token keeps it when the server doesn't rotate it.
                saveTokens(account.nonempty("client_id"), tokens, refresh).getString("access_token")
            }
        } catch (e: FleetFailure) {
            synchronized(this) {
                // Only HTTP 400/401/403 clear the account as a rejected refresh; other codes and
                // non-FleetFailure exceptions leave it stored.
                if (attempt == revision.get() && e.code in setOf("HTTP_400", "HTTP_401", "HTTP_403")) {
                    store.saveAccount(null)
                }
            }
            throw e
        }
    }

    fun logout(): Boolean {
        // Cancels first so in-flight steps can't restore an account, and clears locally before
        // revoking; the result reports only whether revocation succeeded.
        cancel()
        val value = store.account()
        store.saveAccount(null)
        return revokeSession(value)
    }

    fun revokeSession(value: JSONObject?): Boolean {
        if (value == null) return true
        return try {
            // Revokes the refresh token when present, else the access token; any exception,
            // including a missing field, yields false.
            http.request(
                "POST",
                "/oauth/revoke",
                form = mapOf(
                    "client_id" to value.getString("client_id"),
                    "token" to (value.optString("refresh_token").takeIf { it.isNotEmpty() } ?: value.getString("access_token")),
                ),
            )
            true
        } catch (e: Exception) {
            false
        }
    }

    // Callers hold the instance lock. Defaults are Bearer and 3600 s, so a reply without
    // expires_in saved at clock 5000 gets expires_at 8600; a non-Bearer type or non-positive
    // lifetime throws before storing.
    private fun saveTokens(clientId: String, value: JSONObject, previousRefresh: String? = null): JSONObject {
        val token = value.nonempty("access_token")
        val tokenType = value.optString("token_type", "Bearer")
        require(tokenType.equals("Bearer", ignoreCase = true)) { "INVALID_TOKEN_TYPE" }
        val expires = value.optLong("expires_in", 3600L)
        require(expires > 0L)
        val saved = JSONObject()
            .put("gateway", store.gateway)
            .put("client_id", clientId)
            .put("access_token", token)
            .put("expires_at", clock() + expires)
            .put("scope", value.optString("scope", SCOPE))
        (value.optString("refresh_token").takeIf { it.isNotEmpty() } ?: previousRefresh)?.let {
            saved.put("refresh_token", it)
        }
        store.saveAccount(saved)
        return saved
    }

    companion object {
        const val SCOPE = "fleet:control"

        /**
         * Form-encodes pairs, spaces as '+', for both the authorize URL query and token request
         * bodies.
         */
        fun form(values: Map<String, String>): String =
            values.entries.joinToString("&") { (key, value) ->
                URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
            }

        fun parseQuery(query: String): Map<String, String> {
            val out = linkedMapOf<String, String>()
            // Empty segments are skipped and a key without '=' maps to "": "a=1&&b" gives {a=1,
            // b=""}.
            query.split('&').filter(String::isNotEmpty).forEach { value ->
                val pair = value.split('=', limit = 2)
                val key = URLDecoder.decode(pair[0], "UTF-8")
                // Repeated keys throw, so a second state or code can't override the first.
                if (out.containsKey(key)) throw FleetFailure("LOGIN_DUPLICATE_PARAMETER")
                out[key] = URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
            }
            return out
        }

        /**
         * Missing, non-string or empty values throw INVALID_RESPONSE.
         */
        private fun JSONObject.nonempty(key: String) =
            (opt(key) as? String)?.takeIf { it.isNotEmpty() } ?: throw FleetFailure("INVALID_RESPONSE")

        private fun b64(bytes: ByteArray) =
            Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        private fun random(n: Int) = ByteArray(n).also { SecureRandom().nextBytes(it) }.let(::b64)
    }
}

fun fleetOrigin(raw: String): String {
    val u = URI(raw.trim())
    require(u.scheme == "https" && !u.host.isNullOrEmpty() && u.userInfo == null &&
        u.query == null && u.fragment == null && u.path in listOf("", "/") &&
        (u.port == -1 || u.port in 1..65535)) { "Gateway 必須是沒有路徑、帳密或參數的 HTTPS 網址" }
    return "https://${u.host.lowercase()}${if (u.port == -1 || u.port == 443) "" else ":${u.port}"}"
}

/**
 * Accepts 1..64 letters, digits, underscores or hyphens.
 */
fun validFleetId(value: String) = Regex("[A-Za-z0-9_-]{1,64}").matches(value)
