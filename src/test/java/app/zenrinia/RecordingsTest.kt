/*
 * Drives the recordings screen end to end: a document-tree folder is picked through the folder
 * screen, a short recording is scheduled and its service is run until the store marks it done, and
 * a second plan is scheduled an hour out. The test then taps rows, checks the menu and the
 * hand-off to the player, and deletes both plans, checking the store, the alarm shadow and the
 * empty view after each step. The folder must be chosen before the service runs.
 */
package app.zenrinia

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.provider.DocumentsContract
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The recordings screen: a recording made into the chosen folder is listed, played and deleted. */
class RecordingsTest : StandInTest() {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The Robolectric shadow of the alarm manager, read at the end to check that deleting the
     * scheduled plan leaves no alarm armed.
     */
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    /** The recording folder screen's pick: a folder of the document provider RecordingServiceTest keeps in a directory. */
    private fun chooseFolder() {
        // Each call gives the provider a fresh empty directory from the JUnit temporary folder,
        // which is removed after the test.
        RecordingServiceTest.Folder.dir = tmp.newFolder()
        // The provider is registered under the same authority that the tree URI below names, so
        // the picked folder resolves to it.
        Robolectric.buildContentProvider(RecordingServiceTest.Folder::class.java).create(ProviderInfo().apply {
            authority = "test.documents"
            exported = true
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        })
        val screen = Robolectric.buildActivity(RecordingFolderActivity::class.java).setup().get()
        val tree = DocumentsContract.buildTreeDocumentUri("test.documents", "root")
        // Answers the folder screen's own picker request with the tree URI, as if the user had
        // picked the provider's root.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(tree))
    }

    @Test
    fun aFinishedRecordingIsListedPlayedAndDeleted() {
        chooseFolder()
        val now = System.currentTimeMillis()
        val url = server.base() + "hls/stream.m3u8"
        // A plan that lasts 1.5 seconds from now, so the service can record and finish within the
        // wait below.
        PlanScheduler.scheduleRecording(app, RecordingPlan("rec-now", "Headlines", "Zen News", url, now, now + 1_500, null, "scheduled"))
        // Scheduling started the service, but Robolectric only records that start, so its intent
        // is taken from the shadow and run by hand.
        Robolectric.buildService(RecordingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        TestSteps.waitUntil { ScheduleStore(app).recordings().firstOrNull()?.status == "done" }
        // An hour ahead, so this plan stays scheduled with one armed alarm.
        PlanScheduler.scheduleRecording(app, RecordingPlan("rec-later", "Late Film", "Zen News", url, now + 3_600_000, now + 7_200_000, null, "scheduled"))

        val screen = Robolectric.buildActivity(RecordingsActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.screen_list)
        TestSteps.clickRow(list, "Headlines  Zen News")
        assertEquals(listOf(screen.getString(R.string.recordings_play), screen.getString(R.string.recordings_delete)), TestSteps.items())
        TestSteps.choose(screen.getString(R.string.recordings_play))
        TestSteps.started(screen, PlayerActivity::class.java)
        // Playing hands Session the finished file's path as the URL and the title as the label.
        assertEquals(ScheduleStore(app).recordings().first().path to "Headlines", Session.playUrl to Session.playLabel)

        // A scheduled recording has no file to play; deleting it disarms its alarm.
        TestSteps.clickRow(list, screen.getString(R.string.record_scheduled))
        TestSteps.choose(screen.getString(R.string.recordings_delete))
        assertEquals(listOf("rec-now"), ScheduleStore(app).recordings().map { it.id })
        assertEquals(0, alarms.scheduledAlarms.size)

        // Only the finished recording remains, so matching its title is enough.
        TestSteps.clickRow(list, "Headlines")
        TestSteps.choose(screen.getString(R.string.recordings_delete))
        assertEquals(emptyList<RecordingPlan>(), ScheduleStore(app).recordings())
        assertEquals(View.VISIBLE, screen.findViewById<TextView>(R.id.screen_empty).visibility)
    }
}
