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

    companion object {
        fun freePort() = ServerSocket(0).use { it.localPort }
    }
}
