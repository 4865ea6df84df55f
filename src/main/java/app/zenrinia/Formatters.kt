/*
 * Formats epoch-millisecond times as default-locale text; timeRange joins two 24-hour clock
 * values, and programmeLine puts that range before the programme title.
 */
package app.zenrinia

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Formatters {
    fun clock(ms: Long): String =
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))

    fun timeRange(startMs: Long, stopMs: Long): String =
        "${clock(startMs)} - ${clock(stopMs)}"

    fun dateTime(ms: Long): String =
        SimpleDateFormat("EEE d MMM HH:mm", Locale.getDefault()).format(Date(ms))

    fun programmeLine(programme: Programme): String =
        "${timeRange(programme.startMs, programme.stopMs)}  ${programme.title}"
}
