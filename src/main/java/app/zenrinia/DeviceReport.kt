/*
 * Holds an app version, device model and Android version as plain strings.
 */
package app.zenrinia

data class DeviceReport(
    val appVersion: String,
    val deviceModel: String,
    val androidVersion: String,
)
