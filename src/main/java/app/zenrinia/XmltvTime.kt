package app.zenrinia

import java.util.Calendar
import java.util.TimeZone

/**
 * Translates XMLTV's `YYYYMMDDHHmmss +HHMM` timestamps to epoch millis with a
 * single Gregorian calendar pass anchored in UTC, then corrects for the
 * declared offset.
 */
object XmltvTime {

    private val offsetRegex = Regex("([+-])(\\d{1,2}):?(\\d{2})?")

    fun parse(raw: String?): Long? {
        if (raw.isNullOrBlank()) return null
        val text = raw.trim()

        // Collect up to 14 numeric digits; '-', ':', 'T' and spaces are
        // skipped as separators. Once the minutes are in, a '-' starts a negative offset.
        val digits = StringBuilder()
        var i = 0
        // Scanning stops once 14 digits are taken, so i then points at the offset, as with a
        // "+0100" after the seconds.
        while (i < text.length && digits.length < 14) {
            val c = text[i]
            if (c.isDigit()) {
                digits.append(c)
            } else if ((c != '-' || digits.length >= 12) && c != ':' && c != 'T' && c != ' ') {
                break // start of the offset
            }
            i++
        }
        // Date, hour and minute are required; fewer than 12 digits gives null.
        if (digits.length < 12) return null
        while (digits.length < 14) digits.append('0') // seconds are optional

        val year = digits.substring(0, 4).toIntOrNull() ?: return null
        val month = digits.substring(4, 6).toIntOrNull() ?: return null
        val day = digits.substring(6, 8).toIntOrNull() ?: return null
        val hour = digits.substring(8, 10).toIntOrNull() ?: return null
        val minute = digits.substring(10, 12).toIntOrNull() ?: return null
        val second = digits.substring(12, 14).toIntOrNull() ?: return null
        // Day is only range-checked here; the non-lenient calendar rejects days past the end of
        // the month.
        if (month !in 1..12 || day !in 1..31 || hour !in 0..23 ||
            minute !in 0..59 || second !in 0..59
        ) return null

        val utcMillis = gregorianToEpoch(year, month, day, hour, minute, second) ?: return null
        val offsetMinutes = parseOffset(text.substring(i).trim())
        // Local wall time minus its offset gives UTC: 12:00 at +0100 is 11:00 UTC.
        return utcMillis - offsetMinutes * 60_000L
    }

    /** Minutes east of UTC; falls back to 0 ("Z"/"UTC") on anything unusable. */
    private fun parseOffset(tz: String): Int {
        if (tz.isEmpty() || tz.equals("Z", true) ||
            tz.equals("UTC", true) || tz.equals("GMT", true)
        ) return 0
        val match = offsetRegex.find(tz) ?: return 0
        val sign = if (match.groupValues[1] == "-") -1 else 1
        val hours = match.groupValues[2].toIntOrNull() ?: 0
        val minutes = match.groupValues[3].toIntOrNull() ?: 0
        // The sign applies to the minutes as well: "-0330" gives -210, and "+05:30" gives 330.
        return sign * (hours * 60 + minutes)
    }

    /** Epoch millis for a UTC wall-clock instant, or null for impossible dates. */
    private fun gregorianToEpoch(
        year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int,
    ): Long? = try {
        Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            isLenient = false // Feb 30 → null
            // clear() also zeroes milliseconds, so results are whole seconds.
            clear()
            set(year, month - 1, day, hour, minute, second)
        }.timeInMillis
    } catch (e: IllegalArgumentException) {
        // A non-lenient Calendar reports invalid fields with IllegalArgumentException when the
        // time is computed.
        null
    }
}
