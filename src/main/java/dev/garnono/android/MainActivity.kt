package dev.garnono.android

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import dev.garnono.android.core.DeviceAccessibilityService
import dev.garnono.android.core.DeviceMethods
import dev.garnono.android.core.TunnelController
import dev.garnono.android.fleet.AndroidUpdates
import dev.garnono.android.fleet.FleetAccount
import dev.garnono.android.fleet.FleetConnector
import dev.garnono.android.fleet.FleetFailure
import dev.garnono.android.fleet.FleetNetwork
import dev.garnono.android.fleet.FleetPreferences
import dev.garnono.android.fleet.FleetProtocol
import dev.garnono.android.fleet.StagedAndroidUpdate
import dev.garnono.android.fleet.UpdateStatus
import dev.garnono.android.fleet.fleetOrigin
import dev.garnono.android.transport.LocalServer
import dev.garnono.android.transport.McpDispatcher
import dev.garnono.android.ui.ChangedTextWatcher
import dev.garnono.android.ui.OptionalStabilitySettings
import dev.garnono.android.ui.StabilitySetting
import java.text.DateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {
    private val worker = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())
    private lateinit var preferences: SharedPreferences
    private lateinit var store: FleetPreferences
    /** The sign-in for the saved gateway; a new gateway starts a new one. */
    private var account: FleetAccount? = null
    private var loginNote = ""
    private var updates: AndroidUpdates? = null
    private var update: UpdateStatus? = null
    private var staged: StagedAndroidUpdate? = null
    @Volatile private var cancelled = false
    private var downloading = false
    private lateinit var stability: OptionalStabilitySettings
    private lateinit var page: LinearLayout
    private lateinit var errorLine: TextView
    private lateinit var header: TextView
    private val guides = mutableListOf<View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        stability = OptionalStabilitySettings(this)
        preferences = getSharedPreferences("garnono", MODE_PRIVATE)
        DeviceMethods.context = applicationContext
        store = FleetPreferences(this)
        LocalServer.callback = ::finishLogin
        page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }
        header = line(R.id.garnono_header_status, "尚未連線")
        val tabs = LinearLayout(this).also(page::addView)
        errorLine = line(R.id.garnono_error)
        val sections = listOf(deviceSection(), methodsSection(), settingsSection())
        listOf(R.id.garnono_tab_device to "裝置", R.id.garnono_tab_methods to "方法", R.id.garnono_tab_settings to "設定")
            .forEachIndexed { index, (id, label) ->
                tabs.addView(Button(this).apply {
                    this.id = id
                    text = label
                    setOnClickListener { sections.forEachIndexed { shown, section -> section.visibility = if (shown == index) View.VISIBLE else View.GONE } }
                })
                if (index > 0) sections[index].visibility = View.GONE
            }
        setContentView(ScrollView(this).apply {
            id = R.id.garnono_page_scroll
            addView(page)
        })
    }

    /** Shows the state of what runs in the background while the screen is visible. */
    private val ticker = object : Runnable {
        override fun run() {
            showDevice()
            main.postDelayed(this, 500)
        }
    }

    override fun onResume() {
        super.onResume()
        readStability()
        showMethods()
        ticker.run()
    }

    override fun onPause() {
        main.removeCallbacks(ticker)
        super.onPause()
    }

    override fun onDestroy() {
        worker.shutdown()
        super.onDestroy()
    }

    private fun deviceSection() = section {
        field(R.id.garnono_local_port, "本機連接埠", preferences.getString("local_port", "8787")!!) {
            preferences.edit().putString("local_port", it).apply()
        }
        button(R.id.garnono_start_local, "啟動本機 MCP 伺服器") {
            val port = localPort()
            inBackground({ LocalServer.start(port) }) { showDevice() }
        }
        button(R.id.garnono_stop_local, "停止本機 MCP 伺服器") { inBackground(LocalServer::stop) { showDevice() } }
        line(R.id.garnono_local_status)
        button(R.id.garnono_start_tunnel, "啟動 Tunnel") {
            TunnelController.start(this@MainActivity, LocalServer.port)
            showDevice()
        }
        button(R.id.garnono_stop_tunnel, "停止 Tunnel") {
            TunnelController.stop()
            showDevice()
        }
        line(R.id.garnono_tunnel_status)
        line(R.id.garnono_tunnel_diagnostics)
        button(R.id.garnono_copy_client_config, "複製 MCP 用戶端設定") {
            val endpoint = TunnelController.endpoint ?: return@button run { errorLine.text = "尚未取得 Tunnel 網址，請先啟動 Tunnel" }
            val config = JSONObject().put("mcpServers", JSONObject().put("linkingai", JSONObject().put("type", "http").put("url", endpoint)))
            getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("MCP", config.toString(2)))
        }
        fleetViews()
        updateViews()
    }

    private fun LinearLayout.fleetViews() {
        field(R.id.garnono_gateway, "Fleet Gateway 網址（https://…）", store.gateway) {}
        button(R.id.garnono_save_gateway, "儲存 Gateway") {
            store.gateway = fleetOrigin(requireViewById<TextView>(R.id.garnono_gateway).text.toString())
            account?.cancel()
            account = null
            showDevice()
        }
        field(R.id.garnono_device_name, "裝置名稱", store.deviceName) { store.deviceName = it }
        button(R.id.garnono_login, "登入 Fleet") {
            val port = localPort()
            val account = account()
            loginNote = ""
            inBackground({
                LocalServer.start(port)
                account.begin("http://127.0.0.1:${LocalServer.port}/oauth/callback")
            }) { url ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                showDevice()
            }
        }
        button(R.id.garnono_cancel_login, "取消登入") {
            account?.cancel()
            showDevice()
        }
        button(R.id.garnono_start_fleet, "連線 Fleet") { startFleet() }
        button(R.id.garnono_logout, "登出") {
            stopFleet()
            inBackground(account()::logout) { revoked ->
                loginNote = if (revoked) "已登出，Gateway 已撤銷這次登入" else "已登出，但無法通知 Gateway 撤銷登入"
                showDevice()
            }
        }
        button(R.id.garnono_forget_device, "忘記此裝置") {
            stopFleet()
            store.forgetIdentity()
            showDevice()
        }
        line(R.id.garnono_login_status)
    }

    /** Joins the gateway with the enrolled identity, enrolling first when signed in but not enrolled. */
    private fun startFleet() {
        if (connector != null) return
        val account = account()
        inBackground({
            if (store.identity() == null) account.enrollIfNeeded(account.accessToken(), deviceInfo())
            store.identity() ?: throw FleetFailure("DEVICE_NOT_ENROLLED")
        }) { identity ->
            if (connector != null) return@inBackground
            val protocol = FleetProtocol(bootId, McpDispatcher::dispatch)
            lateinit var started: FleetConnector
            started = FleetConnector(identity, protocol, store.deviceName, FleetNetwork(identity.getString("gateway")).client) { text, _, code ->
                runOnUiThread {
                    header.text = text
                    meanings[code]?.let {
                        errorLine.text = it
                        if (connector === started) connector = null
                    }
                }
            }
            connector = started
            started.start()
        }
    }

    private fun stopFleet() {
        connector?.stop()
        connector = null
        header.text = "尚未連線"
    }

    private fun LinearLayout.updateViews() {
        button(R.id.garnono_check_updates, "檢查 App 更新") {
            val checker = AndroidUpdates(this@MainActivity, store.gateway)
            update = null
            staged = null
            showDevice()
            inBackground(checker::check) {
                updates = checker
                update = it
                showDevice()
            }
        }
        line(R.id.garnono_update_status)
        button(R.id.garnono_download_update, "下載更新") {
            val checker = updates!!
            val status = update!!
            cancelled = false
            downloading = true
            inBackground({
                try {
                    checker.stage(status) { cancelled }
                } finally {
                    runOnUiThread { downloading = false }
                }
            }) {
                staged = it
                showDevice()
            }
            showDevice()
        }
        button(R.id.garnono_cancel_update, "取消下載") { cancelled = true }
        button(R.id.garnono_allow_update_install, "允許安裝更新") { updates!!.openInstallPermission(this@MainActivity) }
        button(R.id.garnono_install_update, "安裝更新") {
            val checker = updates!!
            val file = staged!!
            inBackground({ checker.prepareInstall(file) }) { checker.install(this@MainActivity, it) }
        }
    }

    private fun account() = account ?: FleetAccount(store, FleetNetwork(store.gateway)).also { account = it }

    private fun deviceInfo() = JSONObject().put("model", Build.MODEL).put("manufacturer", Build.MANUFACTURER)
        .put("sdk", Build.VERSION.SDK_INT).put("abis", JSONArray(Build.SUPPORTED_ABIS.toList()))

    /** GET /oauth/callback, on the listener's thread: ends the sign-in and answers the browser. */
    private fun finishLogin(query: String): String {
        val outcome = runCatching { (account ?: throw FleetFailure("LOGIN_NOT_STARTED")).finish(query, deviceInfo()) }
        runOnUiThread {
            outcome.onSuccess { loginNote = "登入完成" }.onFailure(::showError)
            showDevice()
        }
        val text = outcome.fold({ "登入完成，可以回到 LinkingAI。" }, { "登入失敗：${it.message}" })
        return "<!doctype html><meta charset=\"utf-8\"><title>LinkingAI</title><p>$text</p>"
    }

    private fun localPort(): Int = preferences.getString("local_port", "8787")!!.trim().toIntOrNull()?.takeIf { it in 1..65535 }
        ?: throw IllegalArgumentException("連接埠必須是 1 到 65535 的數字")

    private fun showDevice() {
        requireViewById<TextView>(R.id.garnono_local_status).text =
            if (LocalServer.running) "本機 MCP 伺服器執行中：http://127.0.0.1:${LocalServer.port}/mcp" else "本機 MCP 伺服器未啟動"
        requireViewById<TextView>(R.id.garnono_tunnel_status).text =
            "Tunnel：${TunnelController.state}" + (TunnelController.endpoint?.let { "\n$it" } ?: "")
        requireViewById<TextView>(R.id.garnono_tunnel_diagnostics).text = "Tunnel 紀錄檔：${TunnelController.lastLogPath ?: "尚無"}"
        val signedIn = store.account()
        requireViewById<TextView>(R.id.garnono_login_status).text = listOfNotNull(
            when {
                account?.pendingLogin == true -> "登入中：請在瀏覽器完成登入"
                signedIn != null -> "已登入 ${signedIn.optString("gateway")}"
                else -> "尚未登入 Fleet"
            },
            store.identity()?.let { "已註冊為 ${it.optString("machine_id")}（${it.optString("gateway")}）" },
            loginNote.takeIf { it.isNotEmpty() },
        ).joinToString("\n")
        requireViewById<TextView>(R.id.garnono_update_status).text = listOfNotNull(
            update?.message ?: "尚未檢查 App 更新",
            update?.latestVersion?.let { "最新版本：$it" },
            "下載中…".takeIf { downloading },
            staged?.let { "已下載並驗證 ${it.release.versionName}，可以安裝" },
        ).joinToString("\n")
        shown(R.id.garnono_download_update, update?.available == true && staged == null && !downloading)
        shown(R.id.garnono_cancel_update, downloading)
        shown(R.id.garnono_allow_update_install, updates?.canInstall() == false)
        shown(R.id.garnono_install_update, staged != null)
    }

    private fun methodsSection() = section {
        button(R.id.garnono_accessibility, "開啟無障礙設定") { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
        line(R.id.garnono_method_summary)
        DeviceMethods.catalog.keys.forEach { line(id("garnono_method_$it")) }
        button(R.id.garnono_refresh_methods, "重新讀取") { showMethods() }
    }

    private fun showMethods() {
        val connected = DeviceAccessibilityService.instance != null
        requireViewById<TextView>(R.id.garnono_method_summary).text = (if (connected) "無障礙服務已連線" else "無障礙服務未連線，請先在無障礙設定中開啟 LinkingAI") +
            "\n上次錯誤：" + (DeviceMethods.diagnostics.lastError()?.let { "${it.optString("method")} ${it.optString("code")}：${it.optString("message")}" } ?: "無")
        DeviceMethods.catalog.keys.forEach { name ->
            requireViewById<TextView>(id("garnono_method_$name")).text = "$name：${if (connected || name == "device_status") "可執行" else "需要無障礙服務"}"
        }
    }

    private fun settingsSection() = section {
        button(R.id.garnono_stability_refresh, "重新讀取") { readStability() }
        button(R.id.garnono_stability_expand, "顯示說明") { view ->
            val shown = guides.firstOrNull()?.visibility != View.VISIBLE
            guides.forEach { it.visibility = if (shown) View.VISIBLE else View.GONE }
            (view as Button).text = if (shown) "隱藏說明" else "顯示說明"
        }
        line(R.id.garnono_stability_checked)
        for (setting in StabilitySetting.entries) {
            val name = setting.name.lowercase()
            line(View.NO_ID, setting.title)
            guides += line(View.NO_ID, setting.guide).apply { visibility = View.GONE }
            line(id("garnono_stability_${name}_status"))
            button(id("garnono_stability_${name}_open"), "開啟設定") {
                val result = stability.open(this@MainActivity, setting)
                if (!result.opened) errorLine.text = "無法開啟「${setting.title}」的設定頁，請依說明手動設定"
                else if (result.fallback) errorLine.text = "找不到「${setting.title}」的專用頁面，已改開一般設定頁"
            }
            if (setting.manual) addView(CheckBox(this@MainActivity).apply {
                id = id("garnono_stability_${name}_confirm")
                text = "我已確認"
                isEnabled = stability.isMiui
                setOnClickListener {
                    try {
                        stability.setConfirmed(setting, isChecked)
                        errorLine.text = ""
                    } catch (failure: Exception) {
                        isChecked = !isChecked
                        showError(failure)
                    }
                    readStability()
                }
            })
        }
    }

    private fun readStability() {
        stability.readAll().forEach { (setting, status) ->
            val name = setting.name.lowercase()
            requireViewById<TextView>(id("garnono_stability_${name}_status")).text = status.text
            if (setting.manual) requireViewById<CheckBox>(id("garnono_stability_${name}_confirm")).isChecked = stability.confirmedAt(setting) != null
        }
        requireViewById<TextView>(R.id.garnono_stability_checked).text = "上次讀取：" + DateFormat.getTimeInstance().format(Date())
    }

    companion object {
        /** Made once per app process, so the gateway can tell a restarted agent. */
        private val bootId = UUID.randomUUID().toString()
        private var connector: FleetConnector? = null
        /** What an onState error code that stops the connection for good means. */
        private val meanings = mapOf(
            "CONNECTION_REPLACED" to "另一個 Agent 以此裝置身分連上 Gateway，這裡的連線已停止",
            "DEVICE_REVOKED" to "Gateway 已撤銷此裝置的授權，請忘記此裝置後重新登入",
            "DEVICE_AUTH" to "Gateway 拒絕此裝置的憑證，請檢查帳號或忘記此裝置後重新登入",
        )
    }

    private fun shown(id: Int, shown: Boolean) {
        requireViewById<View>(id).visibility = if (shown) View.VISIBLE else View.GONE
    }

    private fun id(name: String) = R.id::class.java.getField(name).getInt(null)

    private fun showError(failure: Throwable) {
        errorLine.text = failure.message ?: failure.javaClass.simpleName
    }

    /** Runs work off the main thread and hands its result, or its failure, back on it. */
    private fun <T> inBackground(work: () -> T, done: (T) -> Unit) {
        worker.execute {
            val result = runCatching(work)
            runOnUiThread { result.fold(done, ::showError) }
        }
    }

    private fun section(build: LinearLayout.() -> Unit) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        build()
        page.addView(this)
    }

    private fun LinearLayout.line(id: Int, value: String = "") = TextView(this@MainActivity).apply {
        this.id = id
        text = value
        this@line.addView(this)
    }

    private fun line(id: Int, value: String = "") = page.line(id, value)

    private fun LinearLayout.button(id: Int, label: String, action: (View) -> Unit) = Button(this@MainActivity).apply {
        this.id = id
        text = label
        setOnClickListener { view ->
            errorLine.text = ""
            try {
                action(view)
            } catch (failure: Exception) {
                showError(failure)
            }
        }
        this@button.addView(this)
    }

    private fun LinearLayout.field(id: Int, hint: String, value: String, changed: (String) -> Unit) = EditText(this@MainActivity).apply {
        this.id = id
        this.hint = hint
        setText(value)
        addTextChangedListener(ChangedTextWatcher(changed))
        this@field.addView(this)
    }
}
