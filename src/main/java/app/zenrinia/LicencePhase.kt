package app.zenrinia

/**
 * The licence states a device can be in. The screens switch over all five with no `else`,
 * so this set is closed.
 */
enum class LicencePhase {
    /** A verified licence: no banner. */
    LICENSED,

    /** A trial, counted down in days; no count means a trial with no stated end. */
    TRIAL,

    /** A stored licence past its expiry, still playing while its grace days count down. */
    GRACE,

    /** Trial or grace over, or the licence revoked: playback is refused. */
    LOCKED,

    /** The server blocked this device: the app leaves for [BlockedActivity]. */
    BLOCKED,
}
