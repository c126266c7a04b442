/*
 * Declares storage for the gateway, device name, identity and account JSON; saveAccount accepts
 * null.
 */
package dev.garnono.android.fleet

import org.json.JSONObject

interface FleetPersistence {
    var gateway: String; var deviceName: String
    fun identity(): JSONObject?
    fun saveNewIdentity(value: JSONObject)
    fun account(): JSONObject?
    fun saveAccount(value: JSONObject?)
    fun forgetIdentity()
}
