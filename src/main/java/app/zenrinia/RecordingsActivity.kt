/*
 * Lists the stored recording plans, sorted by start time, and acts on a chosen row. A row opens a
 * menu built from label and action pairs, so it offers only what that plan allows. Playing hands
 * the document URI to PlayerActivity through Session. Deleting cancels the alarm, rewrites the
 * stored list and redraws the list from the store.
 */
package app.zenrinia

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The recordings in [ScheduleStore] with their status. A row offers Play when the recording has a
 * file and Delete always.
 */
class RecordingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        prepareWindow()
        super.onCreate(savedInstanceState)
        // The layout is shared with RemindersActivity, so the title and the empty text are set here.
        setContentView(R.layout.activity_recordings)
        findViewById<TextView>(R.id.screen_title).text = getString(R.string.recordings_title)
        show()
    }

    private fun show() {
        // Rows are ordered by programme start, as on the reminders screen.
        val recordings = ScheduleStore(this).recordings().sortedBy { it.startMs }
        val list = findViewById<RecyclerView>(R.id.screen_list)
        val empty = findViewById<TextView>(R.id.screen_empty)
        empty.text = getString(R.string.recordings_empty)
        empty.visibility = if (recordings.isEmpty()) View.VISIBLE else View.GONE
        list.layoutManager = LinearLayoutManager(this)
        // Labels and plans share positions in the same sorted list, so a click's index picks the
        // right plan.
        list.adapter = RowAdapter(recordings.map { label(it) }) { offer(recordings[it]) }
    }

    /** "title  channel  start  status"; a finished recording names no status, its row plays. */
    private fun label(plan: RecordingPlan): String {
        val status = when (plan.status) {
            "scheduled" -> getString(R.string.record_scheduled)
            "recording" -> getString(R.string.recording_running)
            "failed" -> getString(R.string.stream_failed)
            else -> ""
        }
        // trim removes the trailing spaces left when the status is empty, as it is for a finished
        // recording.
        return "${plan.title}  ${plan.channelName}  ${Formatters.dateTime(plan.startMs)}  $status".trim()
    }

    private fun offer(plan: RecordingPlan) {
        // Labels paired with what each does, so item i runs actions[i].
        val actions = mutableListOf<Pair<String, () -> Unit>>()
        // Play is offered whenever a path is set, which includes a failed recording whose document
        // was already created.
        plan.path?.let { path -> actions += getString(R.string.recordings_play) to { play(plan, path) } }
        actions += getString(R.string.recordings_delete) to { delete(plan) }
        AlertDialog.Builder(this)
            .setTitle(plan.title)
            .setItems(actions.map { it.first }.toTypedArray()) { _, i -> actions[i].second() }
            .show()
    }

    /** Plays the recorded document on its own: there is no channel list to step through. */
    private fun play(plan: RecordingPlan, path: String) {
        // Nothing plays when LicenceGate.deny returns true.
        if (LicenceGate.deny(this)) return
        // With an empty channel list, PlayerActivity finds no channel: channel keys, number entry,
        // the strip and remembering all do nothing.
        Session.channels = emptyList()
        Session.index = 0
        Session.playUrl = path
        Session.playLabel = plan.title
        startActivity(Intent(this, PlayerActivity::class.java))
    }

    /** Disarms the recording's start alarm and forgets it; a recorded file stays in its folder. */
    private fun delete(plan: RecordingPlan) {
        (getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(PlanScheduler.recordIntent(this, plan.id))
        val store = ScheduleStore(this)
        // Filtered by id, so every stored plan with that id is dropped.
        store.saveRecordings(store.recordings().filterNot { it.id == plan.id })
        // Rebuilt from the store so that the deleted row disappears.
        show()
    }
}
