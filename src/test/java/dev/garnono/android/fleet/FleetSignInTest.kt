/*
 * Tests OAuth sign-in from the screen against a FleetGateway and FleetAccount's rules without a
 * network. The unit tests use a fake FleetHttp that answers registration with a client id and
 * every other path with an access token, or throws the code held in refusal. They also use a clock
 * that reads the mutable now field, so expiry can be forced without waiting.
 */
package dev.garnono.android.fleet

import dev.garnono.android.FleetGateway
import dev.garnono.android.R
import dev.garnono.android.Screen
import dev.garnono.android.transport.LocalServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FleetSignInTest {
    private val store = FleetPreferences(RuntimeEnvironment.getApplication()).apply { gateway = "https://gw.example" }
    private var now = 0L
    private var refusal: String? = null
    private val http = object : FleetHttp {
        override fun request(method: String, path: String, body: JSONObject?, form: Map<String, String>?, bearer: String?): JSONObject {
            refusal?.let { throw FleetFailure(it) }
            return if (path == "/oauth/register") JSONObject().put("client_id", "client") else JSONObject().put("access_token", "token")
        }
    }
    private val account = FleetAccount(store, http) { now }

    @After fun stop() = LocalServer.stop()

    @Test fun signsInFromTheScreen() {
        FleetGateway().use { gateway ->
            val screen = Screen()
            val page = screen.signIn(gateway)
            assertTrue(page, page.contains("登入完成"))
            val saved = FleetPreferences(screen.activity)
            assertEquals(gateway.origin, saved.account()!!.getString("gateway"))
            // The device token the app stored must equal the credential the gateway issued for
            // that machine_id.
            assertEquals(gateway.machines[saved.identity()!!.getString("machine_id")], saved.identity()!!.getString("token"))
            screen.click(R.id.garnono_logout)
            screen.waitFor { screen.text(R.id.garnono_login_status).contains("Gateway 已撤銷") }
            assertNull(saved.account())
        }
    }

    /**
     * cancel drops any login still pending from an earlier case, so each case begins from a new
     * begin() with its own state and PKCE verifier; query builds the callback from the parameters
     * begin sent.
     */
    private fun fails(code: String, query: (Map<String, String>) -> String) {
        account.cancel()
        val sent = FleetAccount.parseQuery(account.begin("http://127.0.0.1:8787/oauth/callback").substringAfter('?'))
        assertEquals("S256", sent["code_challenge_method"])
        assertEquals(code, assertThrows(FleetFailure::class.java) { account.finish(query(sent), JSONObject()) }.code)
    }

    @Test fun loginRules() {
        fails("LOGIN_STATE_MISMATCH") { "state=other&iss=https://gw.example&code=c" }
        fails("LOGIN_DENIED") { "state=${it["state"]}&iss=https://gw.example&error=access_denied" }
        fails("LOGIN_DUPLICATE_PARAMETER") { "state=${it["state"]}&state=${it["state"]}&iss=https://gw.example" }
        // The login began at now = 0, and by 601 it is refused as expired.
        fails("LOGIN_EXPIRED") { now = 601; "state=${it["state"]}&iss=https://gw.example&code=c" }
    }

    @Test fun aRefreshAnswered400ClearsTheAccount() {
        // expires_at 0 is not later than now = 0, so accessToken tries a refresh; the fake then
        // throws HTTP_400, and the failure both reaches the caller and clears the stored account.
        store.saveAccount(JSONObject().put("gateway", "https://gw.example").put("client_id", "client").put("access_token", "old")
            .put("expires_at", 0).put("refresh_token", "refresh"))
        refusal = "HTTP_400"
        assertEquals("HTTP_400", assertThrows(FleetFailure::class.java) { account.accessToken() }.code)
        assertNull(store.account())
    }
}
