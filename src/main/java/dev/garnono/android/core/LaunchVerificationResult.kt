package dev.garnono.android.core

import org.json.JSONObject

/** observed is the window seen once the launch was verified; diagnostics explain a failed one. */
data class LaunchVerificationResult(val observed: JSONObject?, val diagnostics: JSONObject?)
