package app.zenrinia

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings

/**
 * Thin wrapper over AlarmManager so reminders, recordings and post-reboot
 * restoration all use the same path.
 */
object PlanScheduler {

    const val ACTION_REMINDER = "app.zenrinia.REMINDER"
    const val ACTION_RECORD = "app.zenrinia.RECORD"
    const val EXTRA_ID = "id"

    /** Re-arm every pending reminder and recording after a reboot wiped alarms. */
    @SuppressLint("ScheduleExactAlarm")
    fun reschedule(context: Context) {
        val store = ScheduleStore(context)
        val now = System.currentTimeMillis()
        // Reminders up to a minute overdue are still re-armed; arm moves them to one second from
        // now.
        ReminderSchedule.pending(store.reminders(), now - 60_000).forEach {
            arm(context, it.alarmAt(), reminderIntent(context, it.id))
        }
        // Only scheduled recordings that started at most 15 seconds ago are restored; older ones
        // are left unarmed.
        store.recordings().filter { it.status == "scheduled" && it.startMs > now - 15_000 }.forEach {
            arm(context, it.startMs, recordIntent(context, it.id))
        }
    }

    @SuppressLint("ScheduleExactAlarm")
    fun scheduleReminder(context: Context, reminder: ReminderPlan) {
        // Stored before arming, so a reboot restore finds it even if arming fails.
        ScheduleStore(context).upsertReminder(reminder)
        arm(context, reminder.alarmAt(), reminderIntent(context, reminder.id))
    }

    fun cancelReminder(context: Context, id: String) {
        // Cancel only matches if this builds the same action, id and request code as when the
        // alarm was armed.
        ScheduleStore(context).deleteReminder(id)
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
            .cancel(reminderIntent(context, id))
    }

    @SuppressLint("ScheduleExactAlarm")
    fun scheduleRecording(context: Context, job: RecordingPlan) {
        ScheduleStore(context).upsertRecording(job)
        // If we're already inside the window, start right away.
        val now = System.currentTimeMillis()
        // A start within 5 seconds, or already past, begins recording now instead of arming an
        // alarm.
        if (job.startMs <= now + 5_000) {
            RecordingService.start(context, job.id)
        } else {
            arm(context, job.startMs, recordIntent(context, job.id))
        }
    }

    fun needsExactAlarmPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            !(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()

    /** Open the system page where the user grants exact alarms. */
    fun exactAlarmSettings(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.startActivity(
                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    @SuppressLint("ScheduleExactAlarm")
    private fun arm(context: Context, atMs: Long, intent: PendingIntent) {
        // Alarms must never kill otherwise-working startup on devices that
        // refuse an exact-alarm permission.
        try {
            val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Never set an alarm in the past.
            val safeAt = atMs.coerceAtLeast(System.currentTimeMillis() + 1_000)
            // Without the exact-alarm permission, use the inexact variant
            // instead of letting the call throw; the reminder still fires
            // close to the start time.
            val canExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                alarms.canScheduleExactAlarms()
            if (canExact) {
                try {
                    alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, safeAt, intent)
                    return
                } catch (_: Throwable) {
                    // fall through to the inexact variant
                }
            } else {
                try {
                    alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, safeAt, intent)
                    return
                } catch (_: Throwable) {
                    // retry once below
                }
            }
            // Last attempt, reached when either call above threw.
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, safeAt, intent)
        } catch (t: Throwable) {
            CrashLog.record(context, t)
        }
    }

    private fun reminderIntent(context: Context, id: String) =
        pending(context, ACTION_REMINDER, id)

    internal fun recordIntent(context: Context, id: String) =
        pending(context, ACTION_RECORD, id)

    private fun pending(context: Context, action: String, id: String): PendingIntent {
        val intent = Intent(context, PlanReceiver::class.java)
            .setAction(action)
            .putExtra(EXTRA_ID, id)
        return PendingIntent.getBroadcast(
            context, (action + id).hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
