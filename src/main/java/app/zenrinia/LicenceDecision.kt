/*
 * Records the outcome of a licence check, including playback permission and trial timing.
 */
package app.zenrinia

data class LicenceDecision(
    val phase: LicencePhase,
    val allowsPlayback: Boolean,
    val trialEndsAtMs: Long?,
    val daysRemaining: Int?,
    val startLocalTrialAtMs: Long?,
)
