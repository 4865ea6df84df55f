/*
 * Drives LicenceMachine.decide, a pure function of the time, the device id, stored and server
 * claims, the local trial start and two flags, and checks the LicenceDecision it returns. The
 * decide helper gives every input a default, so each test states only what differs: no claims, a
 * local trial started sixty days ago, no block and no paywall. It also passes, as its own
 * argument, whether server claims were given. claims builds TokenClaims issued thirty days before
 * their expiry, for dev-1 unless told otherwise.
 */
package app.zenrinia

import app.zenrinia.LicencePhase.BLOCKED
import app.zenrinia.LicencePhase.GRACE
import app.zenrinia.LicencePhase.LICENSED
import app.zenrinia.LicencePhase.LOCKED
import app.zenrinia.LicencePhase.TRIAL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LicenceMachineTest {
    private val day = LicenceMachine.DAY_MS
    private val now = 1_750_000_000_000L
    private val longAgo = now - 60 * day

    private fun decide(
        stored: TokenClaims? = null,
        server: TokenClaims? = null,
        trialStart: Long? = longAgo,
        blocked: Boolean = false,
        paywall: Boolean = false,
        at: Long = now,
    ) = LicenceMachine.decide(at, "dev-1", stored, server, server != null, trialStart, blocked, paywall)

    private fun claims(status: String, expiresAt: Long, trialEnds: Long? = null, device: String = "dev-1") =
        TokenClaims(device, status, trialEnds, expiresAt - 30 * day, expiresAt)

    private fun assertLocked(d: LicenceDecision) {
        assertEquals(LOCKED, d.phase)
        assertFalse(d.allowsPlayback)
    }

    @Test
    fun `a fresh install starts the local trial with a 7-day countdown, armed once`() {
        val first = decide(trialStart = null)
        assertEquals(TRIAL, first.phase)
        assertTrue(first.allowsPlayback)
        assertEquals(7, first.daysRemaining)
        assertEquals(now, first.startLocalTrialAtMs)
        assertEquals(now + 7 * day, first.trialEndsAtMs)

        // Six days and one millisecond in, 1 day remains, so partial days count up; with a start
        // already saved, no new start is armed.
        val lastDay = decide(trialStart = now, at = now + 6 * day + 1)
        assertEquals(TRIAL, lastDay.phase)
        assertEquals(1, lastDay.daysRemaining)
        assertNull(lastDay.startLocalTrialAtMs)
    }

    @Test
    fun `a local trial run out, or a clock set back before its start, is locked`() {
        // Exactly seven days after the start already locks, and a start one day in the future is
        // treated as the clock set back.
        assertLocked(decide(trialStart = now - 7 * day))
        assertLocked(decide(trialStart = now + day))
    }

    @Test
    fun `blocked wins, the paywall and refused tokens lock`() {
        val good = claims("active", now + 30 * day)
        // The blocked flag outranks a good stored token, and a server status of blocked outranks
        // the paywall.
        assertEquals(BLOCKED, decide(stored = good, blocked = true).phase)
        assertEquals(BLOCKED, decide(server = claims("blocked", now + day), paywall = true).phase)
        assertFalse(decide(blocked = true).allowsPlayback)
        // Under the paywall a fresh install gets no trial, and no trial start is recorded for it.
        val paywalled = decide(trialStart = null, paywall = true)
        assertLocked(paywalled)
        assertNull(paywalled.startLocalTrialAtMs)
        assertLocked(decide(stored = good, paywall = true))
        assertLocked(decide(stored = claims("revoked", now + day)))
        assertLocked(decide(server = claims("expired", now + day)))
    }

    @Test
    fun `verified claims for this device license it, claims for another count as none`() {
        val server = decide(server = claims("active", now + 30 * day))
        assertEquals(LICENSED, server.phase)
        assertTrue(server.allowsPlayback)
        assertNull(server.daysRemaining)
        assertEquals(LICENSED, decide(stored = claims("active", now + day)).phase)
        // Claims for dev-2 count as none, and with the local trial sixty days old nothing else
        // grants playback.
        assertLocked(decide(server = claims("active", now + 30 * day, device = "dev-2")))
    }

    @Test
    fun `an expired stored token plays through its 3 grace days, then locks`() {
        // Expired one day ago leaves 2 of the 3 grace days; expired three days ago, the grace is
        // spent.
        val grace = decide(stored = claims("active", now - day))
        assertEquals(GRACE, grace.phase)
        assertTrue(grace.allowsPlayback)
        assertEquals(2, grace.daysRemaining)
        assertLocked(decide(stored = claims("active", now - 3 * day)))
        // A trial token is held to its stored expiry as well.
        assertLocked(decide(stored = claims("trial", now - 3 * day, trialEnds = now + day)))
    }

    @Test
    fun `a trial token counts down to its own end`() {
        val trial = decide(server = claims("trial", now + 30 * day, trialEnds = now + 2 * day + 5))
        assertEquals(TRIAL, trial.phase)
        assertEquals(3, trial.daysRemaining)
        // A trial token with no trial end gives no countdown, and one whose trial ends exactly now
        // locks.
        assertNull(decide(server = claims("trial", now + 30 * day)).daysRemaining)
        assertLocked(decide(server = claims("trial", now + 30 * day, trialEnds = now)))
    }
}
