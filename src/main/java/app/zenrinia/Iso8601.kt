/*
 * Parses a date-time in the strict shape the regex accepts into epoch milliseconds. parse matches
 * the whole trimmed text and rejects out-of-range clock fields itself. It then lets a non-lenient
 * UTC Calendar reject impossible dates, and finally shifts the result by the zone offset that
 * offsetMinutes computes.
 */
package app.zenrinia

import java.util.Calendar
import java.util.TimeZone

/**
 * ISO 8601 / RFC 3339 date-times, as the licence token carries them, to epoch millis, with a
 * non-lenient calendar in UTC (no java.time below API 26).
 */
object Iso8601 {

    // Date, 'T' (or a space), time, an optional fraction and an optional zone.
    private val pattern = Regex(
        "(\\d{4})-(\\d{2})-(\\d{2})[Tt ](\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d+))?([Zz]|[+-]\\d{2}:?\\d{2})?"
    )

    /**
     * Epoch millis, or null for null, blank, unparsable or impossible input (such as Feb 30).
     * The fraction keeps its milliseconds; text with no zone is read as UTC.
     */
    fun parse(text: String?): Long? {
        if (text.isNullOrBlank()) return null
        // matchEntire means any text before or after the date-time makes the parse fail.
        val m = pattern.matchEntire(text.trim())?.groupValues ?: return null
        // Index 0 of groupValues is the whole match, so groups 1 to 5 are year, month, day, hour
        // and minute.
        val (year, month, day, hour, minute) = m.subList(1, 6).map { it.toInt() }
        val second = m[6].toInt()
        // The calendar's own range checks allow a leap second of 60; a token never carries one.
        if (hour > 23 || minute > 59 || second > 59) return null
        // Example: ".5" gives 500 and ".123456" gives 123; with no fraction, the group is padded
        // to "000".
        val millis = m[7].take(3).padEnd(3, '0').toInt()
        val utc = try {
            Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
                isLenient = false
                // clear() drops the current-time fields the instance starts with, so no field left
                // unset by the next lines carries over.
                clear()
                set(year, month - 1, day, hour, minute, second)
                set(Calendar.MILLISECOND, millis)
            }.timeInMillis
        } catch (e: IllegalArgumentException) {
            // The non-lenient calendar reports impossible fields when the time is computed.
            return null
        }
        // 12:00+01:00 is 11:00 UTC: the offset is subtracted.
        return utc - offsetMinutes(m[8]) * 60_000L
    }

    /** Minutes east of UTC for "Z", "±HH:MM" or "±HHMM"; none is UTC. */
    private fun offsetMinutes(zone: String): Int {
        if (zone.isEmpty() || zone.equals("Z", ignoreCase = true)) return 0
        val digits = zone.drop(1).replace(":", "")
        // Example: "+0530" and "+05:30" both give 330, and "-0800" gives -480.
        val minutes = digits.take(2).toInt() * 60 + digits.drop(2).toInt()
        return if (zone[0] == '-') -minutes else minutes
    }
}
