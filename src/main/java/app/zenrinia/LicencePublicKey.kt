/*
 * Supplies the fixed public key bytes that licence tokens are checked against. Each call builds a
 * new 32-byte array, so a caller that changes its copy does not affect later calls.
 */
package app.zenrinia

/**
 * The licence server's Ed25519 public key (32 bytes).
 *
 * The product's key is not available to this build, so this holds a value that no token can
 * verify against: the encoding of y = 2, which is not a point of Ed25519 (for y = 2,
 * (y² − 1) / (d·y² + 1) has no square root mod 2^255 − 19), so it has no private key and
 * [LicenceToken.verify] fails for every token. All zeros would not do: y = 0 is a point of
 * small order. The real key goes here when the product owner supplies it.
 */
object LicencePublicKey {

    fun bytes(): ByteArray = ByteArray(32).also { it[0] = 2 }
}
