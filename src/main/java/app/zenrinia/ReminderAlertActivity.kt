/*
 * Shows a fired reminder found by the id in its intent. A reminder no longer stored closes the
 * screen, an auto-switch reminder plays at once, and any other shows a dialog whose Watch plays it
 * and whose Dismiss or cancel closes it. Playing always goes through watch, which finishes the
 * activity afterwards.
 */
package app.zenrinia

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * The alert of a fired reminder, opened from its notification (also as the full-screen intent,
 * PlanReceiver): the programme, its channel and start, with Watch and Dismiss. A reminder set to
 * switch ([ReminderPlan.autoSwitch]) plays its channel at once; one no longer stored closes it.
 */
class ReminderAlertActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = intent.getStringExtra(PlanScheduler.EXTRA_ID)
        // The same lookup as PlanReceiver's.
        val reminder = ScheduleStore(this).reminders().firstOrNull { it.id == id }
        when {
            reminder == null -> finish()
            reminder.autoSwitch -> watch(reminder)
            else -> AlertDialog.Builder(this)
                .setTitle(R.string.reminder_popup)
                .setMessage("${reminder.title}\n${reminder.channelName}  ${Formatters.clock(reminder.startMs)}")
                .setPositiveButton(R.string.reminder_watch) { _, _ -> watch(reminder) }
                .setNegativeButton(R.string.reminder_dismiss) { _, _ -> finish() }
                .setOnCancelListener { finish() }
                .show()
        }
    }

    /** Plays the reminder's channel as a one-item list, after the licence check. */
    private fun watch(reminder: ReminderPlan) {
        // When the licence check denies playback, nothing is played, but the screen still closes.
        if (!LicenceGate.deny(this)) {
            // The one-item list is built from the reminder's own fields, so no loaded playlist is
            // needed, and index 0 points at that single entry.
            Session.channels = listOf(
                Channel(
                    id = reminder.channelId, name = reminder.channelName, url = reminder.url,
                    logo = null, group = "", tvgId = null
                )
            )
            Session.index = 0
            // playUrl and playLabel are reset, so the channel list is the only thing set for the
            // player.
            Session.playUrl = null
            Session.playLabel = null
            startActivity(Intent(this, PlayerActivity::class.java))
        }
        // Finishing in every case leaves no alert behind the player or the denial.
        finish()
    }
}
