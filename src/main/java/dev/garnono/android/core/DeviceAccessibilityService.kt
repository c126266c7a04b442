package dev.garnono.android.core

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

/** The accessibility service through which the device methods see and operate the phone. */
class DeviceAccessibilityService : AccessibilityService() {
    public override fun onServiceConnected() {
        instance = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        return super.onUnbind(intent)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    companion object {
        /** The connected service, or null while it is not connected. */
        @Volatile var instance: DeviceAccessibilityService? = null
    }
}
