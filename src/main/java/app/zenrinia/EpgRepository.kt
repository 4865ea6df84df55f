package app.zenrinia

import android.content.Context
import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EpgRepository(context: Context) {

    private val dir = File(context.applicationContext.filesDir, "epg")

    /**
     * Downloads (honouring a freshness cache), decompresses and parses every
     * guide in [urls], then indexes the programmes. A failed URL is skipped
     * as long as at least one source loads. Throws only if every source fails.
     * Every programme time is moved by [offsetHours], for a guide whose times are off by whole hours.
     */
    suspend fun load(
        playlistId: String,
        urls: List<String>,
        force: Boolean,
        maxAgeMs: Long,
        userAgent: String,
        pastDays: Int = 1,
        offsetHours: Int = 0,
    ): EpgIndex = withContext(Dispatchers.IO) {
        // Duplicate URLs are dropped so the same guide is not parsed twice, which would double its
        // programmes.
        val sources = urls.distinct()
        if (sources.isEmpty()) return@withContext EpgIndex.EMPTY
        dir.mkdirs()
        val now = System.currentTimeMillis()
        // pastDays is clamped to 0..7. With pastDays = 1, from = now − 86,400,000 ms, and to is
        // always now + 172,800,000 ms (48 h).
        val from = now - pastDays.coerceIn(0, 7) * 86400000L
        val to = now + 48L * 60 * 60 * 1000
        val shift = offsetHours * 3_600_000L
        val programmes = ArrayList<Programme>()
        val channelNames = LinkedHashMap<String, List<String>>()
        var loadedAny = false
        var lastError: Exception? = null

        for (url in sources) {
            try {
                val file = cacheFile(playlistId, url)
                val fresh = CachePolicy.isFresh(
                    file.lastModified(),
                    now,
                    maxAgeMs,
                    file.exists() && file.length() > 0L,
                    force,
                )
                // A failed download is tolerated only when a non-empty cached
                // copy exists to fall back to.
                if (!fresh) {
                    try {
                        HttpFetch.getToFile(url, file, userAgent, true)
                    } catch (e: Exception) {
                        if (!file.exists() || file.length() == 0L) throw e
                    }
                }
                val raw = file.inputStream().buffered()
                // If readerFor throws, the reader does not exist yet, so the raw stream has to be
                // closed here.
                val reader = try {
                    readerFor(raw)
                } catch (e: Exception) {
                    raw.close()
                    throw e
                }
                reader.use { r ->
                    // The window is matched against the moved times.
                    val parsed = XmltvParser.parse(r, from - shift, to - shift)
                    programmes += parsed.programmes.map { it.copy(startMs = it.startMs + shift, stopMs = it.stopMs + shift) }
                    // The first source in URL order that names a channel keeps those names. Later
                    // sources never override them.
                    parsed.channelNames.forEach { (id, names) ->
                        channelNames.putIfAbsent(id, names)
                    }
                }
                // This is set only after parsing succeeds, and a parse that throws adds no
                // programmes.
                loadedAny = true
            } catch (e: Exception) {
                lastError = e
            }
        }
        // When several sources fail, the error from the last one is rethrown.
        if (!loadedAny) throw (lastError ?: IllegalStateException("No guide data"))
        EpgIndex.build(programmes, channelNames)
    }

    fun deleteCache(playlistId: String) {
        dir.listFiles()
            ?.filter { it.name.startsWith("epg-$playlistId-") }
            ?.forEach { it.delete() }
    }

    private fun cacheFile(playlistId: String, url: String): File {
        // String.hashCode() is deterministic across runs.
        val hash = url.hashCode().toUInt().toString(16)
        return File(dir, "epg-$playlistId-$hash.xml")
    }

    /** gzip is detected by its magic bytes rather than by the URL. */
    private fun readerFor(raw: BufferedInputStream): InputStreamReader {
        // The mark lets the two-byte peek be undone, so the parser starts at byte 0. An empty file
        // reads −1 and is treated as plain text.
        raw.mark(4)
        val b0 = raw.read()
        val b1 = raw.read()
        raw.reset()
        val stream: InputStream = if (b0 == 0x1f && b1 == 0x8b) GZIPInputStream(raw) else raw
        return InputStreamReader(stream, Charsets.UTF_8)
    }
}
