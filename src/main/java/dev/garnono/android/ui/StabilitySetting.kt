/*
 * Defines each setting that OptionalStabilitySettings reads, confirms or opens, and pairs a
 * display title with guide text. The manual flag is true for four entries, and these are exactly
 * the entries readAll has no system reading for and the only ones StabilityConfirmations.set
 * accepts.
 */
package dev.garnono.android.ui

/**
 * manual defaults to false; entry names are also used as preference keys, so renaming an entry
 * loses its stored confirmation.
 */
internal enum class StabilitySetting(val title: String, val guide: String, val manual: Boolean = false) {
    CHARGING_AWAKE("充電時保持喚醒", "開發人員選項 → 保持喚醒。接電控制時可減少自動熄屏；不會阻止按電源鍵鎖屏。"),
    SCREEN_TIMEOUT("自動熄屏時間", "螢幕／鎖定螢幕 → 自動熄屏。可依需求選較長時間，例如 10 或 30 分鐘；這不是必須達到的門檻。"),
    BATTERY_EXEMPTION("Android 電池最佳化豁免", "電池最佳化 → 找到 LinkingAI → 不最佳化。MIUI 可能改開背景電池管理頁；返回後會重新查詢 Android 豁免狀態。"),
    AUTOSTART("MIUI 自啟動", "應用程式 → 權限 → 自啟動／背景自啟動 → 開啟 LinkingAI。允許自啟動不代表本版會在重開機後自動啟動服務。", true),
    RECENTS_LOCK("最近使用清單鎖定", "開啟最近使用清單，長按 LinkingAI 卡片並選鎖頭。這是避免清理 App 的鎖定，不是手機螢幕鎖定；選單依 MIUI 版本而異。", true),
    BACKGROUND_WINDOWS("背景開啟新視窗", "LinkingAI 的 App 資訊 → 其他權限 → 背景開啟新視窗。開啟後可減少從背景啟動其他 App 受到的限制。", true),
    POPUP_WINDOWS("背景彈出介面", "LinkingAI 的 App 資訊 → 其他權限 → 背景彈出介面／顯示彈出視窗。不同 MIUI 版本可能合併或改名；這與 Android 的懸浮視窗權限不同。", true),
    BACKGROUND_DATA("背景網路", "LinkingAI 的數據用量 → 允許背景資料／不受數據節省限制。自動檢查僅涵蓋 Android 數據節省；MIUI 額外網路限制請在 App 資訊中確認。"),
    POWER_SAVER("省電模式", "電池 → 省電模式。控制期間可選擇關閉省電；MIUI 超級省電及個別 App 電池限制仍需另行確認。")
}
