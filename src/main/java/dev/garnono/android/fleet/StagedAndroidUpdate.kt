/*
 * Ties a release and its artifact to a local file.
 */
package dev.garnono.android.fleet

import java.io.File

data class StagedAndroidUpdate(val release: AndroidRelease, val artifact: AndroidUpdateArtifact, val file: File)
