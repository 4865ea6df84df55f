package app.zenrinia

// Leaves the PIN pad and returns to the parental section.
internal class PinPadCloseAction(private val home: TvHome) : () -> Unit {
    /**
     * Saves nothing; only OK with four digits stores the PIN.
     */
    override fun invoke() { home.showSection("parental") }
}
