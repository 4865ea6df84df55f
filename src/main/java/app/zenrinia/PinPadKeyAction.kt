package app.zenrinia

// PIN pad key press: digits append (up to 4), other keys delete the last digit, OK saves a 4-digit PIN.
internal class PinPadKeyAction(
    private val key: String,
    private val entered: StringBuilder,
    private val home: TvHome,
    private val title: String,
) : () -> Unit {
    override fun invoke() {
        // Checked first because "OK" is not a digit and would otherwise fall through to delete.
        if (key == "OK") {
            // OK with fewer than four digits does nothing: no save, no repaint.
            if (entered.length == 4) {
                home.prefs.setPin(entered.toString())
                Notices.show(home.activity, home.activity.getString(R.string.pin_set))
                home.showSection("parental")
            }
        } else if (key.length == 1 && key[0].isDigit()) {
            // A fifth digit is dropped but the pad still repaints.
            if (entered.length < 4) entered.append(key)
            home.showPinPad(title, entered)
        } else if (entered.isNotEmpty()) {
            entered.deleteCharAt(entered.lastIndex)
            home.showPinPad(title, entered)
        }
    }
}
