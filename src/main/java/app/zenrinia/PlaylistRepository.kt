/*
 * Builds a catalog of live channels, films, series and EPG addresses from an M3U address, a local
 * M3U file or an Xtream server, caching downloads in one folder per source id under app storage.
 * load moves to the IO dispatcher and picks a loader by source type. M3U sources are parsed from a
 * single file. Xtream sources download paired category and item JSON files, then parse each pair
 * together. A download is skipped while CachePolicy reports the cache fresh, and a failed download
 * falls back to a non-empty cached file, rethrowing only when none exists.
 */
package app.zenrinia

import android.content.Context
import java.io.File
import java.io.Reader
import java.io.StringReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PlaylistRepository(context: Context) {
    /**
     * Each source gets a subfolder named by its id; deleteCache removes that whole subfolder.
     */
    private val root = File(context.applicationContext.filesDir, "playlists")

    data class Catalog(
        val live: List<Channel>,
        val films: List<Channel>,
        val series: List<SeriesShow>,
        val epgUrls: List<String>,
    ) {
        override fun toString(): String = "Catalog(live=$live, films=$films, series=$series, epgUrls=$epgUrls)"
    }

    /**
     * Any type other than the three handled strings throws IllegalArgumentException. For Xtream,
     * onProgress is called once with the total item count and the count of distinct non-blank
     * group names.
     */
    suspend fun load(
        source: PlaylistSource,
        force: Boolean,
        maxAgeMs: Long,
        userAgent: String,
        streamExtension: String,
        onProgress: ((Int, Int) -> Unit)? = null,
    ): Catalog = withContext(Dispatchers.IO) {
        when (source.type) {
            "m3u_url" -> loadM3uUrl(source, force, maxAgeMs, userAgent, onProgress)
            "m3u_file" -> loadM3uFile(source, onProgress)
            "xtream" -> loadXtream(
                source, force, maxAgeMs, userAgent, streamExtension, onProgress,
            )
            else -> throw IllegalArgumentException("Unknown playlist type")
        }
    }

    fun deleteCache(id: String) {
        File(root, id).deleteRecursively()
    }

    private fun loadM3uUrl(
        source: PlaylistSource,
        force: Boolean,
        maxAgeMs: Long,
        userAgent: String,
        onProgress: ((Int, Int) -> Unit)?,
    ): Catalog {
        val url = source.url?.takeIf { it.startsWith("http://") || it.startsWith("https://") }
            ?: throw IllegalArgumentException("Playlist address is missing")
        val file = File(dir(source.id), "playlist.m3u")
        val now = System.currentTimeMillis()
        // The cache can only count as fresh when the file exists and is non-empty.
        val fresh = CachePolicy.isFresh(
            file.lastModified(), now, maxAgeMs, file.exists() && file.length() > 0, force,
        )
        if (!fresh) {
            try {
                HttpFetch.getToFile(url, file, userAgent)
            } catch (e: Exception) {
                // With cached content, a failed refresh keeps the old playlist silently. With no
                // usable cache, the error reaches the caller.
                if (!file.exists() || file.length() == 0L) throw e
            }
        }
        // file IO + parse on IO thread
        return fromM3u(source, file, onProgress)
    }

    private fun loadM3uFile(source: PlaylistSource, onProgress: ((Int, Int) -> Unit)?): Catalog {
        // For this source type, the url field holds a local file path.
        val path = source.url ?: throw IllegalArgumentException("Playlist file is missing")
        val file = File(path)
        if (!file.exists()) throw IllegalStateException("Playlist file is missing")
        return fromM3u(source, file, onProgress)
    }

    private fun fromM3u(
        source: PlaylistSource,
        file: File,
        onProgress: ((Int, Int) -> Unit)?,
    ): Catalog {
        val parsed = TextFiles.reader(file).use { M3uParser.parse(it, onProgress) }
        // M3U sources never supply films or series.
        return Catalog(parsed.channels, emptyList(), emptyList(), EpgSources.resolve(source, parsed.epgUrls))
    }

    private fun loadXtream(
        source: PlaylistSource,
        force: Boolean,
        maxAgeMs: Long,
        userAgent: String,
        streamExtension: String,
        onProgress: ((Int, Int) -> Unit)?,
    ): Catalog {
        val server = source.server ?: throw IllegalArgumentException("Server is missing")
        val username = source.username ?: throw IllegalArgumentException("Username is missing")
        val password = source.password ?: throw IllegalArgumentException("Password is missing")
        val dir = dir(source.id)
        val liveFile = File(dir, "live.json")
        val xtream = XtreamClient(userAgent)
        val now = System.currentTimeMillis()
        val fresh = CachePolicy.isFresh(
            liveFile.lastModified(), now, maxAgeMs, liveFile.exists() && liveFile.length() > 0, force,
        )
        if (!fresh) {
            try {
                // Runs before any download. If it throws, the catch below decides between the
                // cached live.json and rethrowing.
                xtream.authenticate(server, username, password)
                dir.mkdirs()
                HttpFetch.getToFile(
                    XtreamUrls.api(server, username, password, mapOf("action" to "get_live_categories")),
                    File(dir, "live-cat.json"), userAgent,
                )
                HttpFetch.getToFile(
                    XtreamUrls.api(server, username, password, mapOf("action" to "get_live_streams")),
                    liveFile, userAgent,
                )
                if (!fileLooksLikeJson(liveFile)) {
                    // Deleting the bad response makes the catch below rethrow, instead of parsing
                    // non-JSON content as a cached list.
                    liveFile.delete()
                    throw IllegalStateException("The server did not return a channel list")
                }
                val liveCatFile = File(dir, "live-cat.json")
                // Live categories are optional, so an unusable response becomes an empty array
                // rather than an error.
                if (!fileLooksLikeJson(liveCatFile)) liveCatFile.writeText("[]")
                fetchOptional(userAgent, File(dir, "vod-cat.json"),
                    XtreamUrls.api(server, username, password, mapOf("action" to "get_vod_categories")))
                fetchOptional(userAgent, File(dir, "vod.json"),
                    XtreamUrls.api(server, username, password, mapOf("action" to "get_vod_streams")))
                fetchOptional(userAgent, File(dir, "series-cat.json"),
                    XtreamUrls.api(server, username, password, mapOf("action" to "get_series_categories")))
                fetchOptional(userAgent, File(dir, "series.json"),
                    XtreamUrls.api(server, username, password, mapOf("action" to "get_series")))
            } catch (e: Exception) {
                if (!liveFile.exists() || liveFile.length() == 0L) throw e
            }
        }
        val live = useReaders(File(dir, "live-cat.json"), liveFile) { cats, streams ->
            xtream.parseLive(cats, streams, server, username, password, streamExtension)
        }
        // A parse failure in films or series yields an empty list, so only the live list can fail
        // the whole load.
        val films = try {
            useReaders(File(dir, "vod-cat.json"), File(dir, "vod.json")) { cats, streams ->
                xtream.parseFilms(cats, streams, server, username, password)
            }
        } catch (e: Exception) {
            emptyList()
        }
        val series = try {
            useReaders(File(dir, "series-cat.json"), File(dir, "series.json")) { cats, shows ->
                xtream.parseSeries(cats, shows)
            }
        } catch (e: Exception) {
            emptyList()
        }
        // Example: 3 live channels in "News", films in "News " and "", and one series in "Drama"
        // give a total of 6. Trimming gives News, News, an empty name and Drama, so the group
        // count is 2.
        onProgress?.invoke(
            live.size + films.size + series.size,
            (live.map { it.group } + films.map { it.group } + series.map { it.category })
                .map { it.trim() }.filter { it.isNotEmpty() }.distinct().size,
        )
        return Catalog(live, films, series, EpgSources.resolve(source, emptyList()))
    }

    /**
     * A non-JSON response is replaced with "[]". On a failed download, an existing file from an
     * earlier refresh is kept, and "[]" is written only when the file is absent.
     */
    private fun fetchOptional(userAgent: String, file: File, url: String) {
        try {
            HttpFetch.getToFile(url, file, userAgent)
            if (!fileLooksLikeJson(file)) file.writeText("[]")
        } catch (e: Exception) {
            if (!file.exists()) {
                file.parentFile?.mkdirs()
                file.writeText("[]")
            }
        }
    }

    private fun fileLooksLikeJson(file: File): Boolean {
        if (!file.exists() || file.length() == 0L) return false
        return try {
            TextFiles.reader(file).use { reader ->
                val buf = CharArray(16)
                // Reads at most 16 characters, so a response whose first 16 characters are all
                // whitespace counts as not JSON.
                val n = reader.read(buf)
                // This returns from fileLooksLikeJson itself, because use is inline.
                if (n <= 0) return false
                val head = String(buf, 0, n).trim().trimStart()
                head.startsWith("[") || head.startsWith("{")
            }
        } catch (e: Exception) {
            false
        }
    }

    /** Stream-parse two cached JSON files directly from disk — never loads them as a String. */
    private fun <T> useReaders(categories: File, items: File, block: (Reader, Reader) -> T): T {
        // The categories reader is opened first and closed last. Both readers are closed even when
        // block throws.
        return openJson(categories).use { ra -> openJson(items).use { rb -> block(ra, rb) } }
    }

    private fun openJson(file: File): Reader =
        if (!file.exists() || file.length() == 0L) StringReader("[]") else TextFiles.reader(file)

    /**
     * Creates the folder on every call, which lets downloads write into it without a separate
     * mkdirs.
     */
    private fun dir(id: String): File = File(root, id).apply { mkdirs() }
}
