/*
 * Clears the PIN, turns off the settings lock and the session unlock flag, then toasts.
 */
package app.zenrinia

internal class ClearPinAction(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        activity.prefs.clearPin()
        activity.prefs.settingsLocked = false
        Session.settingsUnlocked = false
        activity.toast(R.string.pin_cleared)
    }
}
