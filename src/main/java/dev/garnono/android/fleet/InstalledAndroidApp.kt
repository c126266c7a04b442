/*
 * Installed app record: package name, version code, SDK level, ABIs.
 */
package dev.garnono.android.fleet

data class InstalledAndroidApp(
    val packageName: String,
    val versionCode: Long,
    val sdk: Int,
    val abis: List<String>,
)
