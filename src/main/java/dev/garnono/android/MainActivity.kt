package dev.garnono.android

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import dev.garnono.android.ui.ChangedTextWatcher
import dev.garnono.android.ui.OptionalStabilitySettings
import dev.garnono.android.ui.StabilitySetting
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.Executors

class MainActivity : Activity() {
    private val worker = Executors.newCachedThreadPool()
    private lateinit var stability: OptionalStabilitySettings
    private lateinit var page: LinearLayout
    private lateinit var errorLine: TextView
    private lateinit var header: TextView
    private val guides = mutableListOf<View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        stability = OptionalStabilitySettings(this)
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

    override fun onResume() {
        super.onResume()
        readStability()
    }

    override fun onDestroy() {
        worker.shutdown()
        super.onDestroy()
    }

    private fun deviceSection() = section()

    private fun methodsSection() = section()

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
                errorLine.text = when {
                    !result.opened -> "無法開啟「${setting.title}」的設定頁，請依說明手動設定"
                    result.fallback -> "找不到「${setting.title}」的專用頁面，已改開一般設定頁"
                    else -> ""
                }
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

    private fun section(build: LinearLayout.() -> Unit = {}) = LinearLayout(this).apply {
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
        setOnClickListener(action)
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
