/*
 * Decides the licence phase from facts that LicenceRepository supplies: the time, the device id,
 * the stored and server claims, whether the server is reachable, the local trial start and two
 * stored flags. decide runs an ordered list of rules and returns a LicenceDecision. trial and days
 * build the time-limited results. The only request back to the caller is startLocalTrialAtMs, set
 * when a local trial begins.
 */
package app.zenrinia

import kotlin.math.ceil

/**
 * The pure licence decision: no clock, no storage, no Android. [LicenceRepository] hands in
 * what it knows and stores what the decision asks it to.
 */
object LicenceMachine {

    const val DAY_MS = 86_400_000L

    /** The local trial, used while the licence server cannot be reached, lasts 7 days. */
    const val LOCAL_TRIAL_MS = 7 * DAY_MS

    /** A stored token keeps playing for 3 days after its expiry. */
    const val GRACE_MS = 3 * DAY_MS

    fun blocked(): LicenceDecision = LicenceDecision(LicencePhase.BLOCKED, false, null, null, null)

    fun locked(): LicenceDecision = LicenceDecision(LicencePhase.LOCKED, false, null, null, null)

    /**
     * Rules in order, the first match wins: a stored blocked flag; blocked claims; the paywall
     * flag; expired or revoked claims; a trial token's end; a licence token's expiry, then its
     * grace; with no usable claims, the local trial from [localTrialStartedAtMs] (started
     * [now] when not yet armed). Whatever has run out is LOCKED.
     */
    fun decide(
        now: Long,
        deviceId: String,
        storedClaims: TokenClaims?,
        serverClaims: TokenClaims?,
        serverReachable: Boolean,
        localTrialStartedAtMs: Long?,
        storedDeviceBlocked: Boolean,
        storedPaywallRequired: Boolean,
    ): LicenceDecision {
        // Checked before any claims, so a stored block holds even when the server now sends
        // different claims.
        if (storedDeviceBlocked) return blocked()
        // Fresh claims from a reachable server win over the stored token; claims for another
        // device count as none.
        val fresh = serverReachable && serverClaims != null
        // Server claims replace the stored claims only when the server is reachable. If those
        // server claims name another device, the result is null and the local-trial branch runs,
        // even when the stored claims would have matched.
        val claims = (if (fresh) serverClaims else storedClaims)?.takeIf { it.deviceId == deviceId }
        if (claims?.status == "blocked") return blocked()
        // The paywall comes after both blocked checks, so a blocked device gets BLOCKED rather
        // than LOCKED.
        if (storedPaywallRequired) return locked()
        if (claims == null) {
            // Example: with a trial armed at day 0, at day 6.5 there is 1 day left; at day 7,
            // trial gives null and the result is LOCKED.
            val start = localTrialStartedAtMs ?: now
            // The trial runs from its start for LOCAL_TRIAL_MS; a clock set back before the start
            // counts as outside it.
            if (now < start) return locked()
            val decision = trial(now, start + LOCAL_TRIAL_MS) ?: return locked()
            // Only an unarmed trial sets startLocalTrialAtMs to now, which asks the repository to
            // store it.
            return if (localTrialStartedAtMs == null) decision.copy(startLocalTrialAtMs = now) else decision
        }
        if (claims.status == "expired" || claims.status == "revoked") return locked()
        // A stored token is worth nothing once its grace has run out, whatever it says.
        val graceEnd = claims.expiresAtMs + GRACE_MS
        // Fresh claims skip this check. Example: a stored token that expires on day 10 stops
        // playing on day 13.
        if (!fresh && now >= graceEnd) return locked()
        if (claims.status == "trial") {
            val end = claims.trialEndsAtMs
                ?: return LicenceDecision(LicencePhase.TRIAL, true, null, null, null)
            return trial(now, end) ?: locked()
        }
        // Fresh claims are LICENSED even after expiresAtMs. Stored claims are LICENSED only before
        // it, and GRACE from then until graceEnd.
        if (fresh || now < claims.expiresAtMs) {
            return LicenceDecision(LicencePhase.LICENSED, true, null, null, null)
        }
        // Example: 1.2 days before graceEnd, the count shows 2 days.
        return LicenceDecision(LicencePhase.GRACE, true, null, days(graceEnd - now), null)
    }

    /** TRIAL while [now] is before [end], counting the days left; null once it has ended. */
    private fun trial(now: Long, end: Long): LicenceDecision? =
        if (now < end) LicenceDecision(LicencePhase.TRIAL, true, end, days(end - now), null)
        else null

    /** Whole days left, rounded up, so a period that has not ended never shows 0. */
    private fun days(remainingMs: Long): Int = ceil(remainingMs.toDouble() / DAY_MS).toInt()
}
