/*
 * Builds small AlertDialogs and reports each outcome only through the callback passed in, after a
 * button is pressed and not when the builder returns. The text and PIN dialogs pass the typed
 * string on OK and null on Cancel. The PIN check in withPin and the channel unlock in
 * withChannelUnlocked both go through pin() and Prefs. The unlock also reads and adds to the
 * shared Session.unlockedChannels set. offerReminder turns a chosen option into a ReminderPlan for
 * PlanScheduler, and every input view is wrapped by pad() for padding.
 */
package app.zenrinia

import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/** Small text-input, PIN and confirmation dialogs. */
object Dialogs {

    fun text(
        activity: AppCompatActivity,
        title: String,
        message: String?,
        initial: String,
        hint: String?,
        inputType: Int,
        onResult: (String?) -> Unit,
    ) {
        val input = EditText(activity).apply {
            setText(initial); this.hint = hint
            this.inputType = inputType
            // Placing the cursor after the initial text lets the user append to it or delete from
            // the end right away.
            setSingleLine(); setSelection(text.length)
        }
        val builder = AlertDialog.Builder(activity).setTitle(title).setView(input.pad(activity))
        // A null or blank message is skipped, so the dialog shows only the title and the field.
        message?.let { if (it.isNotBlank()) builder.setMessage(it) }
        // Closing the dialog with Back or a tap outside presses neither button, so onResult is not
        // called at all in that case.
        builder.setPositiveButton(android.R.string.ok) { _, _ -> onResult(input.text.toString()) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> onResult(null) }
            .show()
        // Focus is requested after show() so the field is the active view in the dialog that is
        // now on screen.
        input.requestFocus()
    }

    fun pin(activity: AppCompatActivity, title: String, onResult: (String?) -> Unit) {
        val input = EditText(activity).apply {
            // Single line first: setSingleLine would replace the mask that the input type sets.
            setSingleLine()
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            // This limits input to four characters at most; a shorter entry still reaches onResult
            // unchanged.
            filters = arrayOf(InputFilter.LengthFilter(4))
        }
        AlertDialog.Builder(activity).setTitle(title).setView(input.pad(activity))
            .setPositiveButton(android.R.string.ok) { _, _ -> onResult(input.text.toString()) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> onResult(null) }
            .show()
        input.requestFocus()
    }

    /** Asks for the master PIN (when set) before running [onOk]. */
    fun withPin(activity: AppCompatActivity, prefs: Prefs, onOk: () -> Unit) {
        // With no PIN stored, onOk runs at once and no dialog appears.
        if (!prefs.hasPin()) {
            onOk()
            return
        }
        pin(activity, activity.getString(R.string.enter_pin)) { typed ->
            when {
                // Cancel does nothing here; only a wrong PIN shows a message.
                typed == null -> Unit
                prefs.checkPin(typed) -> onOk()
                else -> Toast.makeText(activity, R.string.pin_wrong, Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun confirm(activity: AppCompatActivity, title: String, message: String, onYes: () -> Unit) {
        AlertDialog.Builder(activity).setTitle(title).setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> onYes() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    fun offerReminder(activity: AppCompatActivity, prefs: Prefs, channel: Channel, programme: Programme) {
        val minutes = prefs.reminderLeadMinutes
        // A programme inside the lead window would make this an immediate notification.
        if (ReminderSchedule.alarmAt(programme.startMs, minutes) <= System.currentTimeMillis()) {
            Toast.makeText(activity, R.string.reminder_too_late, Toast.LENGTH_SHORT).show()
            return
        }
        // The option index matters below: choosing index 1, the switch option, sets the plan's
        // boolean to true.
        val modes = arrayOf(
            activity.getString(R.string.reminder_action),
            activity.getString(R.string.reminder_switch)
        )
        AlertDialog.Builder(activity)
            .setTitle(programme.title)
            .setItems(modes) { _, choice ->
                val plan = ReminderPlan(
                    "rem-${channel.id}-${programme.startMs}",
                    channel.id,
                    channel.name,
                    programme.title,
                    programme.startMs,
                    minutes,
                    choice == 1,
                    channel.url
                )
                PlanScheduler.scheduleReminder(activity, plan)
                Toast.makeText(activity, R.string.reminder_set, Toast.LENGTH_SHORT).show()
            }
            .show()
    }

    fun withChannelUnlocked(activity: AppCompatActivity, prefs: Prefs, channel: Channel, onOk: () -> Unit) {
        val playlistId = prefs.activePlaylistId
        // The PIN is asked only when a playlist is active and ChannelFilter reports the channel as
        // blocked; otherwise onOk runs at the end.
        if (playlistId != null && ChannelFilter.channelBlocked(
                channel, prefs.lockedChannelIds(playlistId), Session.unlockedChannels
            )) {
            // A locked channel cannot be opened until a PIN has been set.
            if (!prefs.hasPin()) {
                Toast.makeText(activity, R.string.pin_required_first, Toast.LENGTH_LONG).show()
                return
            }
            pin(activity, activity.getString(R.string.enter_pin)) { entered ->
                if (entered == null) return@pin
                if (!prefs.checkPin(entered)) {
                    Toast.makeText(activity, R.string.pin_wrong, Toast.LENGTH_SHORT).show()
                    return@pin
                }
                // Remembered in the session, so the PIN is not asked again for this channel.
                Session.unlockedChannels.add(channel.id)
                onOk()
            }
            // Returning here keeps onOk from running before the PIN dialog has been answered.
            return
        }
        onOk()
    }

    /**
     * A dialog's explanatory text as a view: AlertDialog drops its item list when a message is
     * set, so a dialog with items carries its text this way.
     */
    fun note(activity: AppCompatActivity, text: CharSequence): View =
        TextView(activity).apply { this.text = text; setTextAppearance(R.style.Text_Panda_Body) }.pad(activity)

    private fun View.pad(activity: AppCompatActivity): LinearLayout {
        // The padding is 20 dp in pixels, for example 40 px at a density of 2.0. That gives 40 px
        // on the sides, 20 px at the top and none at the bottom.
        val p = (20 * activity.resources.displayMetrics.density).toInt()
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(p, p / 2, p, 0)
            // this@pad is the wrapped view, not the LinearLayout being built.
            addView(this@pad, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }
}
