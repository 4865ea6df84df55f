/*
 * Performs a case-insensitive substring search over live channels, films, series and
 * programme-guide entries, returning at most limit hits tagged with the kind constants above. The
 * sources are scanned in a fixed order, so earlier kinds fill the cap first.
 */
package app.zenrinia

object LibrarySearch {
    const val LIVE = "live"

    const val FILM = "film"

    const val SERIES = "series"

    const val PROGRAMME = "programme"

    fun search(
        live: List<Channel>,
        films: List<Channel>,
        series: List<SeriesShow>,
        programmes: List<Programme>,
        query: String,
        limit: Int = 60,
    ): List<SearchHit> {
        // A query that is empty or all whitespace returns no hits.
        val needle = query.trim()
        if (needle.isEmpty()) {
            return emptyList()
        }

        val found = ArrayList<SearchHit>()
        for (channel in live) {
            if (channel.name.contains(needle, ignoreCase = true)) {
                found.addIfRoom(limit, SearchHit(LIVE, channel.name, channel.group, channel.id))
            }
        }
        for (channel in films) {
            if (channel.name.contains(needle, ignoreCase = true)) {
                found.addIfRoom(limit, SearchHit(FILM, channel.name, channel.group, channel.id))
            }
        }
        for (show in series) {
            if (show.name.contains(needle, ignoreCase = true)) {
                found.addIfRoom(limit, SearchHit(SERIES, show.name, show.category, show.id))
            }
        }
        // Only this loop stops early at the cap; the earlier loops keep scanning, but addIfRoom
        // drops their extra matches.
        for (programme in programmes) {
            if (programme.title.contains(needle, ignoreCase = true)) {
                // Programme hits use channel and start time as the id; for example channel 42
                // starting at 1000 gives "42|1000".
                found.addIfRoom(
                    limit,
                    SearchHit(PROGRAMME, programme.title, programme.channelId, "${programme.channelId}|${programme.startMs}"),
                )
            }

            if (found.size >= limit) {
                break
            }
        }
        return found
    }

    private fun ArrayList<SearchHit>.addIfRoom(cap: Int, hit: SearchHit) {
        if (size < cap) {
            add(hit)
        }
    }
}
