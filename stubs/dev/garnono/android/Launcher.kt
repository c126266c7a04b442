/*
 * Stand-in: Robolectric's host part. It plays the phone for the README's start command: it starts
 * MainActivity, clicks the views named in -Dclicks (comma-separated R.id names), prints each shown
 * view's id name with its text or checked state, and writes the window to target/launch.png. The
 * cloudflared stand-in is placed first and the Fleet gateway stand-in started, its address typed in
 * the gateway field; a page the app opens in a browser is followed as a browser would.
 */
package dev.garnono.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    private val names = R.id::class.java.fields.associate { it.getInt(null) to it.name }

    @Test fun launch() {
        Stubs.placeCloudflared(RuntimeEnvironment.getApplication())
        val gateway = FleetGateway()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.requireViewById<TextView>(R.id.garnono_gateway).text = gateway.origin
        for (name in System.getProperty("clicks").orEmpty().split(',').filter(String::isNotBlank)) {
            activity.requireViewById<View>(R.id::class.java.getField(name).getInt(null)).performClick()
            repeat(30) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Stubs.browse(activity)?.let { println("browser: $it") }
            }
        }
        val root = activity.window.decorView
        print(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/launch.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("window written to target/launch.png")
    }

    private fun print(view: View) {
        if (!view.isShown) return
        names[view.id]?.let { name ->
            when (view) {
                is CompoundButton -> println("$name: [${if (view.isChecked) "x" else " "}] ${view.text}")
                is TextView -> println("$name: ${view.text}")
                else -> println(name)
            }
        }
        if (view is ViewGroup) for (index in 0 until view.childCount) print(view.getChildAt(index))
    }
}
