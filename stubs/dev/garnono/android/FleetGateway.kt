/*
 * Stand-in for a Fleet gateway: a server that commands other machines, which can't be had here.
 * It is plain, on https://localhost:<port> with a certificate that this JVM is told to trust, and
 * answers from what it is sent: OAuth client registration, an authorize step that approves as the
 * signed-in user, authorization-code (S256 verifier checked) and refresh grants, revocation,
 * device enrollment, and the agent WebSocket /agent/<machine_id>, through which a run sends request
 * frames to the joined phone and reads its replies. An APK it is given (publish) becomes the Android
 * release: its manifest is built from what aapt reads in the file, and the file is served under it.
 */
package dev.garnono.android

import dev.garnono.android.fleet.AndroidRelease
import dev.garnono.android.fleet.AndroidUpdateArtifact
import dev.garnono.android.fleet.FleetUpdateStaging
import dev.garnono.android.fleet.FleetUpdates
import dev.garnono.android.fleet.FleetWire
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONObject

class FleetGateway : Closeable {
    private class Grant(val clientId: String, val redirect: String, val challenge: String)

    private val server = MockWebServer()
    private val clients = ConcurrentHashMap<String, String>()
    private val codes = ConcurrentHashMap<String, Grant>()
    private val accessTokens = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    /** Enrolled machines: machine_id to device token. */
    val machines = ConcurrentHashMap<String, String>()
    private val agents = ConcurrentHashMap<String, WebSocket>()
    private val boots = ConcurrentHashMap<String, String>()
    private val replies = ConcurrentHashMap<String, CompletableFuture<JSONObject>>()
    /** Agent connections accepted, and reply chunks received before their last one. */
    val connections = AtomicInteger()
    val chunks = AtomicInteger()
    private val releases = ConcurrentHashMap<String, JSONObject>()
    private val files = ConcurrentHashMap<String, ByteArray>()
    val origin: String

    init {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        val trustStore = File.createTempFile("gateway", ".p12")
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("gateway", certificate.certificate)
            trustStore.outputStream().use { store(it, PASSWORD.toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getByName("localhost"), 0)
        origin = "https://localhost:${server.port}"
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val text = request.body.readUtf8()
        val form = text.split('&').filter { '=' in it }.associate { pair ->
            pair.split('=', limit = 2).map { URLDecoder.decode(it, "UTF-8") }.let { it[0] to it[1] }
        }
        return when ("${request.method} ${url.encodedPath}") {
            "POST /oauth/register" -> {
                val client = token()
                clients[client] = JSONObject(text).getJSONArray("redirect_uris").getString(0)
                json(201, JSONObject().put("client_id", client))
            }
            "GET /oauth/authorize" -> {
                val client = url.queryParameter("client_id").orEmpty()
                val redirect = url.queryParameter("redirect_uri").orEmpty()
                if (clients[client] != redirect || url.queryParameter("code_challenge_method") != "S256") return error(400, "invalid_request")
                val code = token()
                codes[code] = Grant(client, redirect, url.queryParameter("code_challenge").orEmpty())
                val location = redirect.toHttpUrl().newBuilder().addQueryParameter("code", code)
                    .addQueryParameter("state", url.queryParameter("state")).addQueryParameter("iss", origin).build()
                MockResponse().setResponseCode(302).setHeader("Location", location)
            }
            "POST /oauth/token" -> when (form["grant_type"]) {
                "authorization_code" -> {
                    val grant = codes.remove(form["code"])
                    val verifier = form["code_verifier"].orEmpty().toByteArray()
                    val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier))
                    if (grant == null || grant.clientId != form["client_id"] || grant.redirect != form["redirect_uri"] || grant.challenge != challenge) {
                        error(400, "invalid_grant")
                    } else {
                        tokens(grant.clientId)
                    }
                }
                "refresh_token" -> refreshTokens.remove(form["refresh_token"])?.takeIf { it == form["client_id"] }?.let(::tokens)
                    ?: error(400, "invalid_grant")
                else -> error(400, "unsupported_grant_type")
            }
            "POST /oauth/revoke" -> {
                refreshTokens.remove(form["token"])
                accessTokens.remove(form["token"])
                json(200, JSONObject())
            }
            "POST /app/api/enroll" -> {
                if (accessTokens[bearer(request)] == null) return error(401, "invalid_token")
                val machine = "m-" + token().take(16)
                val credential = token()
                machines[machine] = credential
                json(200, JSONObject().put("machine_id", machine).put("token", credential).put("gateway", origin))
            }
            else -> when {
                request.method != "GET" -> MockResponse().setResponseCode(404)
                url.encodedPath.startsWith("/agent/") -> agent(request, url.pathSegments[1])
                releases[url.encodedPath] != null -> json(200, releases.getValue(url.encodedPath))
                files[url.encodedPath] != null -> MockResponse().setBody(Buffer().write(files.getValue(url.encodedPath)))
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    private fun agent(request: RecordedRequest, machine: String): MockResponse {
        if (machines[machine] == null || bearer(request) != machines[machine]) return error(401, "invalid_token")
        val boot = request.getHeader("X-Agent-Boot").orEmpty()
        val decoder = FleetWire.Decoder()
        connections.incrementAndGet()
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                agents[machine] = webSocket
                boots[machine] = boot
                webSocket.send(JSONObject().put("type", "ready").put("protocol", 1).put("boot_id", boot).toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (text == "fleet-heartbeat-v1") {
                    webSocket.send("fleet-heartbeat-ok-v1")
                    return
                }
                val message = decoder.feed(text) ?: return run { chunks.incrementAndGet() }
                if (message.opt("type") == "reply") replies.remove(message.optString("wire_id"))?.complete(message)
            }
        })
    }

    /** Sends a request frame (action, method, params, request_id) to the joined agent and waits for its reply. */
    fun request(machine: String, frame: JSONObject): JSONObject {
        val wire = token().take(24)
        val reply = CompletableFuture<JSONObject>().also { replies[wire] = it }
        agents.getValue(machine).send(frame.put("type", "request").put("wire_id", wire).put("boot_id", boots[machine]).toString())
        return reply.get(30, TimeUnit.SECONDS)
    }

    /**
     * Publishes an APK as the Android release, its source revision the file's SHA-1. Gives back the
     * served manifest, which a run may change.
     */
    fun publish(apk: File): JSONObject {
        val badging = ProcessBuilder("aapt", "dump", "badging", apk.path).start().inputStream.bufferedReader().readText()
        fun field(pattern: String) = Regex(pattern).find(badging)?.groupValues?.get(1) ?: error("aapt found no $pattern in ${apk.name}")
        val bytes = apk.readBytes()
        fun digest(algorithm: String) = FleetUpdateStaging.hex(MessageDigest.getInstance(algorithm).digest(bytes))
        val packageName = field("package: name='([^']+)'")
        val revision = digest("SHA-1")
        val url = FleetUpdates.artifactPrefix(packageName) + "$revision/${apk.name}"
        val abis = field("native-code: (.+)").split(' ').map { it.trim('\'') }
        val artifact = AndroidUpdateArtifact(abis, apk.name, bytes.size.toLong(), digest("SHA-256"), url)
        val release = AndroidRelease(revision, packageName, field("versionCode='([0-9]+)'").toLong(), field("versionName='([^']*)'"),
            field("sdkVersion:'([0-9]+)'").toInt(), listOf(artifact))
        files[url] = bytes
        return FleetUpdateStaging.manifest(release).also { releases[FleetUpdates.manifestPath(packageName)] = it }
    }

    /** Ends the agent's connection with 4003: the device is revoked. */
    fun revoke(machine: String) = agents.getValue(machine).close(4003, "revoked")

    private fun tokens(client: String): MockResponse {
        val access = token()
        val refresh = token()
        accessTokens[access] = client
        refreshTokens[refresh] = client
        return json(200, JSONObject().put("access_token", access).put("token_type", "Bearer").put("expires_in", 3600)
            .put("refresh_token", refresh).put("scope", "fleet:control"))
    }

    private fun bearer(request: RecordedRequest) = request.getHeader("Authorization")?.removePrefix("Bearer ")

    private fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))

    private fun json(code: Int, value: JSONObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(value.toString())

    private fun error(code: Int, error: String) = json(code, JSONObject().put("error", error))

    override fun close() {
        server.shutdown()
        listOf("trustStore", "trustStorePassword", "trustStoreType").forEach { System.clearProperty("javax.net.ssl.$it") }
    }

    private companion object {
        const val PASSWORD = "stand-in"
    }
}
