/*
 * Turns off the settings lock and sets the session flag to unlocked, leaving the PIN untouched.
 */
package app.zenrinia

internal class LockOffAction(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        activity.prefs.settingsLocked = false
        Session.settingsUnlocked = true
        activity.toast(R.string.settings_locked_off)
    }
}
