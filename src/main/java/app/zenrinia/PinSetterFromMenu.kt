/*
 * Same steps as PinSetter: saves the PIN to prefs and shows the set toast.
 */
package app.zenrinia

internal class PinSetterFromMenu(private val activity: SettingsActivity) : (String) -> Unit {
    override fun invoke(pin: String) {
        activity.prefs.setPin(pin)
        activity.toast(R.string.pin_set)
    }
}
