/*
 * Validates JSON selectors, finds the visible snapshot nodes that match them exactly, and checks
 * that a target taken from an older snapshot is still the same in a fresh one. Callers validate a
 * selector, match it against each node's attributes and an optional ancestor, then use unique to
 * get exactly one node. The freshness checks compare the window, then the target by path, then
 * each ancestor in step and the label text around it. Any mismatch throws MethodFailure.
 */
package dev.garnono.android.core

import dev.garnono.android.transport.MethodFailure
import org.json.JSONObject

object UiSelection {
    /**
     * "ancestor" holds a nested selector and is allowed only at the top level.
     */
    private val fields = setOf("resourceId", "text", "description", "className", "ancestor")

    fun validate(selector: JSONObject, ancestor: Boolean = false) {
        if (selector.length() == 0) throw MethodFailure("INVALID_COMMAND", "A selector must specify at least one exact attribute")
        for (key in selector.keys()) {
            // When validating a nested selector (ancestor = true), another "ancestor" key is
            // rejected, so ancestors nest only one level deep.
            if (key !in fields || ancestor && key == "ancestor")
                throw MethodFailure("INVALID_COMMAND", "Unsupported selector field: $key")
            // The nested object goes through the same rules, including the empty check, so
            // {"ancestor": {}} fails.
            if (key == "ancestor") validate(selector.opt(key) as? JSONObject
                ?: throw MethodFailure("INVALID_COMMAND", "ancestor must be an object"), true)
            else if (selector.opt(key) !is String)
                throw MethodFailure("INVALID_COMMAND", "$key must be a string")
        }
    }

    /**
     * Returns true only if every attribute key present in the selector equals the node's value
     * exactly; absent keys are ignored. For example, {"text":"OK"} fails on a node whose text is
     * null.
     */
    private fun attributes(node: UiNode, selector: JSONObject): Boolean {
        // A password node never matches a selector attribute.
        return listOf(
            "resourceId" to node.resourceId, "text" to node.text,
            "description" to node.description, "className" to node.className,
        ).all { (key, value) -> !selector.has(key) || !node.password && selector.getString(key) == value }
    }

    fun matches(snapshot: UiSnapshot, selector: JSONObject): List<UiNode> {
        validate(selector)
        // Parent links hold refs, so this lookup map is built once per call.
        val byRef = snapshot.nodes.associateBy { it.ref }
        return snapshot.nodes.filter { node ->
            if (!node.visible || !attributes(node, selector)) return@filter false
            if (!selector.has("ancestor")) return@filter true
            // The walk starts at the parent, not the node itself; any ancestor at any depth that
            // matches the ancestor selector is enough.
            var parent = node.parent?.let(byRef::get); while (parent != null) {
                if (attributes(parent, selector.getJSONObject("ancestor"))) return@filter true
                parent = parent.parent?.let(byRef::get)
            }
            false
        }
    }

    /**
     * An empty list gives NODE_NOT_FOUND, and two or more matches give AMBIGUOUS_TARGET.
     */
    fun unique(nodes: List<UiNode>): UiNode = when {
        nodes.isEmpty() -> throw MethodFailure("NODE_NOT_FOUND", "No visible node matches the exact selector")
        nodes.size != 1 -> throw MethodFailure("AMBIGUOUS_TARGET", "Selector matched ${nodes.size} nodes; refine it with a resourceId or ancestor")
        else -> nodes.single()
    }

    /**
     * Only the package, window id and rotation are compared; the nodes are not examined.
     */
    fun verifyWindowFresh(old: UiSnapshot, fresh: UiSnapshot) {
        if (
            old.packageName != fresh.packageName ||
            old.windowId != fresh.windowId || old.rotation != fresh.rotation
        ) throw MethodFailure("STALE_SNAPSHOT", "App, window or rotation changed; take a new snapshot")
    }

    /** Any change in the node list, node by node, makes the old snapshot stale. */
    fun verifySnapshotFresh(old: UiSnapshot, fresh: UiSnapshot) {
        verifyWindowFresh(old, fresh)
        // Nodes are compared by position, so the same nodes in a new order still count as stale.
        if (old.nodes.size != fresh.nodes.size ||
            old.nodes.zip(fresh.nodes).any { !it.first.sameIdentity(it.second) }
        ) throw MethodFailure("STALE_SNAPSHOT", "Semantic tree or ancestor context changed; take a new snapshot")
    }

    /**
     * Collects the text-bearing, non-interactive nodes strictly under container by path prefix.
     * For container path [0,2], [0,2,1] qualifies but [0,2] itself does not.
     */
    private fun labelContext(snapshot: UiSnapshot, container: UiNode, excludedBranch: UiNode? = null):
        List<UiNode> {
        val byRef = snapshot.nodes.associateBy { it.ref }
        return snapshot.nodes.filter { candidate ->
            if (!candidate.visible || candidate.password || candidate.clickable || candidate.scrollable ||
                candidate.text == null && candidate.description == null ||
                candidate.path.size <= container.path.size ||
                candidate.path.take(container.path.size) != container.path) return@filter false
            // Drops the excluded branch node and everything under it, matched by path prefix.
            if (excludedBranch != null &&
                candidate.path.take(excludedBranch.path.size) == excludedBranch.path
            ) return@filter false
            // Direct labels and purely decorative descendants belong to the container; any
            // interactive/scrollable descendant owns its own identity and is not part of it.
            var parent = candidate.parent?.let(byRef::get)
            while (parent != null && parent.ref != container.ref) {
                if (parent.clickable || parent.scrollable) return@filter false
                parent = parent.parent?.let(byRef::get)
            }
            // If the walk reaches the root without meeting container, the candidate is rejected
            // even though its path prefix matched.
            parent?.ref == container.ref
        }
    }

    /**
     * The order of labels matters as well as their count.
     */
    private fun verifyLabels(old: List<UiNode>, fresh: List<UiNode>) {
        if (old.size != fresh.size || old.zip(fresh).any { !it.first.sameIdentity(it.second) })
            throw MethodFailure("STALE_SNAPSHOT", "Target label context changed; take a new snapshot")
    }

    /**
     * Returns the fresh copy of the target. The target is found by path, and singleOrNull also
     * fails when two nodes share that path.
     */
    fun verifyFresh(old: UiSnapshot, fresh: UiSnapshot, node: UiNode, requireActionable: Boolean = true): UiNode {
        verifyWindowFresh(old, fresh)
        val now = fresh.nodes.singleOrNull { it.path == node.path }
            ?: throw MethodFailure("STALE_NODE", "Node disappeared")
        if (!node.sameIdentity(now)) throw MethodFailure("STALE_NODE", "Node changed; take a new snapshot")
        val oldByRef = old.nodes.associateBy { it.ref }
        val freshByRef = fresh.nodes.associateBy { it.ref }
        // A scrollable target's own descendants are not checked as labels.
        if (!node.scrollable) verifyLabels(labelContext(old, node), labelContext(fresh, now))
        // Walk both ancestor chains in step; fail closed on any drift.
        var oldBranch: UiNode? = node
        var freshBranch: UiNode? = now
        var oldParent = node.parent
        var freshParent = now.parent
        // The loop runs while either chain has a parent. If one chain is shorter, its lookup
        // returns null and the call throws, so both chains must have the same depth.
        while (oldParent != null || freshParent != null) {
            val oldAncestor = oldParent?.let(oldByRef::get)
            val freshAncestor = freshParent?.let(freshByRef::get)
            if (oldAncestor == null || freshAncestor == null || !oldAncestor.sameIdentity(freshAncestor))
                throw MethodFailure("STALE_SNAPSHOT", "Target ancestor context changed; take a new snapshot")
            if (!oldAncestor.scrollable)
                // Passing oldBranch leaves out the branch holding the target, so this ancestor's
                // label context covers only its other branches.
                verifyLabels(labelContext(old, oldAncestor, oldBranch), labelContext(fresh, freshAncestor, freshBranch))
            // The ancestor just checked becomes the excluded branch one level up, so its subtree
            // is not counted again in the next ancestor's label context.
            oldBranch = oldAncestor
            freshBranch = freshAncestor
            oldParent = oldAncestor.parent
            freshParent = freshAncestor.parent
        }
        // This runs after the staleness checks; callers passing false still get the fresh node
        // back.
        if (requireActionable && (!now.enabled || !now.visible || !now.bounds.valid))
            throw MethodFailure("UNSUPPORTED_NODE", "Node is disabled, hidden, or has empty bounds")
        return now
    }
}
