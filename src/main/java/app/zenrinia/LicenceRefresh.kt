package app.zenrinia

/**
 * The outcome of one licence call: the decision to render and an optional message for the
 * screen (null when there is nothing to say).
 */
data class LicenceRefresh(val decision: LicenceDecision, val message: String?)
