/*
 * Checks that HttpFetch.getToFile leaves an earlier download untouched when a later one fails,
 * whether on an HTTP error or on a body that ends early. A second local HttpServer sends part of a
 * playlist and then throws, which breaks the response. Both servers start on free ports and are
 * stopped after each test.
 */
package app.zenrinia

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class HttpFetchTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val server = ProviderServer.start(0)

    /** Sends the start of a body, then drops the connection. */
    private val cutOff = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.write("#EXTM3U\n#EXTINF:-1,Half".toByteArray())
            ex.responseBody.flush()
            throw IOException("connection dropped")
        }
        start()
    }

    @After
    fun stop() {
        server.stop()
        cutOff.stop(0)
    }

    @Test
    fun failedDownloadKeepsTheCachedFile() {
        val file = File(tmp.root, "cache/playlist.m3u")
        HttpFetch.getToFile(server.base() + "playlist.m3u", file, "ZenriNia/1.0")
        val cached = file.readBytes()
        assertTrue(String(cached).startsWith("#EXTM3U"))

        // A 404 and a body cut off half-way both throw and leave the cached copy as it was.
        assertThrows(IOException::class.java) {
            HttpFetch.getToFile(server.base() + "missing.m3u", file, "ZenriNia/1.0")
        }
        assertThrows(IOException::class.java) {
            HttpFetch.getToFile("http://127.0.0.1:${cutOff.address.port}/playlist.m3u", file, "ZenriNia/1.0")
        }
        assertArrayEquals(cached, file.readBytes())
        // No other file is left in the folder after the two failures.
        assertEquals(listOf("playlist.m3u"), file.parentFile!!.list()!!.toList())
        // Both requests that reached the provider server sent the given user agent. The cut-off
        // server's request is not recorded there.
        assertEquals(listOf("ZenriNia/1.0", "ZenriNia/1.0"), server.userAgents())
    }
}
