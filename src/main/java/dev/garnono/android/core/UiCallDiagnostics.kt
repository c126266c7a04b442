package dev.garnono.android.core

import dev.garnono.android.transport.MethodFailure
import dev.garnono.android.transport.MethodResult
import org.json.JSONObject

class UiCallDiagnostics(private val elapsedRealtime: () -> Long) {
  /**
   * Stored as a string; each lastError call parses a fresh object, so callers cannot mutate the
   * stored one.
   */
  @Volatile private var error: String? = null

  fun lastError(): JSONObject? = error?.let(::JSONObject)

  fun observe(method: String, call: () -> MethodResult): MethodResult {
    // Treats dotted and underscored names alike, e.g. "ui.tap" becomes "ui_tap".
    val normalized = method.replace('.', '_')
    // Other methods pass through and never touch the recorded error.
    if (normalized != "app_launch" && !normalized.startsWith("ui_")) return call()
    return try {
      val result = call()
      // An app_launch that returns but is unverified still counts as a failure. Defaults fill a
      // missing code or message.
      if (normalized == "app_launch" && !result.data.optBoolean("verified")) {
        val verificationError = result.data.optJSONObject("diagnostics")
          ?.optJSONObject("verificationError")
        record(
          normalized,
          verificationError?.optString("code", "LAUNCH_NOT_VERIFIED") ?: "LAUNCH_NOT_VERIFIED",
          verificationError?.optString("message", "Foreground package could not be verified")
            ?: "Foreground package could not be verified",
          result.data.optJSONObject("diagnostics"),
        )
      } else {
        // A successful call clears the previous error.
        error = null
      }
      result
    } catch (exception: MethodFailure) {
      record(normalized, exception.code, exception.message ?: "Method failed", exception.details)
      // Rethrown so recording never changes the call's outcome.
      throw exception
    } catch (exception: Exception) {
      record(normalized, "METHOD_EXECUTION_FAILED", "Method execution failed.", null)
      throw exception
    }
  }

  private fun record(method: String, code: String?, message: String?, details: JSONObject?) {
    error = JSONObject()
      .put("method", method)
      .put("code", code)
      .put("message", message)
      .put("details", details ?: JSONObject.NULL)
      .put("observedAtElapsedMs", elapsedRealtime())
      .toString()
  }
}
