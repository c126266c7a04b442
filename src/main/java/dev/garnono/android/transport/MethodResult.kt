package dev.garnono.android.transport

import org.json.JSONObject

data class MethodResult(val data: JSONObject)
