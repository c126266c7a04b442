/*
 * Drives the in-app Android update flow against a local FleetGateway and also checks FleetUpdates'
 * manifest and archive rules directly. The gateway keeps the manifest object that publish returns
 * in its releases map and serialises it again on each request, so a put on that object changes
 * what the next update check sees. The screen test moves through a fixed sequence: no release, a
 * release that is not newer, a release with a wrong digest, then a correct one that is downloaded,
 * verified and handed to an installer intent. It relies on the aapt tool and on the
 * framework-res.apk at the path given in apk().
 */
package dev.garnono.android.fleet

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.view.View
import dev.garnono.android.FleetGateway
import dev.garnono.android.R
import dev.garnono.android.Screen
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    /** An APK of version 3 for armeabi-v7a, packaged by aapt. */
    private fun apk(): File {
        // Each call makes a fresh temp directory, so repeated builds never share files.
        val directory = Files.createTempDirectory("apk").toFile()
        val manifest = File(directory, "AndroidManifest.xml")
        manifest.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="dev.garnono.android"
            android:versionCode="3" android:versionName="0.3.0"><uses-sdk android:minSdkVersion="28"/></manifest>""")
        val plain = File(directory, "plain.apk")
        // aapt compiles the plain manifest into plain.apk against framework-res; the exit code of
        // waitFor is not checked, and a failed build only shows up later when plain.apk is read.
        ProcessBuilder("aapt", "package", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", plain.path)
            .inheritIO().start().waitFor()
        val apk = File(directory, "linkingai-0.3.0.apk")
        // The entries are copied into a new zip so that a lib/armeabi-v7a entry can be added,
        // which aapt dump badging then reports on its native-code line; the gateway's publish
        // reads the ABI list from that line.
        ZipOutputStream(apk.outputStream()).use { out ->
            ZipFile(plain).use { zip -> zip.entries().asSequence().forEach { out.putNextEntry(ZipEntry(it.name)); zip.getInputStream(it).copyTo(out) } }
            out.putNextEntry(ZipEntry("lib/armeabi-v7a/libcloudflared.so"))
            out.write(byteArrayOf(0x7f, 'E'.code.toByte()))
        }
        return apk
    }

    @Test fun checksDownloadsAndInstallsFromTheScreen() = FleetGateway().use { gateway ->
        val screen = Screen()
        // The status is matched with contains, so a status that already holds the expected text
        // passes at once.
        fun check(expected: String) {
            screen.click(R.id.garnono_check_updates)
            screen.waitFor { screen.text(R.id.garnono_update_status).contains(expected) }
        }
        screen.type(R.id.garnono_gateway, gateway.origin)
        screen.click(R.id.garnono_save_gateway)
        // Nothing has been published yet, so the gateway answers the manifest path with 404.
        check("尚未提供可用的 Android 更新")
        val file = apk()
        val manifest = gateway.publish(file)
        manifest.put("version_code", 2)
        check("已是此發布來源的最新 Android 版本")
        manifest.put("version_code", 3)
        val artifact = manifest.getJSONArray("artifacts").getJSONObject(0)
        val sha = artifact.getString("sha256")
        artifact.put("sha256", "0".repeat(64))
        check("有新的 Android 版本 0.3.0")
        // The staging folder is cacheDir/android-updates/<source_revision>, and the gateway sets
        // that revision to the SHA-1 of the APK.
        val folder = File(screen.activity.cacheDir, "android-updates/${manifest.getString("source_revision")}")
        screen.click(R.id.garnono_download_update)
        screen.waitFor { screen.text(R.id.garnono_error).contains("SHA-256") }
        // folder.list()!! requires that the folder still exists after the failure, and the empty
        // list shows that the rejected bytes were removed.
        assertEquals(emptyList<String>(), folder.list()!!.toList())

        // The installed package and the staged archive are given the same signature, package name,
        // version 3 and minSdk 28 through the shadow package manager, so a lookup of archive info
        // for File(folder, file.name) returns data that matches the release.
        val manager = shadowOf(screen.activity.packageManager)
        val signing = Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(Signature(byteArrayOf(1, 2, 3)))) }
        manager.getInternalMutablePackageInfo(screen.activity.packageName).signingInfo = signing
        manager.setPackageArchiveInfo(File(folder, file.name).path, PackageInfo().apply {
            packageName = "dev.garnono.android"
            longVersionCode = 3
            versionName = "0.3.0"
            applicationInfo = ApplicationInfo().apply { minSdkVersion = 28 }
            signingInfo = signing
        })
        artifact.put("sha256", sha)
        check("有新的 Android 版本 0.3.0")
        screen.click(R.id.garnono_download_update)
        screen.waitFor { screen.text(R.id.garnono_update_status).contains("已下載並驗證 0.3.0") }
        assertEquals(View.VISIBLE, screen.activity.requireViewById<View>(R.id.garnono_allow_update_install).visibility)
        manager.setCanRequestPackageInstalls(true)
        screen.click(R.id.garnono_install_update)
        var install: Intent? = null
        // Polls until the activity starts something and keeps the first intent it started.
        screen.waitFor { shadowOf(screen.activity).nextStartedActivity?.also { install = it } != null }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        // The installer gets a content URI under the dev.garnono.android.updates authority that
        // encodes the revision and file name, not a file path.
        assertEquals("content://dev.garnono.android.updates/${manifest.getString("source_revision")}/${file.name}", install!!.dataString)
        // Reading through the content resolver must give back the same bytes as the APK that was
        // published.
        assertArrayEquals(file.readBytes(), screen.activity.contentResolver.openInputStream(install!!.data!!)!!.readBytes())
    }

    /**
     * Builds a release in code, serialises it with FleetUpdateStaging.manifest and parses it
     * again, with one edit applied each time; refused returns the message of the
     * IllegalArgumentException.
     */
    @Test fun manifestAndArchiveRules() {
        val revision = "b".repeat(40)
        // An artifact URL must be /downloads/android/releases/<revision>/<artifact name>.
        val url = "/downloads/android/releases/$revision/app.apk"
        val artifact = AndroidUpdateArtifact(listOf("armeabi-v7a"), "app.apk", 10, "c".repeat(64), url)
        val release = AndroidRelease(revision, "dev.garnono.android", 3, "0.3.0", 28, listOf(artifact))
        fun refused(change: JSONObject.() -> Unit) = assertThrows(IllegalArgumentException::class.java) {
            FleetUpdates.parse(FleetUpdateStaging.manifest(release).apply(change))
        }.message
        assertEquals("更新檔案網址與指定發布版本不符", refused { getJSONArray("artifacts").getJSONObject(0).put("url", url.replace("app.apk", "other.apk")) })
        // The second artifact is a copy of the first with a new name and URL but the same ABI
        // list, and it is refused as a duplicate architecture.
        assertEquals("Android 更新架構資訊無效或重複", refused {
            getJSONArray("artifacts").put(JSONObject(getJSONArray("artifacts").getJSONObject(0).toString()).put("name", "b.apk")
                .put("url", "/downloads/android/releases/$revision/b.apk"))
        })
        val installed = InstalledAndroidApp("dev.garnono.android", 2, 35, listOf("armeabi-v7a"))
        val archive = AndroidApkInfo("dev.garnono.android", 3, "0.3.0", 28, setOf("armeabi-v7a"), setOf("signer"))
        FleetUpdates.verifyArchive(release, artifact, installed, setOf("signer"), archive)
        assertFalse(runCatching { FleetUpdates.verifyArchive(release, artifact, installed, setOf("other"), archive) }.isSuccess)
        assertTrue(FleetUpdates.parse(FleetUpdateStaging.manifest(release)) == release)
    }
}
