/*
 * Tests the stability settings. The settings tab of a real MainActivity shows the system's
 * power-saver state and refuses manual confirmation for an item that does not support it.
 * StabilityStates turns raw system values into a kind and a display text. StabilityConfirmations
 * rolls a stored confirmation back when the SharedPreferences commit fails.
 */
package dev.garnono.android.ui

import android.content.Context
import android.content.SharedPreferences
import android.os.PowerManager
import android.widget.CheckBox
import android.widget.TextView
import dev.garnono.android.MainActivity
import dev.garnono.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StabilityTest {
    @Test fun settingsTabReadsStatusesAndRefusesManualBoxOffMiui() {
        val context = RuntimeEnvironment.getApplication()
        // Power-saver mode is turned on before the activity is built, so the settings tab reads it
        // when it is set up.
        shadowOf(context.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.requireViewById<TextView>(R.id.garnono_tab_settings).performClick()
        assertEquals("系統已確認：Android 省電模式目前開啟", activity.requireViewById<TextView>(R.id.garnono_stability_power_saver_status).text)
        val box = activity.requireViewById<CheckBox>(R.id.garnono_stability_recents_lock_confirm)
        // The recents-lock box is disabled, and a click neither checks it nor passes silently: it
        // puts an error text on screen.
        assertFalse(box.isEnabled)
        box.performClick()
        assertFalse(box.isChecked)
        assertEquals("此項不支援手動確認", activity.requireViewById<TextView>(R.id.garnono_error).text)
    }

    @Test fun statesFollowTheirInputs() {
        // Input 3 gives the text for staying awake on a socket or USB, 0 gives SYSTEM_OFF, and 16
        // falls outside the values it knows and gives UNKNOWN.
        assertEquals("系統已確認：插座、USB供電時保持喚醒（不代表目前已接電）", StabilityStates.charging(3).text)
        assertEquals(StabilityKind.SYSTEM_OFF, StabilityStates.charging(0).kind)
        assertEquals(StabilityKind.UNKNOWN, StabilityStates.charging(16).kind)
        // Timeouts are in milliseconds: 120,000 is shown as 2 minutes, while 90,000 is not a whole
        // number of minutes and is shown as 90 seconds.
        assertEquals("系統已讀取：目前 2 分鐘（依需求選擇）", StabilityStates.timeout(120_000).text)
        assertEquals("系統已讀取：目前 90 秒（依需求選擇）", StabilityStates.timeout(90_000).text)
        // manual(false, …) is NOT_APPLICABLE whatever the value; when applicable, a stored value
        // gives USER_CONFIRMED and null gives MANUAL.
        assertEquals(StabilityKind.NOT_APPLICABLE, StabilityStates.manual(false, 5).kind)
        assertEquals(StabilityKind.USER_CONFIRMED, StabilityStates.manual(true, 5).kind)
        assertEquals(StabilityKind.MANUAL, StabilityStates.manual(true, null).kind)
    }

    @Test fun failedCommitRestoresThePreviousConfirmation() {
        val real = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE)
        var failing = false
        val preferences = object : SharedPreferences by real {
            override fun edit(): SharedPreferences.Editor {
                val editor = real.edit()
                // The write lands in memory, as on a device whose disk write failed.
                return object : SharedPreferences.Editor by editor {
                    // editor.commit() runs first, so the value always lands in memory; the result
                    // is then made false when failing is set.
                    override fun commit() = editor.commit() && !failing
                }
            }
        }
        val confirmations = StabilityConfirmations(preferences)
        confirmations.set(StabilitySetting.AUTOSTART, 100)
        failing = true
        // A commit that fails makes set throw IllegalStateException and restore 100, which it must
        // do because the in-memory write of 200 had already happened.
        assertThrows(IllegalStateException::class.java) { confirmations.set(StabilitySetting.AUTOSTART, 200) }
        assertEquals(100L, confirmations.get(StabilitySetting.AUTOSTART))
    }
}
