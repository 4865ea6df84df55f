/*
 * Screen listing stored reminders by start time, where tapping a row cancels it and tapping the
 * title picks a default lead time. Each change calls show again, which rereads the store and
 * replaces the adapter.
 */
package app.zenrinia

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class RemindersActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Borrows the recordings screen layout, so its title, list and empty views are shared.
        setContentView(R.layout.activity_recordings)
        findViewById<TextView>(R.id.screen_title).text = getString(R.string.reminders_title)
        show()
    }

    private fun show() {
        val prefs = Prefs(this)
        val reminders = ScheduleStore(this).reminders().sortedBy { it.startMs }
        val list = findViewById<RecyclerView>(R.id.screen_list)
        val empty = findViewById<TextView>(R.id.screen_empty)
        empty.text = getString(R.string.reminders_empty)
        empty.visibility = if (reminders.isEmpty()) View.VISIBLE else View.GONE

        findViewById<TextView>(R.id.screen_title).setOnClickListener { chooseLead(prefs) }
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = RowAdapter(
            reminders.map { "${it.title}  ${it.channelName}" }
        ) { index ->
            PlanScheduler.cancelReminder(this, reminders[index].id)
            show()
        }
    }

    private fun chooseLead(prefs: Prefs) {
        // Lead choices in minutes; picking one saves it to prefs and redraws the list.
        val options = listOf(1, 5, 10, 15, 30)
        AlertDialog.Builder(this)
            .setTitle(R.string.reminder_lead)
            .setItems(options.map { getString(R.string.reminder_lead_value, it) }.toTypedArray()) { _, i ->
                prefs.reminderLeadMinutes = options[i]
                show()
            }
            .show()
    }
}
