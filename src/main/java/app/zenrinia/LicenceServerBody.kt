package app.zenrinia

/**
 * The parsed, transport-free response of one licensing call.
 */
data class LicenceServerBody(
    val httpCode: Int,
    val status: String?,
    val trialEndsAt: String?,
    val licenceKey: String?,
    val signedToken: String?,
    val error: String?
) {
    /** True for a 2xx reply that carried a token — the only body safe to act on. */
    fun usable(): Boolean = httpCode in 200..299 && !signedToken.isNullOrBlank()
}
