/*
 * Holds one captured window state (package, window, rotation and the node list) that UiSelection
 * compares against fresh captures, and serializes it to JSON.
 */
package dev.garnono.android.core

import org.json.JSONArray
import org.json.JSONObject

data class UiSnapshot(
    val id: String,
    val packageName: String,
    val windowId: Int,
    val rotation: Int,
    val generation: Long,
    val capturedAt: Long,
    val nodes: List<UiNode>,
    val truncated: Boolean = false,
) {
    /**
     * capturedAt is written under the key "capturedAtElapsedMs", and each node is serialized
     * through its own json().
     */
    fun json(): JSONObject = JSONObject()
        .put("snapshotId", id).put("packageName", packageName).put("windowId", windowId)
        .put("rotation", rotation).put("generation", generation)
        .put("capturedAtElapsedMs", capturedAt).put("truncated", truncated)
        .put("nodes", JSONArray(nodes.map { it.json() }))
}
