/*
 * Result of an update check: message and check time, plus an optional latest version, release,
 * artifact and origin; available defaults to false.
 */
package dev.garnono.android.fleet

data class UpdateStatus(
    val message: String,
    val latestVersion: String? = null,
    val available: Boolean = false,
    val checkedAt: Long,
    val release: AndroidRelease? = null,
    val artifact: AndroidUpdateArtifact? = null,
    val origin: String? = null,
)
