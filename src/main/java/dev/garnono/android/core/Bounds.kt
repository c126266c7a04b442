package dev.garnono.android.core

import org.json.JSONObject

/** Screen bounds of a node in pixels. */
data class Bounds(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val valid: Boolean get() = right > left && bottom > top

    fun json(): JSONObject = JSONObject().put("left", left).put("top", top).put("right", right).put("bottom", bottom)
}
