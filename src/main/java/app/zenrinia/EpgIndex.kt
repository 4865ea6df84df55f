package app.zenrinia

/**
 * In-memory EPG index keyed by a normalized channel key, plus a name→key alias map so channels can
 * match by display name when they lack tvg-id.
 */
class EpgIndex(
    private val byId: Map<String, List<Programme>>,
    private val nameToId: Map<String, String>,
) {
    /**
     * Reflects programme data only; name aliases alone do not make it non-empty.
     */
    val isEmpty: Boolean get() = byId.isEmpty()

    /** Full timeline for a channel (sorted by start), or empty if there is no programme data. */
    fun timeline(channel: Channel): List<Programme> {
        // Each candidate key is tried as a channel id first, then as a display-name alias.
        val keys = buildList {
            addTimelineKey(channel.tvgId)
            addTimelineKey(channel.streamId)
            addTimelineKey(channel.name)
        }.distinct()
        for (key in keys) {
            // A direct id hit beats an alias, and earlier keys (tvgId, then streamId, then name)
            // win.
            byId[key]?.let { return it }
            nameToId[key]?.let { id -> byId[id]?.let { return it } }
        }
        return emptyList()
    }

    private fun MutableList<String>.addTimelineKey(raw: String?) {
        // Null or blank sources add no keys.
        val key = raw?.trim()?.lowercase().orEmpty()
        if (key.isEmpty()) return
        add(key)
        compactKey(key).takeIf(String::isNotEmpty)?.let { if (it != key) add(it) }

        // Also try the part after the last ':' (e.g. a "<number>:" prefixed key).
        val tail = key.substringAfterLast(':').trim()
        if (tail.isNotEmpty() && tail != key) {
            add(tail)
            compactKey(tail).takeIf(String::isNotEmpty)?.let(::add)
        }
    }

    /** The programme on air right now, or null. */
    fun current(channel: Channel, nowMs: Long): Programme? = programmeAt(timeline(channel), nowMs)

    /** The next programme after the current one (or upcoming if none airing), or null. */
    fun upcoming(channel: Channel, nowMs: Long): Programme? =
        upcomingOf(timeline(channel), nowMs)

    /**
     * Programmes whose title contains [query] (case-insensitive) and that overlap the
     * [fromMs]..[toMs] window, across all channels, up to [limit] results.
     */
    fun findByTitle(query: String, fromMs: Long, toMs: Long, limit: Int = 40): List<Programme> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        val out = ArrayList<Programme>()
        for (timeline in byId.values.distinct()) {
            for (p in timeline) {
                // Bounds are inclusive, so a programme stopping exactly at fromMs still matches.
                if (p.stopMs < fromMs || p.startMs > toMs) continue
                if (p.title.contains(q, ignoreCase = true)) {
                    out += p
                    // Results follow map iteration order, not start time, so the limit may cut off
                    // earlier shows.
                    if (out.size >= limit) return out
                }
            }
        }
        return out
    }

    companion object {
        val EMPTY = EpgIndex(emptyMap(), emptyMap())

        /** Build an index from parsed programmes and a channelKey→display names map for name matching. */
        fun build(programmes: List<Programme>, channelNames: Map<String, List<String>>): EpgIndex {
            // Ids are trimmed and lowercased so they match lookup keys; blank ids are dropped.
            val byId = programmes
                .groupBy { it.channelId.trim().lowercase() }
                .filterKeys { it.isNotEmpty() }
                .mapValues { (_, list) ->
                    // Drop exact duplicate slots and sort each timeline by start.
                    list.distinctBy { Triple(it.startMs, it.stopMs, it.title) }
                        .sortedBy { it.startMs }
                }
                .toMap(HashMap())

            // Also index each timeline under its compact id, unless that key is already taken.
            for ((id, timeline) in byId.toMap()) {
                // Iterating a snapshot lets putIfAbsent add keys without a
                // ConcurrentModificationException.
                val key = compactKey(id)
                // A real id is never replaced by another timeline's compact alias.
                if (key.isNotEmpty() && key != id) byId.putIfAbsent(key, timeline)
            }

            // putIfAbsent here means the first channel to claim a name keeps it.
            val nameToId = HashMap<String, String>() // displayName.lower OR compact-normalized → channelId
            for ((channelKey, names) in channelNames) {
                val id = channelKey.trim().lowercase()
                if (id.isEmpty()) continue
                nameToId.rememberName(id, id)
                nameToId.rememberName(compactKey(id), id)
                names.forEach { nameToId.rememberName(it, id) }
            }
            return EpgIndex(byId, nameToId)
        }

        private fun HashMap<String, String>.rememberName(raw: String, id: String) {
            val key = raw.trim().lowercase()
            if (key.isNotEmpty()) putIfAbsent(key, id)
            compactKey(key).takeIf(String::isNotEmpty)?.let { putIfAbsent(it, id) }

            val tail = key.substringAfterLast(':').trim()
            if (tail.isNotEmpty() && tail != key) {
                putIfAbsent(tail, id)
                compactKey(tail).takeIf(String::isNotEmpty)?.let { putIfAbsent(it, id) }
            }
        }

        /**
         * Drops every character outside a-z and 0-9, e.g. "BBC-One.uk" becomes "bbconeuk".
         */
        internal fun compactKey(raw: String): String =
            raw.lowercase().replace(Regex("[^a-z0-9]+"), "")

        /**
         * The programme airing at [timeMs], or null — binary search for sorted timelines.
         * When several entries cover [timeMs], the last one found to the right wins.
         */
        fun programmeAt(list: List<Programme>, timeMs: Long): Programme? {
            var lo = 0; var hi = list.lastIndex
            var found: Programme? = null
            while (lo <= hi) {
                // Unsigned shift gives the right midpoint even if lo + hi overflows Int.
                val mid = (lo + hi) ushr 1
                val p = list[mid]
                when {
                    // Keeps moving right past every start at or before timeMs; correct only if
                    // sorted by start.
                    p.startMs <= timeMs -> {
                        if (timeMs < p.stopMs) found = p
                        lo = mid + 1
                    }
                    else -> hi = mid - 1
                }
            }
            return found
        }

        /** Next programme after [programmeAt]`(list, timeMs)`, or the first that starts after [timeMs]. */
        fun upcomingOf(list: List<Programme>, timeMs: Long): Programme? {
            // First entry starting at or after the current one's stop, skipping overlaps.
            programmeAt(list, timeMs)?.let { cur ->
                return list.firstOrNull { it.startMs >= cur.stopMs }
            }
            return list.firstOrNull { it.startMs >= timeMs }
        }
    }
}
