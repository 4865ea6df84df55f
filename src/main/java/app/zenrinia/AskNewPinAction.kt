/*
 * No-argument callback that has the activity ask for a new PIN.
 */
package app.zenrinia

internal class AskNewPinAction(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        activity.askNewPin(PinSetterFromMenu(activity))
    }
}
