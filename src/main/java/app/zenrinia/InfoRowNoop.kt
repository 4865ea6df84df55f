package app.zenrinia

// No-op action for TvHome's rows that only show text (a note, an empty list, the PIN dots).
internal object InfoRowNoop : () -> Unit {
    /**
     * Empty body; invoking it changes no state.
     */
    override fun invoke() {}
}
