/*
 * Places the stand-ins of stubs/ where the app looks for them, for the launcher and the tests.
 */
package dev.garnono.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.io.File
import java.nio.file.Files
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Shadows.shadowOf

object Stubs {
    /** The cloudflared stand-in becomes libcloudflared.so in a fresh nativeLibraryDir. */
    fun placeCloudflared(context: Context) {
        val directory = Files.createTempDirectory("native").toFile()
        File("stubs/cloudflared.sh").copyTo(File(directory, "libcloudflared.so")).setExecutable(true)
        context.applicationInfo.nativeLibraryDir = directory.path
    }

    /**
     * Plays the browser: opens the address of the next ACTION_VIEW the activity started, follows
     * its redirects and gives back the page, or null when the activity opened none.
     */
    fun browse(activity: Activity): String? {
        val intent = shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } ?: return null
        return OkHttpClient().newCall(Request.Builder().url(intent.dataString!!).build()).execute().use { it.body!!.string() }
    }
}
