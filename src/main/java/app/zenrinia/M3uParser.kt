package app.zenrinia

import java.io.File
import java.io.Reader
import java.io.StringReader

/**
 * M3U/M3U8 parser. Handles:
 *  - EPG links on the playlist header
 *  - `#EXTINF:<duration> attrs,Display Name` followed by the stream URL
 *  - duplicate channel ids (a counter is appended)
 *  - a group directive used when the entry has no group-title
 *  - catchup metadata from `catchup|catchup-days|timeshift|catchup-source`
 *
 * Never throws on blank lines, missing group-title, or unknown attributes.
 * Malformed entries (no following URL line) are dropped silently.
 */
object M3uParser {

    const val DEFAULT_GROUP = "Uncategorised"

    private val attrRegex = Regex("""([\w-]+)="([^"]*)"""")

    fun parse(text: String, onProgress: ((parsed: Int, groups: Int) -> Unit)? = null): M3uParseResult =
        StringReader(text).use { parse(it, onProgress) }

    /**
     * Stream a playlist [File] from disk instead of loading it as one String.
     */
    fun parse(file: File): M3uParseResult = TextFiles.reader(file).use { parse(it, null) }

    /**
     * Stream-parse from a [Reader], reading one line at a time.
     * [onProgress] fires as channels are committed so the UI can show live
     * import progress.
     */
    fun parse(reader: Reader, onProgress: ((parsed: Int, groups: Int) -> Unit)? = null): M3uParseResult {
        val channels = ArrayList<Channel>()
        val epgUrls = LinkedHashSet<String>()
        val usedIds = HashSet<String>()
        val groups = HashSet<String>()

        // Pending EXTINF state.
        var pendingName: String? = null
        var pendingAttrs: Map<String, String> = emptyMap()
        var pendingExtGrp: String? = null  // from #EXTGRP
        var pendingTvgId: String? = null
        var pendingGroup: String? = null
        var pendingCatchup: Catchup? = null
        var pendingChannelNumber: Int? = null
        var sawEntry = false

        for (raw in reader.buffered().lineSequence()) {
            val line = raw.trim().trimStart('\uFEFF')
            when {
                line.startsWith("#EXTM3U", true) -> {
                    val a = attributes(line)
                    epgUrls.addAll(UrlList.split(a["url-tvg"]))
                    epgUrls.addAll(UrlList.split(a["x-tvg-url"]))
                    epgUrls.addAll(UrlList.split(a["tvg-url"]))
                }
                line.startsWith("#EXTINF", true) -> {
                    val comma = firstCommaOutsideQuotes(line)
                    val head = if (comma >= 0) line.substring(0, comma) else line
                    pendingName = if (comma >= 0) line.substring(comma + 1).trim() else ""
                    val a = attributes(head)
                    pendingAttrs = a
                    pendingTvgId = a["tvg-id"]
                    pendingGroup = a["group-title"]?.trim()?.ifEmpty { null }
                    pendingChannelNumber = parseChannelNumber(a["tvg-chno"])
                    pendingCatchup = catchupFrom(a)
                    if (pendingName.isNullOrEmpty()) pendingName = a["tvg-name"] ?: ""
                }
                line.startsWith("#EXTGRP", true) -> {
                    pendingExtGrp = line.substringAfter(':').trim().ifEmpty { null }
                }
                line.isEmpty() -> { /* blank — ignore, don't reset pending state */ }
                line.startsWith("#") -> { /* unknown directive — ignore */ }
                else -> {
                    if (!sawEntry && line.startsWith("<")) {
                        throw IllegalStateException("The server did not return a playlist")
                    }
                    val name = pendingName
                    if (name != null) {
                        val finalName = name.ifEmpty { line }
                        val finalGroup = pendingGroup ?: pendingExtGrp ?: DEFAULT_GROUP
                        val streamUrl = line
                        val baseId = ("$finalName|$streamUrl").hashCode().toString(16)
                        var id = baseId
                        // Duplicate ids: append a counter so ids stay unique.
                        var counter = 2
                        while (!usedIds.add(id)) { id = "$baseId-${counter++}" }

                        channels.add(
                            Channel(
                                id = id,
                                name = finalName,
                                url = streamUrl,
                                tvgId = pendingTvgId?.takeIf { it.isNotBlank() },
                                group = finalGroup,
                                logo = pendingAttrs["tvg-logo"]?.takeIf { it.isNotBlank() },
                                number = pendingChannelNumber,
                                catchup = pendingCatchup,
                            )
                        )
                        groups.add(finalGroup)
                        if (onProgress != null && (channels.size == 1 || channels.size % 200 == 0)) {
                            onProgress(channels.size, groups.size)
                        }
                        sawEntry = true
                    }
                    pendingName = null; pendingAttrs = emptyMap()
                    pendingExtGrp = null; pendingTvgId = null
                    pendingGroup = null; pendingCatchup = null; pendingChannelNumber = null
                }
            }
        }

        if (onProgress != null && channels.isNotEmpty() && channels.size % 200 != 0) {
            onProgress(channels.size, groups.size)
        }
        return M3uParseResult(channels = channels, epgUrls = epgUrls.toList())
    }

    // Keys are lower-cased.
    private fun attributes(line: String): Map<String, String> =
        attrRegex.findAll(line).associate { it.groupValues[1].lowercase() to it.groupValues[2] }

    /**
     * Builds [Catchup] when [attrs] indicate timeshift/catchup. [catchup] may be
     * a numeric days value (`7`), `append`, `template`, etc.
     * `catchup="0"` / days `"0"` → no catchup.
     */
    internal fun catchupFrom(attrs: Map<String, String>): Catchup? {
        val mode = (attrs["catchup"] ?: "").trim()
        val src = attrs["catchup-source"]?.trim()?.ifEmpty { null }
        val days = attrs["catchup-days"]?.toIntOrNull()
            ?: attrs["timeshift"]?.toIntOrNull()
            ?: attrs[""]?.toIntOrNull()
        if (mode == "0" || days == 0) return null
        if (mode.isEmpty() && src == null && (days == null || days <= 0)) return null
        val numeric = mode.toIntOrNull()
        val m = when {
            numeric != null -> if (src != null) "template" else "append"
            mode.isNotEmpty() -> mode.lowercase()
            src != null -> "template"
            else -> "append"
        }
        val windowDays = when {
            days != null && days > 0 -> days
            numeric != null && numeric > 0 -> numeric
            else -> 7
        }
        return Catchup(m, windowDays, src)
    }

    /**
     * Parses a positive channel number; otherwise falls back to the leading
     * digit run (e.g. `2659a` → 2659).
     */
    internal fun parseChannelNumber(raw: String?): Int? {
        if (raw.isNullOrBlank()) return null
        val s = raw.trim()
        s.toIntOrNull()?.let { if (it > 0) return it }
        val head = s.takeWhile { it.isDigit() }
        return head.toIntOrNull()?.takeIf { it > 0 }
    }

    private fun firstCommaOutsideQuotes(s: String): Int {
        var inQuotes = false
        for (i in s.indices) {
            val c = s[i]
            if (c == '"') inQuotes = !inQuotes
            else if (c == ',' && !inQuotes) return i
        }
        return -1
    }
}
