package dev.garnono.android.fleet

import android.content.Context
import android.os.Build
import org.json.JSONObject

/** FleetPersistence on the app's private SharedPreferences. */
class FleetPreferences(context: Context) : FleetPersistence {
    private val preferences = context.getSharedPreferences("fleet", Context.MODE_PRIVATE)

    override var gateway: String
        get() = preferences.getString("gateway", "")!!
        set(value) = preferences.edit().putString("gateway", value).apply()

    /** The device model until the user types a name. */
    override var deviceName: String
        get() = preferences.getString("device_name", null) ?: Build.MODEL
        set(value) = preferences.edit().putString("device_name", value).apply()

    override fun identity(): JSONObject? = preferences.getString("identity", null)?.let(::JSONObject)

    override fun saveNewIdentity(value: JSONObject) = preferences.edit().putString("identity", value.toString()).apply()

    override fun account(): JSONObject? = preferences.getString("account", null)?.let(::JSONObject)

    override fun saveAccount(value: JSONObject?) = preferences.edit().putString("account", value?.toString()).apply()

    override fun forgetIdentity() = preferences.edit().remove("identity").apply()
}
