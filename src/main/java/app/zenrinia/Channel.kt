package app.zenrinia

/**
 * A single playable item. [kind] distinguishes live channels, on-demand films
 * and series.
 */
data class Channel(
    val id: String,
    val name: String,
    val url: String,
    val logo: String?,
    val group: String,
    val tvgId: String?,
    val number: Int? = null,
    val catchup: Catchup? = null,
    val streamId: String? = null,
    val kind: String = KIND_LIVE,
    /** Optional VOD info. */
    val plot: String? = null,
    val year: String? = null,
    val rating: String? = null,
) {
    /**
     * Values for kind. The adapter treats any value other than KIND_LIVE as non-live and hides the
     * progress bar for it.
     */
    companion object {
        const val KIND_LIVE = "live"
        const val KIND_VOD = "vod"
        const val KIND_SERIES = "series"
    }
}
