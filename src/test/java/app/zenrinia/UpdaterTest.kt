/*
 * Checks Updater against the test server's update folders. download must keep the APK only when
 * its SHA-256 matches, and check must offer only a newer build while recording each outcome in
 * Prefs.
 */
package app.zenrinia

import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class UpdaterTest : StandInTest() {

    @Test
    fun downloadKeepsOnlyAnApkMatchingItsSha256() = runBlocking {
        val apkUrl = server.base() + "update/new/zenrinia-1.6.0.apk"
        val good = UpdateInfo(13, "1.6.0", apkUrl, "", "E551B75809291390025115114592CBA9343DD7E42457896A5E8CBC3AEB3510CD")
        val progress = mutableListOf<Int>()
        val apk = Updater.download(app, good) { progress += it }
        // The server sends the APK as stored, so the download must equal the data file byte for
        // byte.
        assertArrayEquals(File("stubs/data/update/new/zenrinia-1.6.0.apk").readBytes(), apk.readBytes())
        assertEquals(File(app.cacheDir, "updates"), apk.parentFile)
        assertEquals(100, progress.last())

        apk.delete()
        val tampered = good.copy(sha256 = "00".repeat(32))
        assertThrows(IOException::class.java) { runBlocking { Updater.download(app, tampered) {} } }
        // The good APK was deleted above, so an empty folder shows that the mismatched download
        // was removed too.
        assertEquals(0, File(app.cacheDir, "updates").list()!!.size)
    }

    @Test
    fun checkOffersOnlyANewerBuildAndNotesEachResult() {
        prefs.updateSource = server.base() + "update/new/"
        assertEquals("1.6.0", Updater.check(app)?.versionName)
        // A manifest body may start with a byte-order mark.
        assertEquals(13L, UpdateManifest.interpret(200, "\uFEFF" + File("stubs/data/update/new/manifest.json").readText())?.versionCode)
        assertEquals("available" to "1.6.0", prefs.lastUpdateResult to prefs.lastUpdateOffered)

        prefs.updateSource = server.base() + "update/old/"
        assertNull(Updater.check(app))
        assertEquals("current", prefs.lastUpdateResult)

        prefs.updateSource = server.base() + "update/none/"
        // update/none/ holds no manifest, so the server answers 404; check throws and records
        // "failed".
        assertThrows(IOException::class.java) { Updater.check(app) }
        assertEquals("failed", prefs.lastUpdateResult)
    }
}
