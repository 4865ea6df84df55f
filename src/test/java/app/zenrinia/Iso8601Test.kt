/*
 * Checks that Iso8601.parse turns date-times into epoch milliseconds and gives null for any text
 * it cannot read in full.
 */
package app.zenrinia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class Iso8601Test {
    private val noonUtc = 1_740_830_400_000L // 2025-03-01T12:00:00Z

    @Test
    fun `parses date-times with fractions and zones to epoch millis`() {
        assertEquals(noonUtc, Iso8601.parse("2025-03-01T12:00:00Z"))
        // A space may stand in place of T, and a time without a zone is read as UTC.
        assertEquals(noonUtc, Iso8601.parse("2025-03-01 12:00:00"))
        // Fractions are read as parts of a second and cut to milliseconds: .25 gives 250 and
        // .123456 gives 123.
        assertEquals(noonUtc + 250, Iso8601.parse("2025-03-01T12:00:00.25Z"))
        assertEquals(noonUtc + 123, Iso8601.parse("2025-03-01T12:00:00.123456z"))
        assertEquals(noonUtc, Iso8601.parse("2025-03-01T13:00:00+01:00"))
        // Offsets, with or without a colon, are taken off to reach UTC: 06:30 at -05:30 is 12:00
        // UTC.
        assertEquals(noonUtc, Iso8601.parse("2025-03-01T06:30:00-0530"))
        assertEquals(1_709_251_199_000L, Iso8601.parse("2024-02-29T23:59:59Z"))
    }

    @Test
    fun `refuses missing, impossible and malformed text`() {
        // A date alone, 29 February outside a leap year, month 13, hour 24, second 60 and trailing
        // text all give null.
        listOf(
            null, " ", "2025-03-01", "2025-02-29T12:00:00Z", "2025-13-01T12:00:00Z",
            "2025-03-01T24:00:00Z", "2025-03-01T12:00:60Z", "2025-03-01T12:00:00Zjunk", "tomorrow",
        ).forEach { assertNull(it, Iso8601.parse(it)) }
    }
}
