package app.zenrinia

/**
 * Plain value holder; only trialEndsAtMs may be null, and the other timestamps are always present.
 */
data class TokenClaims(
    val deviceId: String,
    val status: String,
    val trialEndsAtMs: Long?,
    val issuedAtMs: Long,
    val expiresAtMs: Long,
)
