package app.zenrinia

/**
 * A recording of [url] from [startMs] to [stopMs] (epoch ms). [path] is the recorded document's
 * URI, null until one exists. [status] moves from "scheduled" to "recording" and then to "done"
 * or "failed"; only "scheduled" plans are armed again after a reboot.
 */
data class RecordingPlan(
    val id: String,
    val title: String,
    val channelName: String,
    val url: String,
    val startMs: Long,
    val stopMs: Long,
    val path: String?,
    val status: String,
)
