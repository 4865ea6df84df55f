package app.zenrinia

// No-op callback used by TvHome.showHiddenChannels.
internal object HiddenChannelsNoop : () -> Unit {
    /**
     * Has no effect; invoking it changes no state.
     */
    override fun invoke() = Unit
}
