/*
 * Opens a download for a path and may throw IOException.
 */
package dev.garnono.android.fleet

import java.io.IOException

fun interface UpdateDownloader {
    @Throws(IOException::class)
    fun open(path: String): UpdateDownload
}
