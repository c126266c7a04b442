/*
 * Reads the state of each setting listed in StabilitySetting, stores user confirmations for the
 * settings it cannot read, and opens system screens where the user can change them. readAll gets
 * raw values from system services and settings, with each value wrapped by read so that a failure
 * becomes null. It then passes each value to the matching StabilityStates function. open tries the
 * preferred intents in order, then one fallback intent, and stops at the first one that starts.
 */
package dev.garnono.android.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

internal class OptionalStabilitySettings(private val context: Context) {
    /**
     * True when the manufacturer or brand, lowercased, is in the listed set, so the match ignores
     * case.
     */
    val isMiui = listOf(Build.MANUFACTURER, Build.BRAND).any {
        setOf("xiaomi", "redmi", "poco").contains(it.lowercase())
    }
    private val confirmations = StabilityConfirmations(context.getSharedPreferences("optional_stability_confirmations", Context.MODE_PRIVATE))

    /**
     * Returns the block's value, or null if it throws any Exception, so one unreadable setting
     * cannot make readAll fail.
     */
    private fun <T> read(block: () -> T): T? = try {
        block()
    } catch (e: Exception) {
        null
    }

    fun readAll(): Map<StabilitySetting, StabilityStatus> {
        // Both services are fetched once and shared by the reads below; a null service makes the
        // dependent read return null through the safe call.
        val power = read { context.getSystemService(PowerManager::class.java) }
        val network = read { context.getSystemService(ConnectivityManager::class.java) }
        // associateWith gives one entry per StabilitySetting, in declaration order; manual
        // settings have no system reading and get the isMiui flag plus the stored confirmation
        // time.
        return StabilitySetting.entries.associateWith { setting ->
            when (setting) {
                StabilitySetting.CHARGING_AWAKE -> StabilityStates.charging(read { Settings.Global.getInt(context.contentResolver, Settings.Global.STAY_ON_WHILE_PLUGGED_IN) })
                StabilitySetting.SCREEN_TIMEOUT -> StabilityStates.timeout(read { Settings.System.getLong(context.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT) })
                StabilitySetting.BATTERY_EXEMPTION -> StabilityStates.battery(read { power?.isIgnoringBatteryOptimizations(context.packageName) })
                StabilitySetting.BACKGROUND_DATA -> StabilityStates.backgroundData(read { network?.restrictBackgroundStatus })
                StabilitySetting.POWER_SAVER -> StabilityStates.powerSaver(read { power?.isPowerSaveMode })
                else -> StabilityStates.manual(isMiui, confirmedAt(setting))
            }
        }
    }

    /**
     * Any failure while reading preferences is reported as no confirmation.
     */
    fun confirmedAt(setting: StabilitySetting): Long? = read { confirmations.get(setting) }
    fun setConfirmed(setting: StabilitySetting, confirmed: Boolean) {
        // Throws IllegalArgumentException unless the setting is manual and isMiui is true;
        // unconfirming passes null, which removes the stored timestamp.
        require(setting.manual && isMiui) { "此項不支援手動確認" }
        confirmations.set(setting, if (confirmed) System.currentTimeMillis() else null)
    }

    data class OpenResult(val opened: Boolean, val fallback: Boolean = false)

    fun open(activity: Activity, setting: StabilitySetting): OpenResult {
        /**
         * RECENTS_LOCK has no screen to open, so it returns not opened without trying any intent.
         */
        if (setting == StabilitySetting.RECENTS_LOCK) return OpenResult(false)
        val appInfo = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
        val preferred = when (setting) {
            StabilitySetting.CHARGING_AWAKE -> listOf(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
            StabilitySetting.SCREEN_TIMEOUT -> listOf(Intent(Settings.ACTION_DISPLAY_SETTINGS))
            StabilitySetting.BATTERY_EXEMPTION -> listOf(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            StabilitySetting.BACKGROUND_DATA -> listOf(Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, Uri.parse("package:${context.packageName}")))
            StabilitySetting.POWER_SAVER -> listOf(Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS))
            // Vendor screens are only tried when isMiui is true; otherwise the list is empty and
            // only the fallback is tried.
            StabilitySetting.AUTOSTART -> if (isMiui) listOf(
                Intent("miui.intent.action.OP_AUTO_START").setPackage("com.miui.securitycenter"),
                Intent().setComponent(ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))
            ) else emptyList()
            StabilitySetting.BACKGROUND_WINDOWS, StabilitySetting.POPUP_WINDOWS -> if (isMiui) listOf(
                Intent("miui.intent.action.APP_PERM_EDITOR").setPackage("com.miui.securitycenter").putExtra("extra_pkgname", context.packageName)
            ) else emptyList()
            else -> emptyList()
        }
        val fallback = when (setting) {
            StabilitySetting.CHARGING_AWAKE, StabilitySetting.SCREEN_TIMEOUT, StabilitySetting.POWER_SAVER -> Intent(Settings.ACTION_SETTINGS)
            else -> appInfo
        }
        // Try each preferred screen in turn, then the fallback; report whether the fallback was used.
        (preferred + fallback).forEachIndexed { index, intent ->
            try {
                activity.startActivity(intent)
                // An index past the preferred list means the fallback was used: for AUTOSTART with
                // isMiui true there are 2 preferred intents, so a success at index 2 gives
                // fallback = true.
                return OpenResult(true, index >= preferred.size)
            } catch (e: Exception) {
            }
        }
        /**
         * Reached only when every intent threw.
         */
        return OpenResult(false)
    }
}
