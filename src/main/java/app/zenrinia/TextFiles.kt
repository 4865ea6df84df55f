package app.zenrinia

import java.io.File
import java.io.FilterInputStream
import java.io.InputStreamReader
import java.io.Reader
import java.nio.charset.CodingErrorAction
import java.util.zip.GZIPInputStream

/**
 * Opens a text file for reading, decoding gzip when present and replacing
 * invalid bytes rather than throwing on a stray one.
 */
object TextFiles {

    fun reader(file: File): Reader {
        val raw = file.inputStream().buffered()
        // Peek two bytes and rewind, so plain text is read from byte zero. An empty file reads -1
        // and is not treated as gzip.
        raw.mark(4)
        val first = raw.read()
        val second = raw.read()
        raw.reset()

        // Gzip magic bytes.
        val gzip = first == 0x1f && second == 0x8b
        val stream: FilterInputStream = if (gzip) GZIPInputStream(raw) else raw

        // Bad bytes decode as U+FFFD instead of throwing.
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)

        return InputStreamReader(stream, decoder)
    }
}
