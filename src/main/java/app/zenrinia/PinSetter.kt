/*
 * Stores the given PIN in prefs and confirms it with a toast.
 */
package app.zenrinia

internal class PinSetter(private val activity: SettingsActivity) : (String) -> Unit {
    override fun invoke(pin: String) {
        activity.prefs.setPin(pin)
        activity.toast(R.string.pin_set)
    }
}
