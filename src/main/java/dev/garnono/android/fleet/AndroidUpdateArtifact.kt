package dev.garnono.android.fleet

/** One APK of a release; url is a path on the gateway. */
data class AndroidUpdateArtifact(
    val abis: List<String>,
    val name: String,
    val bytes: Long,
    val sha256: String,
    val url: String,
)
