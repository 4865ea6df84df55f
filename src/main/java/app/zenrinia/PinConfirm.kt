/*
 * Calls onReady with the first PIN only when the re-entered one matches; null or different input
 * gives a mismatch toast.
 */
package app.zenrinia

internal class PinConfirm(
    private val first: String,
    private val onReady: (String) -> Unit,
    private val activity: SettingsActivity,
) : (String?) -> Unit {
    override fun invoke(s: String?) {
        if (s == first) onReady(first) else activity.toast(R.string.pin_mismatch)
    }
}
