/*
 * Places the stand-ins of stubs/ where the app looks for them, for the launcher and the tests.
 */
package dev.garnono.android

import android.content.Context
import java.io.File
import java.nio.file.Files

object Stubs {
    /** The cloudflared stand-in becomes libcloudflared.so in a fresh nativeLibraryDir. */
    fun placeCloudflared(context: Context) {
        val directory = Files.createTempDirectory("native").toFile()
        File("stubs/cloudflared.sh").copyTo(File(directory, "libcloudflared.so")).setExecutable(true)
        context.applicationInfo.nativeLibraryDir = directory.path
    }
}
