/*
 * Describes a programme reminder and derives its alarm time.
 */
package app.zenrinia

data class ReminderPlan(
    val id: String,
    val channelId: String,
    val channelName: String,
    val title: String,
    val startMs: Long,
    val leadMinutes: Int,
    val autoSwitch: Boolean,
    val url: String
) {
    /**
     * Lead 5 on start 600000 gives 300000; negative leads count as zero.
     */
    fun alarmAt(): Long = startMs - leadMinutes.coerceAtLeast(0) * 60_000L
}
