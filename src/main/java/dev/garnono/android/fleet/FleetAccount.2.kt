package dev.garnono.android.fleet

import java.net.URI

fun fleetOrigin(raw: String): String {
    val u = URI(raw.trim())
    require(u.scheme == "https" && !u.host.isNullOrEmpty() && u.userInfo == null &&
        u.query == null && u.fragment == null && u.path in listOf("", "/") &&
        (u.port == -1 || u.port in 1..65535)) { "Gateway 必須是沒有路徑、帳密或參數的 HTTPS 網址" }
    return "https://${u.host.lowercase()}${if (u.port == -1 || u.port == 443) "" else ":${u.port}"}"
}

fun validFleetId(value: String) = Regex("[A-Za-z0-9_-]{1,64}").matches(value)
