package app.zenrinia

/**
 * Process-scoped cache of the guide currently being viewed.
 */
object EpgSession {
    var playlistId: String? = null
    /**
     * The index is volatile so other threads see the newly assigned index.
     */
    @Volatile var index: EpgIndex = EpgIndex.EMPTY
    var urls: List<String> = emptyList()

    /** True while a guide fetch is in flight. */
    @Volatile var loading = false
}
