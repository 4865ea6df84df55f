package app.zenrinia

// No-op callback used by TvHome.showHiddenGroups.
internal object HiddenGroupsNoop : () -> Unit {
    /**
     * Has no effect; invoking it changes no state.
     */
    override fun invoke() = Unit
}
