/*
 * Authenticates against Xtream-Codes-style backends and turns their catalogue JSON into Channel,
 * SeriesShow and Episode lists. authenticate and fetch download text through HttpFetch with the
 * client's user agent. Each String overload of a parse function wraps its inputs in StringReaders
 * and hands them to the Reader overload. The Reader overload builds a category-id to name map
 * first, then receives each stream or series object from JsonStream.eachObject. Episodes are
 * instead read from one in-memory JSONObject, and the flexString/flexInt helpers at the bottom
 * accept values sent either as strings or as numbers.
 */
package app.zenrinia

import java.io.Reader
import java.io.StringReader
import org.json.JSONArray
import org.json.JSONObject

/** Online Xtream-Codes-style backends: authentication plus live / film / series catalogue parsing. */
class XtreamClient(private val userAgent: String) {

    /** Authenticate; throws [IllegalStateException] (with a user-readable message) on failure. */
    fun authenticate(server: String, username: String, password: String) {
        val body = strip(HttpFetch.getText(XtreamUrls.api(server, username, password), userAgent))
        // Any parse error is replaced by one generic message, so the caller never sees the JSON
        // library's own exception text.
        val root = try { JSONObject(body) } catch (_: Exception) {
            throw IllegalStateException("Unexpected Xtream response")
        }
        // Without a user_info object the reply is treated as not coming from an Xtream API at all.
        val userInfo = root.optJSONObject("user_info") ?: throw IllegalStateException("Unexpected Xtream response")
        val auth = userInfo.flexString("auth")
        // flexString makes a numeric 0 and the string "0" compare equal here; the server's message
        // is preferred, falling back to "Login failed" when it is blank.
        if (auth == "0") throw IllegalStateException(userInfo.flexString("message").ifBlank { "Login failed" })
        val status = userInfo.flexString("status")
        // Status names are compared case-insensitively, so "expired" and "EXPIRED" are both
        // rejected.
        if (status.equals("Expired", true) || status.equals("Disabled", true) || status.equals("Banned", true)) {
            throw IllegalStateException("Xtream account is $status")
        }
        // When auth is not "1", the reply still passes if it carries a username or a status; only
        // when all three are missing does login fail, otherwise the method returns normally.
        if (auth != "1" && userInfo.flexString("username").isBlank() && status.isBlank()) {
            throw IllegalStateException("Login failed")
        }
    }

    /** Fetch one JSON document as a trimmed string. */
    fun fetch(url: String): String = strip(HttpFetch.getText(url, userAgent))

    /**
     * Both readers are closed by use once the Reader overload returns or throws.
     */
    fun parseLive(categoriesJson: String, streamsJson: String,
                  server: String, username: String, password: String, extension: String): List<Channel> =
        StringReader(categoriesJson).use { categories ->
            StringReader(streamsJson).use { streams ->
                parseLive(categories, streams, server, username, password, extension)
            }
        }

    /** Parse live streams (already-fetched JSON). Repeated stream ids get a "-2", "-3", ... suffix. */
    fun parseLive(categoriesJson: Reader, streamsJson: Reader,
                  server: String, username: String, password: String, extension: String): List<Channel> {
        val categories = categoryMap(categoriesJson)
        val out = mutableListOf<Channel>()
        val seen = HashSet<String>()
        // Unlike parseFilms, an exception from the stream propagates to the caller;
        // return@eachObject only skips the current object.
        JsonStream.eachObject(streamsJson) { o ->
            val sid = o.text("stream_id")
            if (sid.isBlank()) return@eachObject
            var unique = sid
            var n = 2
            // Repeated ids are made unique: three objects with id "5" become "5", "5-2" and "5-3",
            // and if a real "5-2" was already seen the loop moves on to "5-3". The playback URL
            // and streamId keep the original sid.
            while (!seen.add(unique)) { unique = "$sid-${n++}" }
            // direct_source is used only when it has an http or https scheme; otherwise the URL is
            // built from the server and credentials.
            val explicit = o.text("direct_source").let { if (it.startsWith("http://") || it.startsWith("https://")) it else null }
            val hasArchive = o.int("tv_archive") == 1
            // A missing or non-positive archive duration defaults to 7 days.
            val archiveDays = o.int("tv_archive_duration")?.takeIf { it > 0 } ?: 7
            val number = o.int("num")?.takeIf { it > 0 }
            // Category ids absent from the map, including when the category stream failed, fall
            // back to "Uncategorised".
            out += Channel(
                id = unique,
                name = o.text("name").ifBlank { "Channel" },
                url = explicit ?: XtreamUrls.live(server, username, password, sid, extension),
                logo = o.text("stream_icon").ifBlank { null },
                group = categories[o.text("category_id")] ?: "Uncategorised",
                tvgId = o.text("epg_channel_id").ifBlank { null },
                number = number,
                catchup = if (hasArchive) XtreamUrls.catchup(server, username, password, sid, archiveDays) else null,
                streamId = sid,
                kind = "live"
            )
        }
        return out
    }

    fun parseFilms(categoriesJson: String, streamsJson: String,
                   server: String, username: String, password: String): List<Channel> =
        StringReader(categoriesJson).use { categories ->
            StringReader(streamsJson).use { streams ->
                parseFilms(categories, streams, server, username, password)
            }
        }

    /** Parse VOD film streams (already-fetched JSON). */
    fun parseFilms(categoriesJson: Reader, streamsJson: Reader,
                   server: String, username: String, password: String): List<Channel> {
        val categories = categoryMap(categoriesJson)
        val out = mutableListOf<Channel>()
        val seen = HashSet<String>()
        // Errors partway through the stream are caught, so films read before the failure are still
        // returned.
        try {
            JsonStream.eachObject(streamsJson) { o ->
                val sid = o.text("stream_id")
                if (sid.isBlank()) return@eachObject
                var unique = sid
                var n = 2
                while (!seen.add(unique)) { unique = "$sid-${n++}" }
                val extension = o.text("container_extension").ifBlank { "" }
                val explicit = o.text("direct_source").let { if (it.startsWith("http://") || it.startsWith("https://")) it else null }
                // year comes from "year", else the first four characters of releaseDate, e.g.
                // "2019-04-01" gives "2019", else null.
                out += Channel(
                    id = unique,
                    name = o.text("name").ifBlank { "Film" },
                    url = explicit ?: XtreamUrls.movie(server, username, password, sid, extension),
                    logo = o.text("stream_icon").ifBlank { null },
                    group = categories[o.text("category_id")] ?: "Uncategorised",
                    tvgId = null,
                    catchup = null,
                    streamId = sid,
                    kind = "vod",
                    plot = o.text("plot").ifBlank { null },
                    year = o.text("year").ifBlank { o.text("releaseDate").take(4) }.ifBlank { null },
                    rating = o.text("rating").ifBlank { null }
                )
            }
        } catch (_: Exception) {
            // Keep whatever was parsed before the stream failed.
            if (out.isEmpty()) return emptyList()     // nothing usable was read
        }
        return out
    }

    fun parseSeries(categoriesJson: String, seriesJson: String): List<SeriesShow> =
        StringReader(categoriesJson).use { categories ->
            StringReader(seriesJson).use { series ->
                parseSeries(categories, series)
            }
        }

    /** Parse the Xtream series listing (streamed). */
    fun parseSeries(categoriesJson: Reader, seriesJson: Reader): List<SeriesShow> {
        val categories = categoryMap(categoriesJson)
        val out = mutableListOf<SeriesShow>()
        val seen = HashSet<String>()
        JsonStream.eachObject(seriesJson) { o ->
            val id = o.text("series_id")
            // Duplicate series ids are dropped, keeping the first, rather than suffixed as live
            // and film ids are.
            if (id.isBlank() || !seen.add(id)) return@eachObject
            out += SeriesShow(
                id = id,
                name = o.text("name").ifBlank { "Series" },
                cover = o.text("cover").ifBlank { null },
                category = categories[o.text("category_id")] ?: "Uncategorised",
                plot = o.text("plot").ifBlank { null }
            )
        }
        return out
    }

    /** Fetch + parse one show's episodes (`get_series_info`). */
    fun fetchEpisodes(server: String, username: String, password: String, seriesId: String): List<Episode> =
        parseEpisodes(fetch(XtreamUrls.api(server, username, password,
            linkedMapOf("action" to "get_series_info", "series_id" to seriesId))))

    fun parseEpisodes(text: String): List<Episode> {
        // A body that is not a JSON object becomes an IllegalStateException, matching
        // authenticate's error style.
        val root = try { JSONObject(strip(text)) } catch (_: Exception) {
            throw IllegalStateException("Unexpected series response")
        }
        val out = mutableListOf<Episode>()
        // episodes may be an object keyed by season or a flat array; any other type, or no key,
        // yields an empty list.
        when (val episodesValue = root.opt("episodes")) {
            is JSONObject -> for (seasonKey in episodesValue.keys()) {
                // A non-numeric season key is read as season 1.
                val seasonNumber = seasonKey.toIntOrNull() ?: 1
                episodesValue.optJSONArray(seasonKey)?.let { readEpisodes(it, seasonNumber, out) }
            }
            is JSONArray -> readEpisodes(episodesValue, 1, out)
        }
        // Sorting by season, then number, then title puts season 2 episode 1 after season 1
        // episode 10, whatever order the keys arrived in.
        return out.sortedWith(compareBy({ it.season }, { it.number }, { it.title }))
    }

    private fun readEpisodes(array: JSONArray, seasonNumberFallback: Int, out: MutableList<Episode>) {
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            val episodeId = o.flexString("id")
            if (episodeId.isBlank()) continue
            // A missing or unparsable episode_num gives 0, which yields the plain title "Episode".
            val number = o.flexInt("episode_num")
            val info = o.optJSONObject("info")
            // The episode's own season field wins when positive; otherwise the season from the
            // enclosing key is used.
            val season = o.flexInt("season").takeIf { it > 0 } ?: seasonNumberFallback
            out += Episode(
                id = episodeId,
                season = season,
                number = number,
                title = o.flexString("title").ifBlank { if (number > 0) "Episode $number" else "Episode" },
                ext = o.flexString("container_extension").ifBlank { "" },
                plot = info?.flexString("plot")?.ifBlank { null }
            )
        }
    }

    /** Shared category_id -> category_name map (same rules for live, film and series categories). */
    private fun categoryMap(json: Reader): Map<String, String> {
        val categories = HashMap<String, String>()
        // Exceptions are swallowed, so a broken category list gives a partial or empty map rather
        // than failing the catalogue.
        try {
            JsonStream.eachObject(json) { o ->
                val id = o.text("category_id")
                // Empty ids are skipped, but whitespace-only ids are kept; a repeated id
                // overwrites the earlier name.
                if (id.isNotEmpty()) categories[id] = o.text("category_name").ifBlank { "Uncategorised" }
            }
        } catch (_: Exception) { /* keep what was read */ }
        return categories
    }

    private fun strip(s: String) = s.trim().trimStart(*charArrayOf())
}

/**
 * Missing or JSON-null keys give "". Whole-valued numbers print without a fraction, so 3.0 becomes
 * "3" while 2.5 stays "2.5"; other types use toString.
 */
internal fun JSONObject.flexString(name: String): String {
    if (!has(name) || isNull(name)) return ""
    return when (val value = opt(name)) {
        null -> ""
        is String -> value
        is Number -> {
            val d = value.toDouble()
            if (d % 1.0 == 0.0) d.toLong().toString() else value.toString()
        }
        else -> value.toString()
    }
}

private fun JSONObject.flexId(name: String): String {
    if (!has(name) || isNull(name)) return ""
    return when (val value = opt(name)) {
        null -> ""
        is JSONArray -> if (value.length() == 0) "" else {
            val first = value.opt(0)
            if (first == null || first == JSONObject.NULL) "" else if (first is Number) {
                val d = first.toDouble()
                if (d % 1.0 == 0.0) d.toLong().toString() else first.toString()
            } else first.toString()
        }
        is JSONObject -> value.flexString("category_id").ifBlank { value.flexString("") }
        else -> flexString(name)
    }
}

/**
 * Numbers are truncated by toInt, so 2.9 gives 2; strings must be plain integers, so "2.0" or
 * "abc" give 0, as do missing, null and other value types.
 */
internal fun JSONObject.flexInt(name: String): Int {
    if (!has(name) || isNull(name)) return 0
    return when (val value = opt(name)) {
        null -> 0
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: 0
        else -> 0
    }
}
