package dev.garnono.android.core

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.util.Base64
import android.view.Display
import android.view.accessibility.AccessibilityNodeInfo
import dev.garnono.android.transport.MethodFailure
import dev.garnono.android.transport.MethodResult
import java.io.ByteArrayOutputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/** The device methods that call_methods runs, through DeviceAccessibilityService. */
object DeviceMethods {
    val diagnostics = UiCallDiagnostics(SystemClock::elapsedRealtime)
    /** The application context, for device_status while the service is not connected. */
    @Volatile var context: Context? = null
    private const val MAX_NODES = 500
    private val generation = AtomicLong()
    private val snapshots = object : LinkedHashMap<String, UiSnapshot>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, UiSnapshot>?) = size > 8
    }
    private val target = "snapshotId and ref from a snapshot, or selector: an exact selector that matches one node"
    private val selector = "object with any of resourceId, text, description, className (exact strings) and ancestor (a nested selector)"

    /** Each method's description and parameters, in the order the screen lists them. */
    val catalog: Map<String, Pair<String, JSONObject>> = linkedMapOf(
        "ui_snapshot" to ("Captures the active window's nodes." to JSONObject()),
        "ui_find" to ("Captures the window and lists the visible nodes matching a selector." to JSONObject().put("selector", selector)),
        "ui_click" to ("Clicks one node." to JSONObject().put("target", target)),
        "ui_set_text" to ("Replaces the text of one editable node." to JSONObject().put("target", target).put("text", "string")),
        "ui_scroll" to ("Scrolls one scrollable node." to JSONObject().put("target", target).put("direction", "forward or backward")),
        "ui_back" to ("Presses back." to JSONObject()),
        "ui_wait" to ("Captures again until a selector matches." to JSONObject().put("selector", selector).put("timeoutMs", "at most 30000, default 5000")),
        "ui_screenshot" to ("Takes a screenshot as base64 PNG." to JSONObject()),
        "app_list" to ("Lists the launchable apps." to JSONObject()),
        "app_launch" to ("Launches an app and verifies that it came to the front." to JSONObject().put("package", "string")),
        "device_status" to ("Battery, screen, accessibility service and foreground app." to JSONObject()),
    )

    private class Capture(val snapshot: UiSnapshot, val infos: Map<String, AccessibilityNodeInfo>)

    fun call(method: String, params: JSONObject): MethodResult {
        val name = method.replace('.', '_')
        if (name !in catalog) throw MethodFailure("UNKNOWN_METHOD", "Unknown method: $method")
        if (name == "device_status") return status()
        val service = DeviceAccessibilityService.instance
            ?: throw MethodFailure("SERVICE_NOT_CONNECTED", "The LinkingAI accessibility service is not enabled")
        return MethodResult(when (name) {
            "ui_snapshot" -> capture(service).snapshot.json()
            "ui_find" -> capture(service).snapshot.let { found(it, UiSelection.matches(it, selector(params))) }
            "ui_click" -> act(service, params) { it.performAction(AccessibilityNodeInfo.ACTION_CLICK) }
            "ui_set_text" -> {
                val text = params.opt("text") as? String ?: throw MethodFailure("INVALID_COMMAND", "text must be a string")
                act(service, params) {
                    it.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, Bundle().apply {
                        putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text)
                    })
                }
            }
            "ui_scroll" -> {
                val action = when (params.optString("direction", "forward")) {
                    "forward" -> AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                    "backward" -> AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
                    else -> throw MethodFailure("INVALID_COMMAND", "direction must be forward or backward")
                }
                act(service, params) { it.performAction(action) }
            }
            "ui_back" -> {
                if (!service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK)) throw MethodFailure("ACTION_FAILED", "Back was refused")
                JSONObject().put("performed", true)
            }
            "ui_wait" -> wait(service, selector(params), params.optLong("timeoutMs", 5000).coerceIn(0, 30_000))
            "ui_screenshot" -> screenshot(service)
            "app_list" -> {
                val manager = service.packageManager
                val apps = manager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
                    .map { it.activityInfo.packageName to it.loadLabel(manager).toString() }.distinctBy { it.first }.sortedBy { it.second }
                JSONObject().put("apps", JSONArray(apps.map { JSONObject().put("package", it.first).put("label", it.second) }))
            }
            else -> launch(service, params.opt("package") as? String ?: throw MethodFailure("INVALID_COMMAND", "package must be a string"))
        })
    }

    private fun selector(params: JSONObject) =
        params.opt("selector") as? JSONObject ?: throw MethodFailure("INVALID_COMMAND", "selector must be an object")

    private fun found(snapshot: UiSnapshot, nodes: List<UiNode>) =
        JSONObject().put("snapshotId", snapshot.id).put("nodes", JSONArray(nodes.map { it.json() }))

    private fun capture(service: AccessibilityService): Capture {
        val root = service.rootInActiveWindow ?: throw MethodFailure("NO_ACTIVE_WINDOW", "No active window")
        val nodes = mutableListOf<UiNode>()
        val infos = mutableMapOf<String, AccessibilityNodeInfo>()
        var truncated = false
        fun walk(info: AccessibilityNodeInfo, path: List<Int>, parent: String?) {
            if (nodes.size >= MAX_NODES) {
                truncated = true
                return
            }
            val ref = "n${nodes.size}"
            val rect = Rect().also(info::getBoundsInScreen)
            nodes += UiNode(
                ref, path, parent, info.viewIdResourceName, info.text?.toString(), info.contentDescription?.toString(),
                info.className?.toString(), Bounds(rect.left, rect.top, rect.right, rect.bottom), info.isEnabled,
                info.isVisibleToUser, info.isClickable, info.isEditable, info.isScrollable, info.isPassword,
            )
            infos[ref] = info
            for (index in 0 until info.childCount) info.getChild(index)?.let { walk(it, path + index, ref) }
        }
        walk(root, emptyList(), null)
        val rotation = service.getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY)?.rotation ?: 0
        val number = generation.incrementAndGet()
        val snapshot = UiSnapshot("s$number", root.packageName?.toString().orEmpty(), root.windowId, rotation, number,
            SystemClock.elapsedRealtime(), nodes, truncated)
        synchronized(snapshots) { snapshots[snapshot.id] = snapshot }
        return Capture(snapshot, infos)
    }

    /** Finds the target in its snapshot, checks it against a fresh capture, then acts on the fresh node. */
    private fun act(service: AccessibilityService, params: JSONObject, action: (AccessibilityNodeInfo) -> Boolean): JSONObject {
        val old: UiSnapshot
        val node: UiNode
        if (params.has("snapshotId")) {
            old = synchronized(snapshots) { snapshots[params.optString("snapshotId")] }
                ?: throw MethodFailure("STALE_SNAPSHOT", "Unknown or expired snapshot; take a new snapshot")
            node = old.nodes.firstOrNull { it.ref == params.optString("ref") }
                ?: throw MethodFailure("NODE_NOT_FOUND", "No node with this ref in the snapshot")
        } else {
            old = capture(service).snapshot
            node = UiSelection.unique(UiSelection.matches(old, selector(params)))
        }
        val fresh = capture(service)
        val now = UiSelection.verifyFresh(old, fresh.snapshot, node)
        if (!action(fresh.infos.getValue(now.ref))) throw MethodFailure("ACTION_FAILED", "The node refused the action")
        return JSONObject().put("snapshotId", fresh.snapshot.id).put("node", now.json())
    }

    private fun wait(service: AccessibilityService, selector: JSONObject, timeout: Long): JSONObject {
        UiSelection.validate(selector)
        val deadline = SystemClock.elapsedRealtime() + timeout
        while (true) {
            try {
                val snapshot = capture(service).snapshot
                val nodes = UiSelection.matches(snapshot, selector)
                if (nodes.isNotEmpty()) return found(snapshot, nodes)
            } catch (failure: MethodFailure) {
                if (failure.code != "NO_ACTIVE_WINDOW") throw failure
            }
            if (SystemClock.elapsedRealtime() >= deadline) throw MethodFailure("WAIT_TIMEOUT", "No node matched within ${timeout} ms")
            Thread.sleep(200)
        }
    }

    private fun screenshot(service: AccessibilityService): JSONObject {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) throw MethodFailure("UNSUPPORTED", "Screenshots need Android 11 or newer")
        val result = CompletableFuture<Bitmap>()
        service.takeScreenshot(Display.DEFAULT_DISPLAY, service.mainExecutor, object : AccessibilityService.TakeScreenshotCallback {
            override fun onSuccess(screenshot: AccessibilityService.ScreenshotResult) {
                val bitmap = Bitmap.wrapHardwareBuffer(screenshot.hardwareBuffer, screenshot.colorSpace)
                result.complete(bitmap?.copy(Bitmap.Config.ARGB_8888, false))
                screenshot.hardwareBuffer.close()
            }

            override fun onFailure(errorCode: Int) {
                result.completeExceptionally(MethodFailure("SCREENSHOT_FAILED", "Screenshot failed with code $errorCode"))
            }
        })
        val bitmap = try { result.get(10, TimeUnit.SECONDS) } catch (failure: ExecutionException) { throw failure.cause ?: failure }
            ?: throw MethodFailure("SCREENSHOT_FAILED", "Screenshot could not be read")
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        return JSONObject().put("mimeType", "image/png").put("width", bitmap.width).put("height", bitmap.height)
            .put("data", Base64.encodeToString(png, Base64.NO_WRAP))
    }

    private fun launch(service: AccessibilityService, packageName: String): JSONObject {
        val intent = service.packageManager.getLaunchIntentForPackage(packageName)
            ?: throw MethodFailure("APP_NOT_FOUND", "No launchable app has this package")
        service.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        val result = verifyAppLaunch(
            observe = {
                val snapshot = capture(service).snapshot
                if (snapshot.packageName != packageName) throw MethodFailure("WRONG_APP", "Another app is in front",
                    JSONObject().put("expected", packageName).put("actual", snapshot.packageName))
                JSONObject().put("snapshotId", snapshot.id).put("packageName", snapshot.packageName).put("windowId", snapshot.windowId)
            },
            foreground = { foreground(service) },
            elapsedRealtime = SystemClock::elapsedRealtime,
            sleep = Thread::sleep,
        )
        return JSONObject().put("package", packageName).put("verified", result.observed != null)
            .put("observed", result.observed ?: JSONObject.NULL).put("diagnostics", result.diagnostics ?: JSONObject.NULL)
    }

    private fun foreground(service: AccessibilityService?): JSONObject {
        val root = service?.rootInActiveWindow
        return JSONObject().put("packageName", root?.packageName?.toString() ?: JSONObject.NULL).put("windowId", root?.windowId ?: JSONObject.NULL)
    }

    private fun status(): MethodResult {
        val service = DeviceAccessibilityService.instance
        val context = service ?: context ?: throw MethodFailure("SERVICE_NOT_CONNECTED", "The app has not started yet")
        val battery = context.getSystemService(BatteryManager::class.java)
        return MethodResult(JSONObject()
            .put("batteryLevel", battery?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: JSONObject.NULL)
            .put("charging", battery?.isCharging ?: JSONObject.NULL)
            .put("interactive", context.getSystemService(PowerManager::class.java)?.isInteractive ?: JSONObject.NULL)
            .put("serviceConnected", service != null)
            .put("foreground", foreground(service))
            .put("lastError", diagnostics.lastError() ?: JSONObject.NULL))
    }
}
