/*
 * Tests scheduled recording end to end. PlanScheduler.scheduleRecording gets a plan starting now,
 * the service it starts is run with Robolectric, and the plan's final status is read back from
 * ScheduleStore. Folder is a minimal DocumentsProvider over a plain directory, registered as
 * test.documents. chooseFolder saves its tree Uri as the recording folder, so the service creates
 * its document there. The last test checks RecordingSchedule.isHls on its own.
 */
package app.zenrinia

import android.Manifest
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class RecordingServiceTest : StandInTest() {

    /** A document folder like the one RecordingFolderActivity picks, kept in a plain directory. */
    class Folder : DocumentsProvider() {
        override fun onCreate() = true
        override fun queryRoots(projection: Array<out String>?): Cursor = MatrixCursor(arrayOf("root_id"))
        override fun queryDocument(documentId: String?, projection: Array<out String>?): Cursor = MatrixCursor(arrayOf("document_id"))
        override fun queryChildDocuments(parentDocumentId: String?, projection: Array<out String>?, sortOrder: String?): Cursor =
            MatrixCursor(arrayOf("document_id"))
        /**
         * Every document counts as a child, so any id under the tree is accepted.
         */
        override fun isChildDocument(parentDocumentId: String?, documentId: String?) = true
        /**
         * The display name doubles as the document id, so openDocument later finds the same file
         * by that id.
         */
        override fun createDocument(parentDocumentId: String?, mimeType: String?, displayName: String): String =
            displayName.also { File(dir, it).createNewFile() }
        override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(dir, documentId), ParcelFileDescriptor.parseMode(mode))

        companion object {
            // Kept in the companion because Robolectric creates the provider instance;
            // chooseFolder sets it before the provider is created.
            lateinit var dir: File
        }
    }

    @get:Rule
    val tmp = TemporaryFolder()

    /** Schedules a recording starting now, runs the service PlanScheduler starts, waits for the outcome. */
    private fun record(url: String, forMs: Long): RecordingPlan {
        val now = System.currentTimeMillis()
        // The plan's window runs from now to now plus forMs, with no path yet and status
        // scheduled.
        PlanScheduler.scheduleRecording(app, RecordingPlan("rec-1", "Headlines", "Zen News", url, now, now + forMs, null, "scheduled"))
        val started = shadowOf(app).nextStartedService
        assertEquals(RecordingService::class.java.name, started.component!!.className)
        // startCommand with flags 0 and start id 1 begins the recording.
        val service = Robolectric.buildService(RecordingService::class.java, started).create().startCommand(0, 1)
        var plan: RecordingPlan? = null
        TestSteps.waitUntil {
            // Polls until the plan reaches done or failed; any other status keeps it waiting.
            plan = ScheduleStore(app).recordings().firstOrNull()?.takeIf { it.status == "done" || it.status == "failed" }
            plan != null
        }
        // A short pause and an idle give the service time to stop itself before that is checked.
        Thread.sleep(200)
        TestSteps.idle()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        return plan!!
    }

    /** The recording folder chosen: a [Folder] in a new directory. */
    private fun chooseFolder() {
        Folder.dir = tmp.newFolder("Recordings")
        val info = ProviderInfo().apply {
            authority = "test.documents"
            exported = true
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        }
        Robolectric.buildContentProvider(Folder::class.java).create(info)
        // Saving the tree Uri is what makes this the chosen folder; Folder ignores the parent id
        // and writes into its directory.
        prefs.setRecordingTreeUri(DocumentsContract.buildTreeDocumentUri("test.documents", "root").toString())
    }

    @Test
    fun recordsTheServedStreamIntoTheChosenFolder() {
        chooseFolder()
        val plan = record(server.base() + "hls/stream.m3u8", 1_500)
        assertEquals("done", plan.status)
        val file = Folder.dir.listFiles()!!.single()
        // plan.path is a document Uri whose id is the created file's name.
        assertEquals(file.name, DocumentsContract.getDocumentId(Uri.parse(plan.path)))
        // The HLS playlist's three segments, one after another.
        val segments = (0..2).map { File("stubs/data/hls/seg$it.ts").readBytes() }.reduce { a, b -> a + b }
        // The recording must equal the segment files byte for byte, with nothing added between
        // them.
        assertArrayEquals(segments, file.readBytes())
    }

    @Test
    fun failsThePlanWhenNoFolderIsChosen() {
        val plan = record(server.base() + "hls/stream.m3u8", 1_500)
        assertEquals("failed", plan.status)
        // With no folder chosen the plan fails with no path, and no /hls/ request is ever made.
        assertNull(plan.path)
        assertFalse(server.requests().any { it.startsWith("/hls/") })
    }

    @Test
    fun failsThePlanWhoseStartComesAfterTheTrialHasLapsed() {
        chooseFolder()
        // A trial started one minute more than LOCAL_TRIAL_MS ago has lapsed by the plan's start,
        // so nothing is fetched or written.
        prefs.setLocalTrialStartedAtMs(System.currentTimeMillis() - LicenceMachine.LOCAL_TRIAL_MS - 60_000)
        assertEquals("failed", record(server.base() + "hls/stream.m3u8", 1_500).status)
        assertEquals(0, Folder.dir.listFiles()!!.size)
        assertFalse(server.requests().any { it.startsWith("/hls/") })
    }

    @Test
    fun hlsIsTheUrlOfAnM3u8Playlist() {
        assertTrue(RecordingSchedule.isHls("http://h/live/u/p/101.m3u8"))
        // Case and the query string are ignored, so a .ts inside the query does not count.
        assertTrue(RecordingSchedule.isHls("http://h/live/u/p/101.M3U8?token=a.ts"))
        assertFalse(RecordingSchedule.isHls("http://h/live/u/p/101.ts"))
        // a.m3u8x ends in more letters, so it is not HLS.
        assertFalse(RecordingSchedule.isHls("http://h/play?file=a.m3u8x"))
    }
}
