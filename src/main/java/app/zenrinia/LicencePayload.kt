/*
 * Builds the JSON request bodies for the four licence server calls. trial and status share
 * withReport, and activate and deactivate share withKey, so each pair produces identical JSON for
 * the same arguments.
 */
package app.zenrinia

import org.json.JSONObject

/**
 * The JSON bodies of the licence calls, in the server's snake_case. Trial and status carry
 * the device report; activate and deactivate carry the key.
 */
object LicencePayload {

    fun trial(deviceId: String, report: DeviceReport): String = withReport(deviceId, report)

    fun status(deviceId: String, report: DeviceReport): String = withReport(deviceId, report)

    fun activate(deviceId: String, licenceKey: String): String = withKey(deviceId, licenceKey)

    fun deactivate(deviceId: String, licenceKey: String): String = withKey(deviceId, licenceKey)

    /**
     * org.json's put removes the key when the value is null, so any null report field is left out
     * of the body.
     */
    private fun withReport(deviceId: String, report: DeviceReport): String = JSONObject()
        .put("device_id", deviceId)
        .put("app_version", report.appVersion)
        .put("device_model", report.deviceModel)
        .put("android_version", report.androidVersion)
        .toString()

    private fun withKey(deviceId: String, licenceKey: String): String = JSONObject()
        .put("device_id", deviceId)
        .put("licence_key", licenceKey)
        .toString()
}
