/*
 * Performs blocking HTTP GETs and JSON POSTs, following redirects by hand. All three public calls
 * go through connect, which opens a fresh connection for each hop. open adds the 2xx check used by
 * getToFile and getText, while postJson reads a reply of any status itself. text turns a body into
 * a string, unzipping it when the reply's Content-Encoding is gzip. Each caller disconnects the
 * connection it received in a finally block.
 */
package app.zenrinia

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream

/**
 * Blocking HTTP calls; callers run them off the main thread. Every request sends the given
 * User-Agent and follows redirects, also between http and https.
 */
object HttpFetch {

    /** A reply of any status: its code and its body ("" when there is none). */
    data class Response(val code: Int, val body: String)

    /** Hops followed before a redirect chain is given up. */
    private const val MAX_REDIRECTS = 5

    /**
     * Downloads [url] into [file]. The body goes to a temporary file beside [file] and replaces
     * it only once the whole body has arrived, so a failure (network error, non-2xx reply, empty
     * body) throws and leaves an existing cached file as it was. The bytes are stored as
     * received: with [compressed] the server is asked for a gzip transfer and the file stays
     * gzip, which the readers detect by its magic bytes.
     */
    fun getToFile(url: String, file: File, userAgent: String, compressed: Boolean = false) {
        // A directory at the target is rejected before any network work starts.
        if (file.isDirectory) throw IOException("Not a file: $file")
        file.parentFile?.mkdirs()
        // The .part file sits in the same directory as the target, so the final step is a rename
        // within one directory.
        val part = File(file.parentFile, file.name + ".part")
        try {
            val connection = open(url, userAgent, if (compressed) "gzip" else null)
            try {
                // use closes both streams even when the copy fails, and the finally block releases
                // the connection whatever happened.
                connection.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
            } finally {
                connection.disconnect()
            }
            // A zero-byte body counts as a failure, and the existing file is kept.
            if (part.length() == 0L) throw IOException("Empty response from $url")
            if (!part.renameTo(file)) throw IOException("Could not replace $file")
        } finally {
            // Always runs. After a successful rename no .part file remains; after a failure, this
            // removes the partial download.
            part.delete()
        }
    }

    /** GETs [url] and returns the body as UTF-8 text; a non-2xx reply or a network error throws. */
    fun getText(url: String, userAgent: String): String {
        // Asks for gzip; text unzips the body only when the reply's Content-Encoding says gzip.
        val connection = open(url, userAgent, "gzip")
        try {
            return text(connection, connection.inputStream)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * POSTs [body] as JSON and returns the reply whatever its status (4xx and 5xx bodies are read
     * from the error stream). Only a transport failure throws.
     */
    fun postJson(url: String, body: String, userAgent: String): Response {
        val connection = connect(url, userAgent, null, body.toByteArray(Charsets.UTF_8))
        try {
            val code = connection.responseCode
            // A reply with no body can have a null stream, and that case gives an empty body.
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            return Response(code, stream?.let { text(connection, it) } ?: "")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * An open GET whose reply is 2xx; any other reply throws "HTTP <code>". [acceptEncoding]
     * is sent as Accept-Encoding when given.
     */
    internal fun open(url: String, userAgent: String, acceptEncoding: String? = null): HttpURLConnection {
        val connection = connect(url, userAgent, acceptEncoding, null)
        val code = connection.responseCode
        // Disconnected before throwing, since the caller never receives this connection.
        if (code !in 200..299) {
            connection.disconnect()
            throw IOException("HTTP $code")
        }
        return connection
    }

    /**
     * Sends the request and follows redirects by hand, since HttpURLConnection does not follow
     * one that changes protocol. A POST stays a POST only through 307 and 308; other redirects
     * continue as a GET, as browsers do.
     */
    private fun connect(url: String, userAgent: String, acceptEncoding: String?, post: ByteArray?): HttpURLConnection {
        var target = URL(url)
        var payload = post
        // Up to six requests are made: the first one plus five redirect hops. A sixth redirect
        // ends the loop, and the call throws.
        repeat(MAX_REDIRECTS + 1) {
            val connection = (target.openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 20_000
                // Automatic redirects are off, so every hop comes back to this loop.
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", userAgent)
                acceptEncoding?.let { setRequestProperty("Accept-Encoding", it) }
            }
            // The body is written again on each hop for as long as payload is still set.
            payload?.let { bytes ->
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(bytes) }
            }
            val code = connection.responseCode
            val location = connection.getHeaderField("Location")
            // A 3xx reply without a Location header is returned as it is, like any other status.
            if (code !in 300..399 || location == null) return connection
            connection.disconnect()
            target = URL(target, location)
            if (code != 307 && code != 308) payload = null
        }
        throw IOException("Too many redirects: $url")
    }

    /** The reply body as UTF-8 text, unzipped when the server sent it gzip-encoded. */
    private fun text(connection: HttpURLConnection, stream: InputStream): String =
        (if (connection.contentEncoding.equals("gzip", ignoreCase = true)) GZIPInputStream(stream) else stream)
            .bufferedReader(Charsets.UTF_8).use { it.readText() }
}
