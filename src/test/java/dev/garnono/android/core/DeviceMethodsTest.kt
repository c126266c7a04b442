package dev.garnono.android.core

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import dev.garnono.android.R
import dev.garnono.android.Screen
import dev.garnono.android.transport.McpDispatcher
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceMethodsTest {
    private val service = Robolectric.setupService(DeviceAccessibilityService::class.java).apply { onServiceConnected() }
    private val button = node("android.widget.Button", "OK", Rect(0, 0, 100, 50)).apply { isClickable = true }
    private val label = node("android.widget.TextView", "Hello", Rect(0, 60, 100, 90))

    init {
        shadowOf(service).setRootInActiveWindow(node("android.widget.FrameLayout", null, Rect(0, 0, 100, 100)).apply {
            shadowOf(this).addChild(label)
            shadowOf(this).addChild(button)
        })
    }

    @After fun disconnect() {
        DeviceAccessibilityService.instance = null
    }

    private fun node(className: String, text: String?, bounds: Rect) = AccessibilityNodeInfo.obtain().apply {
        packageName = "com.example"
        this.className = className
        this.text = text
        setBoundsInScreen(bounds)
        isVisibleToUser = true
        isEnabled = true
    }

    private fun call(vararg calls: String) = McpDispatcher.dispatch("tools/call", JSONObject()
        .put("name", "call_methods").put("arguments", JSONObject().put("calls", JSONArray(calls.map(::JSONObject)))))
        .getJSONObject("structuredContent").getJSONArray("results")

    @Test fun callMethodsSnapshotsFindsAndClicks() {
        val results = call("""{"method":"ui_snapshot"}""", """{"method":"ui_find","params":{"selector":{"text":"OK"}}}""",
            """{"method":"ui_click","params":{"selector":{"text":"OK"}}}""")
        val nodes = results.getJSONObject(0).getJSONObject("result").getJSONArray("nodes")
        assertEquals(listOf("n0", "n1", "n2"), List(nodes.length()) { nodes.getJSONObject(it).getString("ref") })
        assertEquals("n2", results.getJSONObject(1).getJSONObject("result").getJSONArray("nodes").getJSONObject(0).getString("ref"))
        assertTrue(results.getJSONObject(2).getBoolean("ok"))
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(button).performedActions)
        val screen = Screen()
        assertTrue(screen.text(R.id.garnono_method_summary).startsWith("無障礙服務已連線"))
        assertEquals("ui_click：可執行", screen.text(R.id.garnono_method_ui_click))
    }

    @Test fun aChangedTreeIsStale() {
        val snapshot = call("""{"method":"ui_snapshot"}""").getJSONObject(0).getJSONObject("result").getString("snapshotId")
        label.text = "Bye"
        val error = call("""{"method":"ui_click","params":{"snapshotId":"$snapshot","ref":"n2"}}""").getJSONObject(0).getJSONObject("error")
        assertEquals("STALE_SNAPSHOT", error.getString("code"))
        button.text = "Cancel"
        val again = call("""{"method":"ui_click","params":{"snapshotId":"$snapshot","ref":"n2"}}""").getJSONObject(0).getJSONObject("error")
        assertEquals("STALE_NODE", again.getString("code"))
        assertEquals(emptyList<Int>(), shadowOf(button).performedActions)
    }

    @Test fun aLaunchThatNeverComesToTheFrontIsUnverified() {
        val other = ComponentName("com.other", "com.other.Main")
        shadowOf(service.packageManager).addActivityIfNotPresent(other)
        shadowOf(service.packageManager).addIntentFilterForActivity(other, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val screen = Screen()
        val outcome = CompletableFuture<JSONArray>()
        thread { outcome.complete(call("""{"method":"app_launch","params":{"package":"com.other"}}""")) }
        screen.waitFor { outcome.isDone }
        val result = outcome.get().getJSONObject(0).getJSONObject("result")
        assertEquals(false, result.getBoolean("verified"))
        assertEquals("com.example", result.getJSONObject("diagnostics").getJSONObject("foreground").getString("packageName"))
        val error = DeviceMethods.diagnostics.lastError()!!
        assertEquals("WRONG_APP", error.getString("code"))
        assertEquals("com.other", error.getJSONObject("details").getJSONObject("verificationError").getJSONObject("details").getString("expected"))
    }
}
