/*
 * Holds one UI element's location, text, bounds and state flags as an immutable value, turns it
 * into a JSON object, and compares two snapshots by content. In the JSON, each absent string
 * becomes an explicit JSON null rather than a missing key, and the index path is not written at
 * all.
 */
package dev.garnono.android.core

import org.json.JSONObject

/**
 * Data class equality also compares ref and parent. So two nodes that differ only in ref are
 * unequal under ==, yet sameIdentity returns true for them.
 */
data class UiNode(val ref: String, val path: List<Int>, val parent: String?, val resourceId: String?, val text: String?, val description: String?, val className: String?, val bounds: Bounds, val enabled: Boolean, val visible: Boolean, val clickable: Boolean, val editable: Boolean, val scrollable: Boolean, val password: Boolean) {
    // Text and description are left out of the JSON for password fields.
    fun json(): JSONObject = JSONObject().put("ref", ref).put("parentRef", parent ?: JSONObject.NULL).put("resourceId", resourceId ?: JSONObject.NULL)
        .put("text", if (password) JSONObject.NULL else text ?: JSONObject.NULL)
        .put("description", if (password) JSONObject.NULL else description ?: JSONObject.NULL)
        .put("className", className ?: JSONObject.NULL).put("bounds", bounds.json()).put("enabled", enabled).put("visible", visible)
        .put("clickable", clickable).put("editable", editable).put("scrollable", scrollable).put("password", password)
    // Compares everything except ref and parent.
    fun sameIdentity(other: UiNode) = path == other.path && resourceId == other.resourceId && text == other.text &&
        description == other.description && className == other.className && bounds == other.bounds && password == other.password && enabled == other.enabled && visible == other.visible && clickable == other.clickable && editable == other.editable && scrollable == other.scrollable
}
