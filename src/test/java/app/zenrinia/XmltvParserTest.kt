/*
 * Feeds XmltvParser small XMLTV strings and checks the times and titles of the programmes it
 * reads.
 */
package app.zenrinia

import org.junit.Assert.assertEquals
import org.junit.Test

/** The guide's XMLTV reading, on documents as a provider may serve them. */
class XmltvParserTest {
    private val noonUtc = 1_740_830_400_000L // 2025-03-01T12:00:00Z

    @Test
    fun aTimeWithoutSecondsKeepsItsNegativeOffset() {
        val guide = XmltvParser.parse(
            """<tv><programme channel="a" start="202503010700 -0500" stop="202503010800 -0500"><title>Noon</title></programme></tv>"""
        )
        // 07:00 at offset -0500 is 12:00 UTC, so the programme runs from noonUtc to one hour
        // later.
        assertEquals(listOf(noonUtc to noonUtc + 3_600_000), guide.programmes.map { it.startMs to it.stopMs })
    }

    @Test(timeout = 10_000)
    fun aStrayAngleBracketEndsItsTagAndTheNextTagIsRead() {
        // The timeout fails the test if the malformed tag keeps the parser from finishing.
        val guide = XmltvParser.parse(
            """<tv><programme channel="a" start="20250301120000" stop="20250301130000"<title>Noon</title></programme>""" +
                """<programme channel="a" start="20250301130000" stop="20250301140000"><title>One</title></programme></tv>"""
        )
        assertEquals(listOf("Noon", "One"), guide.programmes.map { it.title })
    }
}
