/*
 * Runs scheduled recordings as a foreground service. Each start intent names a plan id, and each
 * new id gets a worker thread. The worker checks the plan, marks it recording, writes the stream
 * into a new document and marks it done or failed. The set of running ids lives on the main
 * thread: workers post back when they end, and once the set is empty the service drops its
 * notification and stops. Status changes are written to ScheduleStore as copies of the plan, so
 * the store is the only state shared with the worker threads.
 */
package app.zenrinia

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.DocumentsContract
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Records a [RecordingPlan] from [ScheduleStore]: a foreground service that pulls the plan's
 * stream with [StreamRecorder] until the plan's stop time into a new `.ts` document in the folder
 * chosen on [RecordingFolderActivity] ([Prefs.getRecordingTreeUri]).
 *
 * The plan's status goes "scheduled" -> "recording" -> "done", or "failed" when the recording
 * could not be made; [RecordingPlan.path] is the document's URI once it is created. When no folder
 * has been chosen the plan fails at once: the service writes nowhere else. A plan already past its
 * stop time also fails, as does one whose start comes while the licence refuses playback; a plan
 * that is not "scheduled" (started or finished before) is left alone.
 * Each plan records on its own thread; the service stops once none is running.
 */
class RecordingService : Service() {

    /**
     * Workers report completion through this handler, so the running set is changed only on the
     * main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Ids being recorded; touched on the main thread only. */
    private val running = HashSet<String>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Foreground first: a service started with startForegroundService must do so promptly.
        startForeground(NOTIFICATION_ID, notification())
        // A null intent, or one without the extra, records nothing.
        val id = intent?.getStringExtra(PlanScheduler.EXTRA_ID)
        // A second start for an id already recording adds nothing.
        if (id != null && running.add(id)) {
            Thread {
                record(id)
                // Posted even when record returned early, so every id that was added is removed
                // again.
                main.post { finished(id) }
            }.start()
        } else if (running.isEmpty()) {
            // A start that adds no recording stops the service, but only when no other recording
            // is still running.
            stopSelf()
        }
        // The system does not restart the service on its own after killing it.
        return START_NOT_STICKY
    }

    private fun finished(id: String) {
        running.remove(id)
        if (running.isEmpty()) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /** Runs on the plan's own thread. */
    private fun record(id: String) {
        val store = ScheduleStore(this)
        // A plan no longer in the store is ignored.
        val plan = store.recordings().firstOrNull { it.id == id } ?: return
        if (plan.status != "scheduled") return
        // Example: a plan whose stop time has passed, or any plan while the licence refuses
        // playback, is marked failed without touching the folder.
        if (System.currentTimeMillis() >= plan.stopMs || !LicenceRepository(this).current().allowsPlayback) {
            store.upsertRecording(plan.copy(status = "failed"))
            return
        }
        // Marked recording before any I/O, so a later start for the same id finds it no longer
        // scheduled.
        store.upsertRecording(plan.copy(status = "recording"))
        // Declared outside the try, so a failure after the document exists still stores its path.
        var document: Uri? = null
        try {
            val prefs = Prefs(this)
            val tree = Uri.parse(prefs.getRecordingTreeUri() ?: throw IOException("No recording folder chosen"))
            // The tree URI names the chosen folder. createDocument needs the document URI of that
            // folder's root as the parent.
            val folder = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
            document = DocumentsContract.createDocument(contentResolver, folder, "video/mp2t", fileName(plan))
                ?: throw IOException("Could not create a file in the recording folder")
            val output = contentResolver.openOutputStream(document)
                ?: throw IOException("Could not open $document")
            // use closes the stream whether recording ends normally or throws. The recorder gets
            // the plan's stop time and the user's User-Agent.
            output.use { StreamRecorder.record(plan.url, it, untilMs = plan.stopMs, userAgent = prefs.userAgent) }
            store.upsertRecording(plan.copy(path = document.toString(), status = "done"))
        } catch (t: Throwable) {
            CrashLog.record(this, t)
            store.upsertRecording(plan.copy(path = document?.toString(), status = "failed"))
        }
    }

    /** "<title> - <channel> <yyyy-MM-dd HH.mm>.ts", from the plan's start in local time. */
    private fun fileName(plan: RecordingPlan): String {
        // Locale.US fixes the digits and pattern letters regardless of the device language. The
        // time comes from the default time zone.
        val stamp = SimpleDateFormat("yyyy-MM-dd HH.mm", Locale.US).format(Date(plan.startMs))
        return "${plan.title} - ${plan.channelName} $stamp.ts"
    }

    private fun notification() = run {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not create a second one.
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL, getString(R.string.recordings_title), NotificationManager.IMPORTANCE_LOW)
            )
        }
        NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_tv)
            .setContentTitle(getString(R.string.recording_running))
            .setOngoing(true)
            .build()
    }

    companion object {
        const val CHANNEL = "flyingpanda.recordings"
        private const val NOTIFICATION_ID = 7301

        /**
         * Starts recording plan [id]; returns at once. Uses startForegroundService because the
         * call may come from an alarm while the app is in the background.
         */
        fun start(context: Context, id: String) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, RecordingService::class.java).putExtra(PlanScheduler.EXTRA_ID, id),
            )
        }
    }
}
