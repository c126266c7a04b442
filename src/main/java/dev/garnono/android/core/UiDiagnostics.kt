package dev.garnono.android.core

import dev.garnono.android.transport.MethodFailure
import org.json.JSONObject

/**
 * Retries observe for up to 3000 ms, but only on window-mismatch failures. Any other failure
 * propagates at once.
 */
fun verifyAppLaunch(
  observe: () -> JSONObject,
  foreground: () -> JSONObject,
  elapsedRealtime: () -> Long,
  sleep: (Long) -> Unit,
): LaunchVerificationResult {
  val startedAt = elapsedRealtime()
  val deadline = startedAt + 3000
  var attempts = 0
  var lastError: JSONObject? = null
  while (elapsedRealtime() < deadline) {
    attempts += 1
    try {
      return LaunchVerificationResult(observe(), null)
    } catch (exception: MethodFailure) {
      if (exception.code !in setOf("WRONG_APP", "WRONG_WINDOW", "NO_ACTIVE_WINDOW")) throw exception
      lastError = JSONObject()
        .put("code", exception.code)
        .put("message", exception.message ?: "Method failed")
        .put("details", exception.details ?: JSONObject.NULL)
        .put("observedAtElapsedMs", elapsedRealtime())
      val remaining = deadline - elapsedRealtime()
      // Sleep is capped by the remaining time, e.g. 40 ms left sleeps 40, not 100.
      if (remaining > 0) sleep(minOf(100L, remaining))
    }
  }
  // On timeout, captures the foreground for diagnostics. verificationError is null only if no
  // attempt ran.
  val lastForeground = foreground()
  return LaunchVerificationResult(
    null,
    JSONObject()
      .put("foreground", lastForeground)
      .put("verificationError", lastError ?: JSONObject.NULL)
      .put("attempts", attempts)
      .put("elapsedMs", elapsedRealtime() - startedAt),
  )
}
