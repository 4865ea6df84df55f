/*
 * Records a network stream into an OutputStream and stops at the untilMs wall-clock deadline.
 * record opens one connection, sniffs its first bytes, and routes either to a raw chunk copy or to
 * the HLS loop. The HLS loop fetches playlists through fetchText and segments through open, so all
 * requests share the same timeouts and User-Agent. Every connection is disconnected in a finally
 * block, even when copying throws.
 */
package app.zenrinia

import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Pulls a stream to an output until an absolute deadline. Direct and other non
 * playlist streams are copied as they arrive; HLS streams are handled segment by
 * segment because their response is a playlist, not media. Runs on the caller's
 * thread.
 */
object StreamRecorder {

    fun record(url: String, output: OutputStream, untilMs: Long, userAgent: String) {
        val connection = open(url, userAgent)
        try {
            connection.inputStream.buffered().use { input ->
                input.mark(64)
                val head = ByteArray(12)
                // One read may return fewer than 12 bytes; on -1 or 0 the signature is empty and
                // only the URL test decides.
                val read = input.read(head)
                input.reset()
                val signature = if (read > 0) String(head, 0, read, Charsets.ISO_8859_1) else ""
                if (signature.startsWith("#EXTM3U") || RecordingSchedule.isHls(url)) {
                    val text = input.bufferedReader().readText()
                    recordHls(url, text, output, untilMs, userAgent)
                } else {
                    copy(input, output, untilMs)
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun recordHls(
        url: String,
        firstPlaylist: String,
        output: OutputStream,
        untilMs: Long,
        userAgent: String,
    ) {
        var playlistUrl = url
        var playlist: HlsPlaylist.Parsed = HlsPlaylist.parse(firstPlaylist, url)
        if (playlist.master) {
            // A master playlist with no usable variant ends recording with nothing written.
            playlistUrl = HlsPlaylist.bestVariant(playlist) ?: return
            playlist = HlsPlaylist.parse(fetchText(playlistUrl, userAgent), playlistUrl)
        }
        // Segment URLs already written are skipped, so overlapping playlist refreshes don't
        // duplicate media.
        val written = HashSet<String>()
        var polls = 0
        // Capped at 400 polls; with the 2-second sleep that is at least about 800 seconds of live
        // polling before the loop gives up.
        while (polls++ < 400 && System.currentTimeMillis() < untilMs) {
            for (segment in playlist.segments) {
                if (!written.add(segment)) continue
                // The deadline is checked per segment, so a segment that has started is copied to
                // its end even past untilMs.
                if (System.currentTimeMillis() >= untilMs) return
                val segmentConnection = open(segment, userAgent)
                try {
                    segmentConnection.inputStream.use { it.copyTo(output) }
                } finally {
                    segmentConnection.disconnect()
                }
            }
            // Once the playlist is marked ended, no new segments can appear, so polling stops.
            if (playlist.ended) return
            Thread.sleep(2000)
            playlist = HlsPlaylist.parse(fetchText(playlistUrl, userAgent), playlistUrl)
        }
    }

    private fun copy(input: InputStream, output: OutputStream, untilMs: Long) {
        val buffer = ByteArray(1 shl 16)
        // The deadline is checked only between reads, so a stalled read can overshoot it by up to
        // the 20-second read timeout.
        while (System.currentTimeMillis() < untilMs) {
            val read = input.read(buffer)
            if (read < 0) return
            output.write(buffer, 0, read)
        }
    }

    private fun fetchText(url: String, userAgent: String): String =
        open(url, userAgent).let { connection ->
            try {
                connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }
        }

    private fun open(url: String, userAgent: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            // Timeouts are in milliseconds: 15 s to connect, 20 s per read.
            connectTimeout = 15_000
            readTimeout = 20_000
            setRequestProperty("User-Agent", userAgent)
            instanceFollowRedirects = true
        }
}
