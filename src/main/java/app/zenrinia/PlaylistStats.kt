package app.zenrinia

/**
 * Remembers how big each playlist was the last time it loaded.
 */
object PlaylistStats {

    /** Notes one load's catalogue numbers against the playlist's prefs entry. */
    fun remember(prefs: Prefs, id: String, catalog: PlaylistRepository.Catalog) {
        // Every live channel, film and series counts toward the total.
        val channels = catalog.live.size + catalog.films.size + catalog.series.size
        // A group name shared by live, films and series counts once after trimming; blank names
        // are not counted.
        val groups = (catalog.live.map { it.group } + catalog.films.map { it.group } +
            catalog.series.map { it.category }).map { it.trim() }.filter { it.isNotEmpty() }
            .distinct().size
        prefs.notePlaylistStats(id, channels, groups, System.currentTimeMillis())
    }
}
