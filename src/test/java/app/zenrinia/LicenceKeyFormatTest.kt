/*
 * Checks LicenceKeyFormat's pure text functions with literal keys: normalise maps any spelling to
 * the canonical grouped key with its FLYP prefix or to null, partial lays out a key while it is
 * typed, and mask hides its middle.
 */
package app.zenrinia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LicenceKeyFormatTest {

    @Test
    fun `normalise accepts any spelling of 12 letters and digits and refuses the rest`() {
        listOf("flyp-ab12-cd34-ef56", " AB12 CD34 EF56 ", "FLYPAB12CD34EF56", "ab12-cd34-ef56")
            .forEach { assertEquals(it, "FLYP-AB12-CD34-EF56", LicenceKeyFormat.normalise(it)) }
        // Eleven or thirteen characters, or a non-ASCII letter in place of a digit, each make
        // normalise refuse the text.
        listOf("", "FLYP-AB12-CD34-EF5", "FLYP-AB12-CD34-EF567", "FLYP-AB12-CD34-EF5É")
            .forEach { assertNull(it, LicenceKeyFormat.normalise(it)) }
    }

    @Test
    fun `partial lays out what is typed up to the group being typed`() {
        assertEquals("FLYP-____", LicenceKeyFormat.partial(""))
        assertEquals("FLYP-AB1_", LicenceKeyFormat.partial("flyp-ab1"))
        assertEquals("FLYP-AB12-C___", LicenceKeyFormat.partial("AB12C"))
        // Twelve typed give the canonical key; more are not shown.
        assertEquals(LicenceKeyFormat.normalise("AB12CD34EF56"), LicenceKeyFormat.partial("AB12CD34EF56"))
        assertEquals("FLYP-AB12-CD34-EF56", LicenceKeyFormat.partial("AB12CD34EF56GH"))
    }

    @Test
    fun `mask hides all but the prefix and the last group`() {
        assertEquals("FLYP-••••-••••-EF56", LicenceKeyFormat.mask("FLYP-AB12-CD34-EF56"))
        // Text not in key form still keeps only its last four characters, so ten characters give
        // six dots and then 7890.
        assertEquals("••••••7890", LicenceKeyFormat.mask("1234567890"))
    }
}
