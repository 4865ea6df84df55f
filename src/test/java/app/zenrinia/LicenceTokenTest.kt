/*
 * Checks LicenceToken.verify, which reads a token of two Base64Url parts, a UTF-8 JSON claims
 * payload and an Ed25519 signature over it, and returns TokenClaims or null. Tokens here are
 * signed with a fresh key pair made for each test instance, and the last test checks
 * LicencePublicKey's bytes with curve arithmetic.
 */
package app.zenrinia

import java.math.BigInteger
import java.security.SecureRandom

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LicenceTokenTest {
    // The test's own key pair: nothing here can sign for the app's key.
    private val privateKey = Ed25519PrivateKeyParameters(SecureRandom())
    private val publicKey = privateKey.generatePublicKey().encoded

    /**
     * Builds a token the way verify reads it: the encoded payload, a dot, then the encoded
     * signature of those same bytes.
     */
    private fun sign(payload: String): String {
        val bytes = payload.toByteArray(Charsets.UTF_8)
        val signer = Ed25519Signer().apply { init(true, privateKey); update(bytes, 0, bytes.size) }
        return Base64Url.encode(bytes) + "." + Base64Url.encode(signer.generateSignature())
    }

    private val claims = """{"device_id":"dev-\u0031","status":"active","issued_at":"2025-03-01T12:00:00Z",
        "expires_at":"2025-03-31T12:00:00Z","trial_ends_at":null,"seats":2}"""

    @Test
    fun `a token signed with the matching key gives its claims`() {
        val parsed = LicenceToken.verify(sign(claims), publicKey)
        // The epoch milliseconds of issued_at; expires_at lies thirty days later.
        val issued = 1_740_830_400_000L
        assertEquals(TokenClaims("dev-1", "active", null, issued, issued + 30 * LicenceMachine.DAY_MS), parsed)
    }

    @Test
    fun `tampered, malformed or foreign tokens are refused`() {
        val token = sign(claims)
        // Keeps the real signature but swaps in a changed payload, so the signature no longer
        // matches.
        val forged = Base64Url.encode(claims.replace("active", "lifetime").toByteArray()) +
            token.substring(token.indexOf('.'))
        assertNull(LicenceToken.verify(forged, publicKey))
        assertNull(LicenceToken.verify(token, LicencePublicKey.bytes()))
        // Each of these is validly signed yet refused: a JSON array, an object followed by extra
        // text, and an expiry moved before the issue time.
        assertNull(LicenceToken.verify(sign("[1]"), publicKey))
        assertNull(LicenceToken.verify(sign("$claims {}"), publicKey))
        assertNull(LicenceToken.verify(sign(claims.replace("2025-03-31", "2025-02-28")), publicKey))
    }

    @Test
    fun `the app's key is no point of Ed25519, so no one can sign for it`() {
        val key = LicencePublicKey.bytes()
        assertEquals(32, key.size)
        // Decompresses the key as a point: p is the field prime, d the curve constant, y the key
        // read little-endian with its top sign bit cleared, and x² is (y² − 1) divided by (d·y² +
        // 1), mod p.
        val p = BigInteger.TWO.pow(255) - BigInteger.valueOf(19)
        val d = BigInteger.valueOf(-121665).mod(p) * BigInteger.valueOf(121666).modInverse(p)
        val y = BigInteger(1, key.reversedArray()).clearBit(255)
        val y2 = y * y % p
        val x2 = (y2 - BigInteger.ONE).mod(p) * (d * y2 + BigInteger.ONE).modInverse(p) % p
        // Euler's criterion: x² has no square root, so no x completes the point.
        assertNotEquals(BigInteger.ONE, x2.modPow((p - BigInteger.ONE) / BigInteger.TWO, p))
        // An x² of zero would give the point with x = 0, so it is ruled out as well.
        assertNotEquals(BigInteger.ZERO, x2)
    }
}
