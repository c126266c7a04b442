/*
 * Checks for, downloads, verifies and launches installation of a newer build of the running app,
 * taken from the gateway origin that FleetNetwork holds. check asks FleetUpdates for a status over
 * a size-capped GET of this app's manifest. stage downloads the artifact through
 * FleetUpdateStaging into the cache directory, checks the APK against the installed package and
 * writes a sidecar marker recording origin, manifest and artifact. prepareInstall re-reads that
 * marker and checks the APK again, and install hands a content URI to the system installer. stage,
 * prepareInstall, install and discard share one process-wide lock, and the expected order is
 * check, stage, prepareInstall, install.
 */
package dev.garnono.android.fleet

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import dev.garnono.android.transport.StrictJson
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import okhttp3.Request
import org.json.JSONObject

class AndroidUpdates(
    context: Context,
    gateway: String,
    private val httpOverride: FleetHttp? = null,
) {
    /**
     * The application context is kept, so this object holds no reference to whichever Activity
     * created it.
     */
    private val context = context.applicationContext
    val network = FleetNetwork(gateway)
    /**
     * This must match the root that readStaged builds, because prepareInstall compares paths under
     * both.
     */
    private val root = File(this.context.cacheDir, "android-updates")
    /**
     * The long call timeout allows for APK downloads, while the read timeout fails a stream that
     * stalls for 30 seconds.
     */
    private val client = network.client.newBuilder().callTimeout(5, TimeUnit.MINUTES).readTimeout(30, TimeUnit.SECONDS).build()

    fun check(): UpdateStatus {
        val installed = installed()
        // The bounded client below accepts no path except this one.
        val expectedPath = FleetUpdates.manifestPath(installed.packageName)
        // Only permits a plain GET of this app's manifest, capped at 64 KiB.
        val boundedHttp: FleetHttp =
            object : FleetHttp {
                override fun request(
                    method: String,
                    path: String,
                    body: JSONObject?,
                    form: Map<String, String>?,
                    bearer: String?,
                ): JSONObject {
                    // Any other method, path, body, form or bearer makes require throw
                    // IllegalArgumentException before a request is sent.
                    require(method == "GET" && path == expectedPath && body == null && form == null && bearer == null)
                    client.newCall(
                        Request.Builder()
                            .url(network.origin + path)
                            .get()
                            .build(),
                    ).execute().use { response ->
                        if (response.code != 200) throw FleetFailure("HTTP_${response.code}")
                        val body = response.body ?: throw IllegalArgumentException("更新來源沒有回傳發布資訊")
                        // An unknown length is reported as -1 and passes this check, so the loop
                        // below enforces the cap as bytes arrive.
                        require(body.contentLength() <= 64L * 1024) { "更新發布資訊超過大小限制" }
                        val output = ByteArrayOutputStream()
                        body.byteStream().use { input ->
                            val buffer = ByteArray(4096)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                // For example, 63 KiB already buffered plus a full 4096-byte read
                                // gives 68608 bytes, which exceeds 65536 and fails.
                                require(output.size() + read <= 64 * 1024) { "更新發布資訊超過大小限制" }
                                output.write(buffer, 0, read)
                            }
                        }
                        val parsed = StrictJson.parse(output.toString(Charsets.UTF_8.name()))
                        return parsed as? JSONObject ?: throw IllegalArgumentException("更新發布資訊必須是 JSON 物件")
                    }
                }
            }
        // An override is used only when it is not a FleetNetwork, so the plain network client is
        // replaced by the bounded one. The origin is stamped on the status so stage can reject it
        // if the gateway differs.
        return FleetUpdates.check(httpOverride?.takeUnless { it is FleetNetwork } ?: boundedHttp, installed)
            .copy(origin = network.origin)
    }

    fun stage(status: UpdateStatus, cancelled: () -> Boolean = { false }): StagedAndroidUpdate =
        synchronized(updateLock) {
            // A status produced against another gateway is rejected.
            require(status.origin == network.origin) { "更新來源已變更，請重新檢查" }
            val release = status.release
            val artifact = status.artifact
            require(status.available && release != null && artifact != null) { "目前沒有可下載的 Android 更新" }
            requireCompatible(release, artifact)
            val downloader =
                UpdateDownloader { downloadPath ->
                    require(downloadPath == artifact.url && downloadPath.startsWith(FleetUpdates.artifactPrefix(context.packageName))) { "更新檔案路徑無效" }
                    val response =
                        client.newCall(
                            Request.Builder()
                                .url(network.origin + downloadPath)
                                .get()
                                .build(),
                        ).execute()
                    // On failure the response is closed before throwing. On success the returned
                    // UpdateDownload owns the response and closes it in close().
                    if (response.code != 200 || response.body == null) {
                        response.close()
                        throw FleetFailure("HTTP_${response.code}")
                    }
                    object : UpdateDownload {
                        override val body = response.body!!.byteStream()
                        override val contentLength = response.body!!.contentLength()

                        override fun close() = response.close()
                    }
                }
            // FleetUpdateStaging writes the artifact under root and checks the cancelled callback
            // during staging.
            val staged = FleetUpdateStaging(root, downloader).stage(status, cancelled)
            try {
                // Cancellation is checked again after the download, so a late cancel still reaches
                // the catch and removes the file.
                if (cancelled()) throw CancellationException("已取消更新下載")
                verifyApk(staged)
                val marker = marker(staged.file)
                // The temp file sits in the same directory so ATOMIC_MOVE stays on one filesystem,
                // and readers see either no marker or a complete one.
                val temporary = File.createTempFile("verified-", ".part", staged.file.parentFile)
                try {
                    temporary.writeText(
                        JSONObject()
                            .put("origin", network.origin)
                            .put("manifest", FleetUpdateStaging.manifest(staged.release))
                            .put("artifact", staged.artifact.name)
                            .toString(),
                    )
                    Files.move(temporary.toPath(), marker.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                } finally {
                    // After a successful move the delete finds nothing. After a failed write it
                    // removes the partial file.
                    temporary.delete()
                }
                staged
            } catch (failure: Exception) {
                // Any failure removes both the APK and its marker, so readStaged cannot later pick
                // up an update that was never verified.
                staged.file.delete()
                marker(staged.file).delete()
                throw failure
            }
        }

    /**
     * This reflects whether the user has allowed this app to install packages from unknown
     * sources.
     */
    fun canInstall(): Boolean = context.packageManager.canRequestPackageInstalls()

    fun openInstallPermission(activity: Activity) {
        activity.startActivity(
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            ),
        )
    }

    fun prepareInstall(staged: StagedAndroidUpdate): PreparedAndroidUpdate =
        synchronized(updateLock) {
            // The staged file must resolve to root/revision/name, so a staged object pointing
            // elsewhere is refused.
            require(File(root, "${staged.release.sourceRevision}/${staged.artifact.name}").canonicalFile == staged.file.canonicalFile) { "更新檔案來源無效" }
            // The record is rebuilt from the marker on disk and must equal the caller's release
            // and artifact.
            require(readStaged(context, staged.release.sourceRevision, staged.artifact.name).let {
                it.release == staged.release && it.artifact == staged.artifact
            }) { "更新檔案資訊已變更" }
            // A marker written while another gateway was configured is rejected.
            require(JSONObject(marker(staged.file).readText()).getString("origin") == network.origin) { "更新來源已變更，請重新檢查" }
            verifyApk(staged)
            // The modification time is captured so install can detect that the file was replaced
            // after this check.
            PreparedAndroidUpdate(staged, network.origin, staged.file.lastModified())
        }

    fun install(
        activity: Activity,
        prepared: PreparedAndroidUpdate,
    ) = synchronized(updateLock) {
        // The installer is launched only from a live, visible Activity. check throws
        // IllegalStateException otherwise.
        check(!activity.isFinishing && !activity.isDestroyed && activity.window.decorView.isShown) { "請回到 App 再確認安裝更新" }
        check(canInstall()) { "請先在 Android 設定允許本 App 安裝更新" }
        require(prepared.origin == network.origin) { "更新來源已變更，請重新檢查" }
        val staged = prepared.staged
        requireCompatible(staged.release, staged.artifact)
        // Size and modification time must still match what prepareInstall saw.
        require(staged.file.isFile && staged.file.length() == staged.artifact.bytes && staged.file.lastModified() == prepared.modifiedAt) { "更新檔案已變更，請重新下載" }
        // The path segments mirror the on-disk layout root/revision/name under a package-specific
        // authority.
        val uri =
            Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority("${context.packageName}.updates")
                .appendPath(staged.release.sourceRevision)
                .appendPath(staged.artifact.name)
                .build()
        val intent =
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(intent)
    }

    /**
     * The result reflects only the marker deletion. The APK deletion result is ignored.
     */
    fun discard(staged: StagedAndroidUpdate): Boolean =
        synchronized(updateLock) {
            require(File(root, "${staged.release.sourceRevision}/${staged.artifact.name}").canonicalFile == staged.file.canonicalFile) { "更新檔案來源無效" }
            staged.file.delete()
            marker(staged.file).delete()
        }

    private fun installed(): InstalledAndroidApp {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // SUPPORTED_ABIS lists the device ABIs in preference order.
        return InstalledAndroidApp(context.packageName, info.longVersionCode, Build.VERSION.SDK_INT, Build.SUPPORTED_ABIS.toList())
    }

    /**
     * For example, an installed versionCode of 41 accepts a release of 42 and rejects 41. minSdk
     * must not exceed the device SDK, and at least one artifact ABI must be supported.
     */
    private fun requireCompatible(release: AndroidRelease, artifact: AndroidUpdateArtifact) {
        val installed = installed()
        require(release.packageName == installed.packageName) { "更新的套件名稱與本 App 不同" }
        require(release.versionCode > installed.versionCode) { "更新版本必須比目前版本新" }
        require(release.minSdk <= installed.sdk && artifact.abis.any { it in installed.abis }) { "此更新不支援目前裝置" }
    }

    /**
     * Checks run in order: compatibility, staging checks, archive parse, installed signers,
     * native-library ABIs, then FleetUpdates.verifyArchive.
     */
    private fun verifyApk(staged: StagedAndroidUpdate) {
        requireCompatible(staged.release, staged.artifact)
        FleetUpdateStaging.verify(staged)
        val packageInfo: PackageInfo =
            requireNotNull(
                context.packageManager.getPackageArchiveInfo(staged.file.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES),
            ) { "下載檔案不是可驗證的 Android 安裝包" }
        val current = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        val installedSigners = signers(current)
        ZipFile(staged.file).use { zip ->
            val abis = zip.entries().asSequence().map { it.name }.filter { it.startsWith("lib/") && it.endsWith(".so") }.mapNotNull { it.split('/').getOrNull(1) }.toSet()
            // Every ABI found must ship libcloudflared.so. An APK with no native libraries yields
            // an empty set and passes this check.
            require(abis.all { zip.getEntry("lib/$it/libcloudflared.so") != null }) { "APK 缺少對應架構的連線程式" }
            FleetUpdates.verifyArchive(
                staged.release,
                staged.artifact,
                installed(),
                installedSigners,
                AndroidApkInfo(
                    packageName = packageInfo.packageName,
                    versionCode = packageInfo.longVersionCode,
                    versionName = packageInfo.versionName,
                    minSdk = packageInfo.applicationInfo?.minSdkVersion ?: -1,
                    abis = abis,
                    signers = signers(packageInfo),
                ),
            )
        }
    }

    /**
     * Each signer certificate is hashed with SHA-256 and hex-encoded. A missing signingInfo gives
     * an empty set.
     */
    private fun signers(info: PackageInfo): Set<String> =
        info.signingInfo?.apkContentsSigners.orEmpty().map { signer ->
            FleetUpdateStaging.hex(MessageDigest.getInstance("SHA-256").digest(signer.toByteArray()))
        }.toSet()

    companion object {
        // The lock lives in the companion, so every instance in the process serializes on it.
        private val updateLock = Any()

        internal fun readStaged(
            context: Context,
            revision: String,
            name: String,
        ): StagedAndroidUpdate {
            // The revision must be exactly 40 lowercase hex characters. The name must be 1 to 176
            // of the allowed characters followed by .apk.
            require(Regex("[0-9a-f]{40}").matches(revision) && Regex("[A-Za-z0-9._-]{1,176}\\.apk").matches(name)) { "更新檔案路徑無效" }
            val root = File(context.cacheDir, "android-updates")
            val file = File(root, "$revision/$name")
            // Symlinked root or revision directories, and any path resolving outside root, are
            // rejected.
            require(!Files.isSymbolicLink(root.toPath()) && !Files.isSymbolicLink(file.parentFile.toPath()) && file.canonicalPath.startsWith(root.canonicalPath + File.separator)) { "更新檔案路徑無效" }
            val marker = marker(file)
            // The marker must be a regular, non-symlink file of at most 64 KiB before it is
            // parsed.
            require(marker.isFile && !Files.isSymbolicLink(marker.toPath()) && marker.length() <= 64 * 1024) { "更新驗證紀錄不存在" }
            val record = JSONObject(marker.readText())
            val release = FleetUpdates.parse(record.getJSONObject("manifest"))
            // single throws when no artifact, or more than one, carries this name.
            val artifact = release.artifacts.single { it.name == name }
            require(release.sourceRevision == revision && record.getString("artifact") == name) { "更新驗證紀錄不符" }
            // FleetUpdateStaging.verify runs on the rebuilt record before it is returned.
            return StagedAndroidUpdate(release, artifact, file).also(FleetUpdateStaging::verify)
        }

        // The marker sits beside the APK as <name>.verified.json.
        private fun marker(file: File) = File(file.parentFile, "${file.name}.verified.json")
    }
}
