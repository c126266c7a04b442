package dev.garnono.android.fleet

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Downloads an artifact to root/<sourceRevision>/<name> through a temporary file, which becomes the
 * staged file only when its size and SHA-256 match the release.
 */
class FleetUpdateStaging(private val root: File, private val downloader: UpdateDownloader) {
    fun stage(status: UpdateStatus, cancelled: () -> Boolean = { false }): StagedAndroidUpdate {
        val release = status.release ?: throw IllegalArgumentException("目前沒有可下載的 Android 更新")
        val artifact = status.artifact ?: throw IllegalArgumentException("目前沒有可下載的 Android 更新")
        val directory = File(root, release.sourceRevision).apply { mkdirs() }
        val target = File(directory, artifact.name)
        val temporary = File.createTempFile("download-", ".part", directory)
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            downloader.open(artifact.url).use { download ->
                require(download.contentLength < 0 || download.contentLength == artifact.bytes) { "更新檔案大小與發布資訊不符" }
                temporary.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        if (cancelled()) throw CancellationException("已取消更新下載")
                        val read = download.body.read(buffer)
                        if (read < 0) break
                        total += read
                        require(total <= artifact.bytes) { "更新檔案超過發布資訊的大小" }
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
            require(total == artifact.bytes && hex(digest.digest()) == artifact.sha256) { "更新檔案大小或 SHA-256 與發布資訊不符" }
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            return StagedAndroidUpdate(release, artifact, target)
        } finally {
            temporary.delete()
        }
    }

    companion object {
        /** The manifest JSON that FleetUpdates.parse reads back into the same release. */
        fun manifest(release: AndroidRelease): JSONObject = JSONObject()
            .put("schema_version", 1)
            .put("source_revision", release.sourceRevision)
            .put("package_name", release.packageName)
            .put("version_code", release.versionCode)
            .put("version_name", release.versionName)
            .put("min_sdk", release.minSdk)
            .put("artifacts", JSONArray(release.artifacts.map { artifact ->
                JSONObject().put("name", artifact.name).put("bytes", artifact.bytes).put("sha256", artifact.sha256)
                    .put("url", artifact.url).put("abis", JSONArray(artifact.abis))
            }))

        fun verify(staged: StagedAndroidUpdate) {
            val digest = MessageDigest.getInstance("SHA-256")
            require(staged.file.isFile && staged.file.length() == staged.artifact.bytes) { "更新檔案已變更，請重新下載" }
            staged.file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            require(hex(digest.digest()) == staged.artifact.sha256) { "更新檔案已變更，請重新下載" }
        }

        fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
    }
}
