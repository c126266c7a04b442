/*
 * Fetches a JSON release manifest over FleetHttp, validates it strictly and decides whether the
 * installed Android app may update from it. check treats a 404 as "nothing published" and
 * recognises a desktop-only manifest by its missing schema_version. Otherwise it parses the
 * manifest into an AndroidRelease and chooses the artifact for the installed ABIs. parse and
 * verifyArchive throw IllegalArgumentException on any rule broken. verifyArchive is a later step:
 * it compares a downloaded APK's metadata and signers with the release, the chosen artifact and
 * the installed app.
 */
package dev.garnono.android.fleet

import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object FleetUpdates {
    const val MANIFEST_PATH = "/downloads/android/manifest.json"; const val PREVIEW_MANIFEST_PATH = "/downloads/android/preview/manifest.json"
    /**
     * Only the exact debug package name selects the preview manifest; any other name, including
     * null when no installed app is given, selects the main one.
     */
    fun manifestPath(packageName: String?) = if (packageName == "dev.garnono.android.debug") PREVIEW_MANIFEST_PATH else MANIFEST_PATH
    /**
     * parse uses this prefix, so a preview release's artifact URLs must sit under the preview
     * releases directory.
     */
    fun artifactPrefix(packageName: String) = if (packageName == "dev.garnono.android.debug") "/downloads/android/preview/releases/" else "/downloads/android/releases/"
    /**
     * 134,217,728 bytes, the upper bound on each artifact's declared size in both Android and
     * desktop manifests.
     */
    const val MAX_ARTIFACT_BYTES = 128L * 1024 * 1024
    /**
     * Lowercase hex only, so an uppercase revision or digest is rejected.
     */
    private val revisionPattern = Regex("[0-9a-f]{40}"); private val shaPattern = Regex("[0-9a-f]{64}")
    /**
     * A package name needs at least two dot-separated segments, each starting with a letter: "a.b"
     * passes, "app" fails.
     */
    private val namePattern = Regex("[A-Za-z0-9._-]{1,176}\\.apk"); private val packagePattern = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")
    @Throws(IOException::class, JSONException::class)
    fun check(http: FleetHttp): UpdateStatus = check(http, null, System::currentTimeMillis)
    @Throws(IOException::class, JSONException::class)
    fun check(http: FleetHttp, installed: InstalledAndroidApp): UpdateStatus = check(http, installed, System::currentTimeMillis)
    @Throws(IOException::class, JSONException::class)
    internal fun check(http: FleetHttp, now: () -> Long): UpdateStatus = check(http, null, now)
    @Throws(IOException::class, JSONException::class)
    internal fun check(http: FleetHttp, installed: InstalledAndroidApp?, now: () -> Long): UpdateStatus {
        // Only a FleetFailure coded HTTP_404 becomes a status carrying just a message; any other
        // failure is rethrown.
        val manifest = try { http.request("GET", manifestPath(installed?.packageName)) } catch (failure: FleetFailure) {
            if (failure.code == "HTTP_404") return UpdateStatus("目前 Fleet 尚未提供可用的 Android 更新發布資訊。", checkedAt = now()); throw failure
        }
        // A manifest without schema_version but with a desktop version is a desktop-only release.
        if (!manifest.has("schema_version") && manifest.has("source_revision") && manifest.has("version")) {
            // Validation still runs, so a malformed desktop manifest throws instead of being
            // reported as desktop-only.
            validateLegacyDesktop(manifest)
            return UpdateStatus("已檢查 Fleet 發布資訊；目前僅有桌面安裝包，尚未發布可用的 Android 更新。", checkedAt = now())
        }
        // Goes through installed ABIs in their listed order and takes the first artifact naming
        // one: installed [arm64-v8a, armeabi-v7a] with artifacts A{armeabi-v7a} and B{arm64-v8a}
        // picks B.
        val release = parse(manifest); val artifact = installed?.abis?.firstNotNullOfOrNull { abi -> release.artifacts.firstOrNull { abi in it.abis } }
        // Branches are tested in order, so a same-version release reports up to date even if its
        // minSdk exceeds the device.
        val message = when {
            installed == null -> "已取得 Android 發布資訊；須比對本機版本與裝置後才能更新。"
            release.packageName != installed.packageName -> "此 Android 發布的套件名稱與本 App 不同，無法套用更新。"
            release.versionCode < installed.versionCode -> "發布版本比本機舊，不會降級。"
            release.versionCode == installed.versionCode -> "目前已是此發布來源的最新 Android 版本。"
            release.minSdk > installed.sdk -> "新版本需要 Android API ${release.minSdk} 以上，目前裝置不支援。"
            artifact == null -> "新版本尚未提供適用此裝置架構的 APK。"
            else -> "有新的 Android 版本 ${release.versionName} 可下載；安裝時由你在 Android 系統確認。"
        }
        // The flag repeats the else branch's conditions, so it is true exactly when the download
        // message was chosen.
        return UpdateStatus(message, release.versionName, installed != null && release.packageName == installed.packageName && release.versionCode > installed.versionCode && release.minSdk <= installed.sdk && artifact != null, now(), release, artifact)
    }
    fun parse(value: JSONObject): AndroidRelease {
        // integer accepts only Long or Int, so 1.0 or "1" fails here.
        require(integer(value.opt("schema_version")) == 1L) { "Android 更新資訊格式版本無效" }
        val revision = string(value, "source_revision"); require(revisionPattern.matches(revision)) { "更新來源的版本識別碼無效" }
        val packageName = string(value, "package_name"); require(packageName.length <= 255 && packagePattern.matches(packageName)) { "Android 更新套件名稱無效" }
        // The bound 2,100,000,000 stays below Int.MAX_VALUE (2,147,483,647).
        val code = integer(value.opt("version_code")); require(code != null && code in 1L..2_100_000_000L) { "Android 更新版本代碼無效" }
        val versionName = string(value, "version_name"); require(versionName.length in 1..128 && versionName.all { !Character.isISOControl(it) }) { "Android 更新版本名稱無效" }
        val minSdk = integer(value.opt("min_sdk")); require(minSdk != null && minSdk in 1L..10_000L) { "Android 更新系統需求無效" }
        val artifacts = value.opt("artifacts") as? JSONArray ?: throw IllegalArgumentException("更新檔案清單無效"); require(artifacts.length() in 1..32) { "更新檔案清單無效" }
        // seenAbis spans all artifacts, so an ABI may appear in only one of them; seenNames
        // rejects repeated file names.
        val seenAbis = linkedSetOf<String>(); val seenNames = linkedSetOf<String>()
        return AndroidRelease(revision, packageName, code, versionName, minSdk.toInt(), List(artifacts.length()) { index ->
            val item = artifacts.opt(index) as? JSONObject ?: throw IllegalArgumentException("更新檔案項目無效")
            val name = string(item, "name"); require(namePattern.matches(name) && seenNames.add(name)) { "Android 更新檔案名稱無效或重複" }
            val bytes = integer(item.opt("bytes")); val sha = string(item, "sha256")
            require(bytes != null && bytes in 1L..MAX_ARTIFACT_BYTES && shaPattern.matches(sha)) { "更新檔案大小或校驗資訊無效" }
            // The URL must match exactly, e.g. "/downloads/android/releases/" + revision +
            // "/app.apk" for a non-debug package.
            val url = string(item, "url"); require(url == "${artifactPrefix(packageName)}$revision/$name") { "更新檔案網址與指定發布版本不符" }
            val abiArray = item.opt("abis") as? JSONArray ?: throw IllegalArgumentException("Android 更新架構資訊無效"); require(abiArray.length() in 1..16) { "Android 更新架構資訊無效" }
            val abis = List(abiArray.length()) { abiIndex -> val abi = abiArray.opt(abiIndex) as? String ?: throw IllegalArgumentException("Android 更新架構資訊無效"); require(abi.matches(Regex("[a-zA-Z0-9_-]{1,32}")) && seenAbis.add(abi)) { "Android 更新架構資訊無效或重複" }; abi }
            AndroidUpdateArtifact(abis, name, bytes, sha, url)
        })
    }
    /**
     * Returns normally only if every check passes. The archive's ABIs must equal the artifact's as
     * a set and share one with the device, and its signers must equal the installed set exactly.
     */
    fun verifyArchive(release: AndroidRelease, artifact: AndroidUpdateArtifact, installed: InstalledAndroidApp, installedSigners: Set<String>, archive: AndroidApkInfo) {
        require(release.packageName == installed.packageName && archive.packageName == installed.packageName) { "更新的套件名稱與本 App 不同" }
        require(archive.versionCode == release.versionCode && archive.versionCode > installed.versionCode && archive.versionName == release.versionName) { "APK 版本與發布資訊不符，或不是較新版本" }
        require(archive.minSdk == release.minSdk && archive.minSdk <= installed.sdk) { "APK 的系統需求與發布資訊不符或不支援此裝置" }
        require(release.artifacts.any { it == artifact } && archive.abis == artifact.abis.toSet() && archive.abis.any { it in installed.abis }) { "APK 的裝置架構與發布資訊不符" }
        // An empty installedSigners always fails, even if the archive also has no signers.
        require(installedSigners.isNotEmpty() && archive.signers == installedSigners) { "APK 簽章與目前 App 不同，無法更新" }
    }
    /**
     * Any other type, such as Double or String, gives null.
     */
    internal fun integer(value: Any?) = value as? Long ?: (value as? Int)?.toLong()
    /**
     * A missing or non-string field throws, naming the field.
     */
    private fun string(value: JSONObject, name: String) = value.opt(name) as? String ?: throw IllegalArgumentException("Android 更新資訊缺少必要欄位：$name")
    @Throws(JSONException::class)
    private fun validateLegacyDesktop(value: JSONObject) {
        val revision = value.opt("source_revision") as? String; val version = value.opt("version") as? String
        // The version must be three decimal parts without leading zeros: "1.2.3" passes, "01.2.3"
        // fails.
        require(revision != null && revisionPattern.matches(revision) && version != null && Regex("(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)").matches(version)) { "桌面發布資訊無效" }
        // Unlike the Android list, an empty desktop artifact list is accepted.
        val artifacts = value.opt("artifacts") as? JSONArray ?: throw IllegalArgumentException("桌面發布檔案清單無效"); require(artifacts.length() <= 32) { "桌面發布檔案清單無效" }
        val platforms = linkedSetOf<String>()
        repeat(artifacts.length()) { index -> val item = artifacts.opt(index) as? JSONObject ?: throw IllegalArgumentException("桌面發布檔案資訊無效"); val name = item.opt("name") as? String; val platform = item.opt("platform") as? String; val bytes = integer(item.opt("bytes")); val sha = item.opt("sha256") as? String
            // Each platform may appear only once, and the URL must be "/downloads/releases/" +
            // revision + "/" + name.
            require(name != null && name.matches(Regex("[A-Za-z0-9._-]{1,180}")) && platform != null && platforms.add(platform) && sha != null && shaPattern.matches(sha) && bytes != null && bytes in 1..MAX_ARTIFACT_BYTES && item.opt("url") == "/downloads/releases/${value.getString("source_revision")}/$name") { "桌面發布檔案資訊無效" } }
    }
}
