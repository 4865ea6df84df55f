/*
 * Builds and shows a dialog for a channel and one programme, or for no programme at all. The body
 * text is the programme's time range, title and description, or a fixed message when there is no
 * programme. The actions are collected as label and callback pairs, so the index of the tapped
 * item leads straight back to the callback it runs.
 */
package app.zenrinia

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

object ProgrammeDialog {

    /** Shows what is on a channel and offers the actions that apply. */
    fun show(
        activity: AppCompatActivity,
        channel: Channel,
        programme: Programme?,
        onLive: () -> Unit,
        onCatchup: (String) -> Unit,
        onRemind: (() -> Unit)? = null,
        onRecord: (() -> Unit)? = null,
    ) {
        val now = System.currentTimeMillis()
        // With no programme this stays null, and the catch-up action is then left out.
        val catchupUrl = programme?.let { CatchupUrls.build(channel, it, now) }

        val body = buildString {
            if (programme == null) {
                append(activity.getString(R.string.no_programme))
            } else {
                append(Formatters.timeRange(programme.startMs, programme.stopMs))
                append("\n")
                append(programme.title)
                if (programme.description.isNotBlank()) {
                    append("\n\n")
                    append(programme.description)
                }
                // A programme that starts after now gets an extra note at the end of the body.
                if (programme.startMs > now) append("\n\n").append(activity.getString(R.string.programme_later))
            }
        }

        // Action labels paired with what each one does.
        val actions = mutableListOf<Pair<String, () -> Unit>>()
        // Catch-up needs both a URL and a programme that has already started. For a programme
        // running from 10:00 to 11:00, a time of 10:30 gives the play-from-start label and 11:05
        // gives the catch-up label.
        if (catchupUrl != null && programme != null && now >= programme.startMs) {
            // Still airing: restart from the beginning; already over: play the catch-up.
            val label = if (now < programme.stopMs)
                activity.getString(R.string.play_from_start)
            else
                activity.getString(R.string.play_catchup)
            actions += label to { onCatchup(catchupUrl) }
        }
        // Watch live is always offered. Remind and record appear only when their callbacks are
        // passed in.
        actions += activity.getString(R.string.watch_live) to onLive
        if (onRemind != null) actions += activity.getString(R.string.reminder_action) to onRemind
        if (onRecord != null) actions += activity.getString(R.string.record_action) to onRecord

        // Tapping an item runs the callback paired with it at the same index. Close dismisses the
        // dialog without running anything.
        AlertDialog.Builder(activity)
            .setTitle(channel.name)
            .setView(Dialogs.note(activity, body))
            .setItems(actions.map { it.first }.toTypedArray()) { _, i -> actions[i].second() }
            .setNegativeButton(R.string.close, null)
            .show()
    }
}
