/*
 * Parses m3u8 text into master variants or media segments, with every URI resolved against the
 * playlist URL. The text counts as a master playlist if any line is an #EXT-X-STREAM-INF tag. That
 * tag stores a pending bandwidth, which is paired with the next URI line. bestVariant then picks
 * the variant with the highest bandwidth.
 */
package app.zenrinia

/** Minimal HLS / m3u8 parsing. Pure (no Android deps). */
object HlsPlaylist {

    data class Parsed(
        val master: Boolean,
        val variants: List<Pair<Int, String>>,   // bandwidth to child playlist URI
        val segments: List<String>,              // media segment URIs
        val ended: Boolean                       // playlist has #EXT-X-ENDLIST (VOD)
    )

    fun parse(text: String, baseUrl: String): Parsed {
        /**
         * Blank lines are dropped, so the URI after a tag is the next element.
         */
        val lines = text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        val master = lines.any { it.startsWith("#EXT-X-STREAM-INF", ignoreCase = true) }
        val variants = mutableListOf<Pair<Int, String>>()
        val segments = mutableListOf<String>()
        var pendingBw: Int? = null
        for (line in lines) {
            when {
                line.startsWith("#EXT-X-STREAM-INF", ignoreCase = true) -> {
                    // A missing or unparsable bandwidth becomes 0 rather than null, so the next
                    // URI is still recorded as a variant.
                    pendingBw = "BANDWIDTH=(\\d+)".toRegex().find(line)
                        ?.groupValues?.get(1)?.toIntOrNull() ?: 0
                }
                line.startsWith("#") -> Unit
                else -> {
                    val uri = resolve(baseUrl, line)
                    // In a master playlist, a URI with no pending tag is ignored.
                    if (pendingBw != null) { variants.add(pendingBw to uri); pendingBw = null }
                    else if (!master) segments.add(uri)
                }
            }
        }
        val ended = text.contains("#EXT-X-ENDLIST", ignoreCase = true)
        return Parsed(master, variants, segments, ended)
    }

    /**
     * Returns null when there are no variants. On equal bandwidths, the first one listed wins.
     */
    fun bestVariant(parsed: Parsed): String? = parsed.variants.maxByOrNull { it.first }?.second

    /** Resolve a possibly-relative URI against the playlist URL. */
    fun resolve(base: String, ref: String): String {
        if (ref.startsWith("http://") || ref.startsWith("https://")) return ref
        return try { java.net.URL(java.net.URL(base), ref).toString() } catch (_: Exception) { ref }
    }
}
