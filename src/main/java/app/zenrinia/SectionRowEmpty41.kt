package app.zenrinia

// No-op row action used by TvHome.showSection.
internal object SectionRowEmpty41 : () -> Unit {
    /**
     * Empty body; invoking it changes no state.
     */
    override fun invoke() {}
}
