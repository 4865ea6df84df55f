/*
 * Persists reminders and recordings together as one JSON file in app-private storage. Every
 * accessor rereads and parses the whole file, and every save rewrites both lists, so saving one
 * kind first reads the other back to keep it. Upserts drop any entry with the same id and append
 * the new one at the end.
 */
package app.zenrinia

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class ScheduleStore(context: Context) {
    /**
     * Both lists share this single file, under reminders and recordings keys.
     */
    private val file = File(context.applicationContext.filesDir, "schedules.json")

    /**
     * Each call parses the full file and keeps only the reminders half.
     */
    fun reminders(): List<ReminderPlan> = read().first
    fun recordings(): List<RecordingPlan> = read().second

    /**
     * Reads the current recordings before writing, so they survive a reminder save.
     */
    fun saveReminders(reminders: List<ReminderPlan>) = write(reminders, recordings())
    fun saveRecordings(recordings: List<RecordingPlan>) = write(reminders(), recordings)

    /**
     * Replacing by id moves the plan to the end of the stored order.
     */
    fun upsertReminder(reminder: ReminderPlan) =
        saveReminders(reminders().filterNot { it.id == reminder.id } + reminder)

    fun deleteReminder(id: String) =
        saveReminders(reminders().filterNot { it.id == id })

    fun upsertRecording(job: RecordingPlan) =
        saveRecordings(recordings().filterNot { it.id == job.id } + job)

    private fun read(): Pair<List<ReminderPlan>, List<RecordingPlan>> {
        // No file yet means nothing scheduled, not an error.
        if (!file.exists()) return emptyList<ReminderPlan>() to emptyList()
        return try {
            val root = JSONObject(file.readText())
            val reminders = ArrayList<ReminderPlan>()
            val reminderArray = root.optJSONArray("reminders") ?: JSONArray()
            for (index in 0 until reminderArray.length()) {
                // Entries that are not JSON objects are skipped; absent fields fall back to empty
                // strings, zero, false, or a five-minute lead.
                val item = reminderArray.optJSONObject(index) ?: continue
                reminders += ReminderPlan(
                    id = item.optString("id"),
                    channelId = item.optString("channelId"),
                    channelName = item.optString("channelName"),
                    title = item.optString("title"),
                    startMs = item.optLong("startMs"),
                    leadMinutes = item.optInt("leadMinutes", 5),
                    autoSwitch = item.optBoolean("autoSwitch"),
                    url = item.optString("url")
                )
            }
            val recordings = ArrayList<RecordingPlan>()
            val recordingArray = root.optJSONArray("recordings") ?: JSONArray()
            for (index in 0 until recordingArray.length()) {
                val item = recordingArray.optJSONObject(index) ?: continue
                // A blank path becomes null and a blank status becomes scheduled.
                recordings += RecordingPlan(
                    id = item.optString("id"),
                    title = item.optString("title"),
                    channelName = item.optString("channelName"),
                    url = item.optString("url"),
                    startMs = item.optLong("startMs"),
                    stopMs = item.optLong("stopMs"),
                    path = item.optString("path").takeIf(String::isNotBlank),
                    status = item.optString("status").ifBlank { "scheduled" }
                )
            }
            reminders to recordings
        } catch (_: Exception) {
            // Any parse failure, such as malformed JSON, yields both lists empty.
            emptyList<ReminderPlan>() to emptyList()
        }
    }

    /**
     * A null path is dropped by JSONObject.put, and read turns the missing key back into null.
     */
    private fun write(reminders: List<ReminderPlan>, recordings: List<RecordingPlan>) {
        val reminderArray = JSONArray()
        reminders.forEach { plan ->
            reminderArray.put(
                JSONObject()
                    .put("id", plan.id).put("channelId", plan.channelId)
                    .put("channelName", plan.channelName).put("title", plan.title)
                    .put("startMs", plan.startMs).put("leadMinutes", plan.leadMinutes)
                    .put("autoSwitch", plan.autoSwitch).put("url", plan.url)
            )
        }
        val recordingArray = JSONArray()
        recordings.forEach { plan ->
            recordingArray.put(
                JSONObject()
                    .put("id", plan.id).put("title", plan.title)
                    .put("channelName", plan.channelName).put("url", plan.url)
                    .put("startMs", plan.startMs).put("stopMs", plan.stopMs)
                    .put("path", plan.path).put("status", plan.status)
            )
        }
        // Overwrites the whole file in one call, so the two lists always land together.
        file.writeText(
            JSONObject()
                .put("reminders", reminderArray)
                .put("recordings", recordingArray)
                .toString()
        )
    }
}
