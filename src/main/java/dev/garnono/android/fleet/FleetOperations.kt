/*
 * Runs each command at most once per request id and replays its outcome to later callers. execute
 * hashes a canonical form of the command and, under the object lock, either registers a new entry
 * or reuses the existing one. Only the registering caller runs the operation, and every caller for
 * that id waits on the same future. lookup, prune and hasRunning read the same map under that
 * lock.
 */
package dev.garnono.android.fleet

import java.security.MessageDigest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import org.json.JSONArray
import org.json.JSONObject

/**
 * clock gives monotonic milliseconds; ttl is how long a finished result stays replayable, five
 * minutes by default.
 */
internal class FleetOperations(private val clock: () -> Long = { System.nanoTime() / 1_000_000 }, private val ttl: Long = 5 * 60_000) {
    private data class Entry(val digest: String, var result: CompletableFuture<JSONObject>?, var completedAt: Long? = null)
    private val entries = mutableMapOf<String, Entry>()

    // Drops only results finished at least ttl ago; the entry and its digest stay, so a later call
    // with that id gets RESULT_EXPIRED_NO_REPLAY and still counts toward the 100_000 cap.
    @Synchronized fun prune() { entries.values.forEach { e -> e.completedAt?.let { if (clock() - it >= ttl) e.result = null } } }
    fun execute(id: String, command: JSONObject, operation: () -> JSONObject): JSONObject {
        val digest = MessageDigest.getInstance("SHA-256").digest(canonical(command).toByteArray()).joinToString("") { "%02x".format(it) }
        var owner = false
        val entry = synchronized(this) {
            prune(); val prior = entries[id]
            if (prior != null) { if (prior.digest != digest) throw FleetFailure("REQUEST_ID_CONFLICT"); prior to (prior.result ?: throw FleetFailure("RESULT_EXPIRED_NO_REPLAY")) }
            else { if (entries.size >= 100_000) throw FleetFailure("AGENT_REQUEST_CAPACITY"); owner = true; val e = Entry(digest, CompletableFuture()); entries[id] = e; e to e.result!! }
        }
        if (owner) {
            try { entry.second.complete(operation()) } catch (failure: Exception) { entry.second.completeExceptionally(failure) }
            finally { synchronized(this) { entry.first.completedAt = clock() } }
        }
        // Unwraps the failure so callers see the operation's own exception, such as a FleetFailure
        // code, rather than ExecutionException.
        return try { entry.second.get() } catch (failure: ExecutionException) { throw failure.cause ?: failure }
    }
    // An unknown or expired id and an operation that threw both report unknown with replaySafe
    // false.
    @Synchronized fun lookup(id: String): JSONObject { prune(); val result = entries[id]?.result ?: return JSONObject().put("status", "unknown").put("reason", "RESULT_EXPIRED_OR_AGENT_RESTARTED").put("replaySafe", false); if (!result.isDone) return JSONObject().put("status", "running"); return try { JSONObject().put("status", "completed").put("result", result.get()) } catch (_: Exception) { JSONObject().put("status", "unknown").put("reason", "EXECUTION_OUTCOME_UNKNOWN").put("replaySafe", false) } }
    @Synchronized fun hasRunning() = entries.values.any { it.result?.isDone == false }

    companion object {
        /**
         * Sorts object keys so key order doesn't change the digest: {"b":1,"a":2} and
         * {"a":2,"b":1} both give {"a":2,"b":1}.
         */
        private fun canonical(value: Any?): String = when (value) {
            is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") { "${JSONObject.quote(it)}:${canonical(value.get(it))}" }
            is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
            is String -> JSONObject.quote(value); else -> value.toString()
        }
    }
}
