/*
 * Turns raw, possibly null system readings into StabilityStatus values that pair a StabilityKind
 * with display text. Each function handles one reading with no shared state, and a null or
 * unrecognized reading falls through to unknown(), so a failed read can be passed straight in.
 */
package dev.garnono.android.ui

import android.net.ConnectivityManager
import android.os.BatteryManager

internal object StabilityStates {
    fun charging(mask: Int?): StabilityStatus = when {
        // A null or negative mask is treated as an unreadable setting.
        mask == null || mask < 0 -> unknown()
        mask == 0 -> StabilityStatus(
            StabilityKind.SYSTEM_OFF,
            "系統已確認：充電時保持喚醒未開啟",
        )
        else -> {
            // Each bit of the stay-awake mask stands for one power source
            val sources = listOf(
                BatteryManager.BATTERY_PLUGGED_AC to "插座",
                BatteryManager.BATTERY_PLUGGED_USB to "USB",
                BatteryManager.BATTERY_PLUGGED_WIRELESS to "無線",
                BatteryManager.BATTERY_PLUGGED_DOCK to "底座",
            )
                .filter { mask and it.first != 0 }
                .map { it.second }
            // A nonzero mask with none of the four listed bits set, such as one holding only an
            // unlisted bit, yields unknown instead of an empty source list.
            if (sources.isEmpty()) unknown()
            else StabilityStatus(
                StabilityKind.SYSTEM_ON,
                "系統已確認：${sources.joinToString("、")}供電時保持喚醒（不代表目前已接電）",
            )
        }
    }

    fun timeout(millis: Long?): StabilityStatus = when {
        millis == null || millis <= 0L -> unknown()
        else -> {
            // Integer division drops the remainder, so 1500 ms shows as 1 second.
            val seconds = millis / 1000
            // Whole minutes show as minutes, so 120000 ms gives 120 s and "2 分鐘", while 90000 ms
            // stays as "90 秒".
            val display = if (seconds >= 60 && seconds % 60 == 0L) {
                "${seconds / 60} 分鐘"
            } else {
                "$seconds 秒"
            }
            StabilityStatus(
                StabilityKind.INFORMATION,
                "系統已讀取：目前 $display（依需求選擇）",
            )
        }
    }

    fun battery(exempt: Boolean?): StabilityStatus = when (exempt) {
        true -> StabilityStatus(
            StabilityKind.SYSTEM_ON,
            "系統已確認：本 App 已取得 Android 電池最佳化豁免",
        )
        false -> StabilityStatus(
            StabilityKind.SYSTEM_OFF,
            "系統已確認：本 App 尚未取得 Android 電池最佳化豁免",
        )
        null -> unknown()
    }

    /**
     * Any status outside the three listed constants, null included, maps to unknown.
     */
    fun backgroundData(status: Int?): StabilityStatus = when (status) {
        ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED -> StabilityStatus(
            StabilityKind.SYSTEM_ON,
            "系統已確認：Android 數據節省目前未啟用；不代表所有背景網路限制已解除",
        )
        ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED -> StabilityStatus(
            StabilityKind.SYSTEM_ON,
            "系統已確認：本 App 已獲 Android 數據節省例外；不代表所有背景網路限制已解除",
        )
        ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED -> StabilityStatus(
            StabilityKind.SYSTEM_OFF,
            "系統已確認：Android 數據節省限制本 App 的背景計量網路",
        )
        else -> unknown()
    }

    fun powerSaver(enabled: Boolean?): StabilityStatus = when (enabled) {
        true -> StabilityStatus(
            StabilityKind.SYSTEM_OFF,
            "系統已確認：Android 省電模式目前開啟",
        )
        false -> StabilityStatus(
            StabilityKind.SYSTEM_ON,
            "系統已確認：Android 省電模式目前關閉",
        )
        null -> unknown()
    }

    /**
     * The non-MIUI case is checked before the confirmation timestamp, so a stored confirmation is
     * ignored on other devices; on MIUI only a positive timestamp counts as confirmed.
     */
    fun manual(isMiui: Boolean, confirmedAt: Long?): StabilityStatus = when {
        !isMiui -> StabilityStatus(
            StabilityKind.NOT_APPLICABLE,
            "此裝置未辨識為 MIUI／HyperOS；請參考手機廠商的背景執行設定",
        )
        confirmedAt != null && confirmedAt > 0L -> StabilityStatus(
            StabilityKind.USER_CONFIRMED,
            "使用者已確認（非系統驗證；之後若變更設定請清除此紀錄）",
        )
        else -> StabilityStatus(
            StabilityKind.MANUAL,
            "需手動確認：此項無法可靠自動讀取，尚無使用者確認紀錄",
        )
    }

    /**
     * Shared fallback for every unreadable or unrecognized reading.
     */
    fun unknown(): StabilityStatus = StabilityStatus(
        StabilityKind.UNKNOWN,
        "無法讀取系統狀態；請在設定頁自行確認",
    )
}
