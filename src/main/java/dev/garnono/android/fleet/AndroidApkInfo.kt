package dev.garnono.android.fleet

/** What a downloaded APK says about itself; signers are hex SHA-256 digests of certificates. */
data class AndroidApkInfo(
    val packageName: String,
    val versionCode: Long,
    val versionName: String?,
    val minSdk: Int,
    val abis: Set<String>,
    val signers: Set<String>,
)
