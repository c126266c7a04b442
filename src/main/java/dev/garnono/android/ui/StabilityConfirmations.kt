/*
 * Keeps one timestamp per manual setting, keyed by the enum name. set commits the write
 * synchronously; if the commit fails or throws, it tries to write back the earlier value and then
 * throws IllegalStateException.
 */
package dev.garnono.android.ui

import android.content.SharedPreferences

/** Persists explicit confirmation timestamps. */
internal class StabilityConfirmations(private val preferences: SharedPreferences) {
    /**
     * A missing key, zero or a negative value all read as null.
     */
    fun get(setting: StabilitySetting): Long? = preferences.getLong(setting.name, 0L).takeIf { it > 0 }

    fun set(setting: StabilitySetting, at: Long?) {
        require(setting.manual)
        require(at == null || at > 0)
        val previous = get(setting)
        try {
            check(write(setting, at)) { "確認紀錄未能儲存，請重試" }
        } catch (error: Exception) {
            // Restore the previously observed value after a failed write.
            runCatching { write(setting, previous) }
            // The original failure is kept as the cause, even when the restore also failed.
            throw IllegalStateException("確認紀錄未能儲存，請重試", error)
        }
    }

    private fun write(setting: StabilitySetting, at: Long?): Boolean =
        preferences.edit().apply {
            if (at != null) putLong(setting.name, at) else remove(setting.name)
        }.commit()
}
