/*
 * Handles the app's broadcasts. Boot completion re-arms all plans through PlanScheduler. A
 * reminder alarm posts a high-priority notification that opens ReminderAlertActivity, and a record
 * alarm starts RecordingService for the job id. A missing id extra, or a reminder no longer in
 * ScheduleStore, ends handling without any output.
 */
package app.zenrinia

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

/** Receives AlarmManager callbacks and BOOT to recreate alarms after reboot. */
class PlanReceiver : BroadcastReceiver() {

    /**
     * Any throwable goes to CrashLog instead of escaping onReceive, where it would crash the app;
     * the broadcast is then dropped.
     */
    override fun onReceive(context: Context, intent: Intent) {
        try {
            dispatch(context, intent)
        } catch (t: Throwable) {
            CrashLog.record(context, t)
        }
    }

    private fun dispatch(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED -> PlanScheduler.reschedule(context)
            PlanScheduler.ACTION_REMINDER -> {
                val id = intent.getStringExtra(PlanScheduler.EXTRA_ID) ?: return
                // If no stored reminder has this id, nothing is posted.
                val reminder = ScheduleStore(context).reminders().firstOrNull { it.id == id } ?: return
                notifyReminder(context, reminder)
            }
            PlanScheduler.ACTION_RECORD -> {
                val id = intent.getStringExtra(PlanScheduler.EXTRA_ID) ?: return
                RecordingService.start(context, id)
            }
        }
    }

    private fun notifyReminder(context: Context, reminder: ReminderPlan) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26; creating one with an existing id is
        // harmless, so it runs on every reminder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, "Programme reminders", NotificationManager.IMPORTANCE_HIGH)
            )
        }
        // Full-screen intent: pops the app over the TV when allowed.
        val alert = Intent(context, ReminderAlertActivity::class.java)
            .putExtra(PlanScheduler.EXTRA_ID, reminder.id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The request code and the notification id both come from the reminder id's hashCode, so a
        // second alert for the same reminder replaces the first rather than stacking.
        val pending = PendingIntent.getActivity(
            context, reminder.id.hashCode(), alert,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_tv)
            .setContentTitle(reminder.title)
            .setContentText(reminder.channelName)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setFullScreenIntent(pending, true)
            .build()
        manager.notify(reminder.id.hashCode(), notification)
    }

    companion object {
        const val CHANNEL = "flyingpanda.reminders"
    }
}
