/*
 * Checks how LicenceErrors reads licence server replies, given here as a LicenceServerBody with an
 * HTTP code, status, error word and token. It also checks how an error becomes a message: blocked,
 * revoked and unknown device each come from either the status or the error word.
 */
package app.zenrinia

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LicenceErrorsTest {
    /**
     * The two nulls stay unset in every case, so only the code, status, token and error vary
     * between checks.
     */
    private fun body(code: Int, status: String? = null, error: String? = null, token: String? = null) =
        LicenceServerBody(code, status, null, null, token, error)

    @Test
    fun `blocked and revoked are read from the status or the error, with or without a token`() {
        assertTrue(LicenceErrors.isBlocked(body(403, error = "blocked")))
        assertTrue(LicenceErrors.isBlocked(body(200, status = "blocked", token = "t.s")))
        assertFalse(LicenceErrors.isBlocked(body(200, status = "active", token = "t.s")))
        assertTrue(LicenceErrors.isRevoked(body(410, error = "revoked")))
        assertTrue(LicenceErrors.isRevoked(body(200, status = "revoked")))
        assertFalse(LicenceErrors.isRevoked(body(403, error = "blocked")))
    }

    @Test
    fun `an unknown device is a 404 or its error word, never a usable reply`() {
        assertTrue(LicenceErrors.isUnknownDevice(body(404)))
        assertTrue(LicenceErrors.isUnknownDevice(body(400, error = "unknown_device")))
        // A 200 reply that carries a token is usable, so its error word alone does not mark the
        // device unknown.
        assertFalse(LicenceErrors.isUnknownDevice(body(200, error = "unknown_device", token = "t.s")))
        // 500 is not 404, and "HTTP 500" is not the unknown-device word.
        assertFalse(LicenceErrors.isUnknownDevice(body(500, error = "HTTP 500")))
    }

    @Test
    fun `messages name the reason, pass unknown errors through and fall back to the HTTP code`() {
        val words = listOf("blocked", "revoked", "expired", "already_licensed", "unknown_device")
        val texts = words.map { LicenceErrors.message(400, it) }
        // Each known word maps to its own text, and none of the texts is the raw word.
        assertEquals(words.size, texts.toSet().size)
        texts.zip(words).forEach { (text, word) -> assertNotEquals(word, text) }
        // Error text that is not a known word comes back as it is. Blank or null error text falls
        // back to a message that contains the HTTP code.
        assertEquals("Bad Gateway page", LicenceErrors.message(502, "Bad Gateway page"))
        assertTrue(LicenceErrors.message(503, " ").contains("503"))
        assertTrue(LicenceErrors.message(500, null).contains("500"))
    }
}
