/*
 * Alarm-time arithmetic and filtering of reminders still due.
 */
package app.zenrinia

object ReminderSchedule {
    fun alarmAt(startMs: Long, leadMinutes: Int): Long =
        startMs - leadMinutes.coerceAtLeast(0) * 60_000L

    /**
     * Keeps reminders whose alarm is strictly after now, earliest first.
     */
    fun pending(reminders: List<ReminderPlan>, nowMs: Long): List<ReminderPlan> =
        reminders.filter { it.alarmAt() > nowMs }.sortedBy { it.alarmAt() }
}
