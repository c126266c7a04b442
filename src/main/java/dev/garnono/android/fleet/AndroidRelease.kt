package dev.garnono.android.fleet

/** One Android release from the gateway's manifest. */
data class AndroidRelease(
    val sourceRevision: String,
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val minSdk: Int,
    val artifacts: List<AndroidUpdateArtifact>,
)
