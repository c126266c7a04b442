/*
 * Closeable download exposing its body stream and declared content length.
 */
package dev.garnono.android.fleet

import java.io.Closeable
import java.io.InputStream

interface UpdateDownload : Closeable {
    val contentLength: Long
    val body: InputStream
}
