package app.zenrinia

/**
 * In-memory session: list-position handoffs between activities, parental-control unlocks for
 * this process's lifetime, and the guide restore key.
 */
object Session {
    /** The channel list the player navigates, and the start index within it. */
    var channels: List<Channel> = emptyList()
    /**
     * Start position within channels; SeriesActivity stores 0 when the tapped episode isn't found.
     */
    var index: Int = 0

    /** Direct-play handoff: a URL and label to play instead of the channel list. */
    var playUrl: String? = null
    /**
     * Both are set to null before list playback so a stale direct URL doesn't take over.
     */
    var playLabel: String? = null

    /** Guide channel to restore when returning to the guide. */
    var restoreGuideChannelId: String? = null

    /** Groups and channels unlocked for this process's lifetime. */
    val unlockedGroups: MutableSet<String> = HashSet()
    val unlockedChannels: MutableSet<String> = HashSet()

    /** Settings unlock — per-process only, same as the sets above. */
    var settingsUnlocked = false
}
