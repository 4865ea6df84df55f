/*
 * Confirms a PIN entry, calling onReady only when the re-entered value equals first and otherwise
 * showing a mismatch toast.
 */
package app.zenrinia

import android.widget.Toast

internal class AskNewPinCallback(
    private val first: String,
    private val onReady: (String) -> Unit,
    private val activity: MainActivity,
) : (String?) -> Unit {
    override fun invoke(value: String?) {
        if (value == first) onReady(first)
        else Toast.makeText(activity, R.string.pin_mismatch, Toast.LENGTH_SHORT).show()
    }
}
