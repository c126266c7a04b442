package dev.garnono.android

import android.os.Looper
import android.view.View
import android.widget.TextView
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** MainActivity as a user sees it: views by id, and waiting while background work lands. */
class Screen {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun click(id: Int) = activity.requireViewById<View>(id).performClick()

    fun text(id: Int) = activity.requireViewById<TextView>(id).text.toString()

    fun type(id: Int, value: String) = activity.requireViewById<TextView>(id).setText(value)

    fun waitFor(what: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (what()) return
            Thread.sleep(50)
        }
        fail("timed out; error line: ${text(R.id.garnono_error)}")
    }

    /** Signs in to the gateway stand-in as a user would, the browser step included; gives back the page. */
    fun signIn(gateway: FleetGateway): String {
        type(R.id.garnono_local_port, "${freePort()}")
        type(R.id.garnono_gateway, gateway.origin + "/")
        click(R.id.garnono_save_gateway)
        click(R.id.garnono_login)
        var page: String? = null
        waitFor { Stubs.browse(activity)?.also { page = it } != null }
        waitFor { text(R.id.garnono_login_status).contains("已註冊為") }
        return page!!
    }

    companion object {
        fun freePort() = ServerSocket(0).use { it.localPort }
    }
}
