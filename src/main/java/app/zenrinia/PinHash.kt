/*
 * Hashes a PIN with SHA-256 over a fixed prefix into lowercase hex, and checks a PIN against a
 * stored hash, rejecting null or blank ones.
 */
package app.zenrinia

import java.security.MessageDigest

object PinHash {

    fun hash(pin: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest("iptvpanda:$pin".toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    fun matches(pin: String, expected: String?): Boolean =
        !expected.isNullOrBlank() && hash(pin).equals(expected, ignoreCase = true)
}
