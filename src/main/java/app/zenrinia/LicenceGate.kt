/*
 * Checks the stored licence decision before playback or recording and, when it refuses, sends the
 * person to the blocked screen or the licence screen.
 */
package app.zenrinia

import android.app.Activity
import android.content.Intent

/** The licence check in front of playback. */
object LicenceGate {

    /**
     * True when the current decision (local data only, no network) refuses playback; the
     * blocked screen then opens for BLOCKED, the licence screen for any other refusal. False,
     * with nothing done, when playback may go ahead.
     */
    fun deny(activity: Activity): Boolean {
        // A new LicenceRepository is built on every call, so the decision is read afresh each
        // time.
        val decision = LicenceRepository(activity).current()
        if (decision.allowsPlayback) return false
        val screen = if (decision.phase == LicencePhase.BLOCKED) BlockedActivity::class.java
        else LicenceActivity::class.java
        // The calling activity stays underneath; callers return as soon as this gives true.
        activity.startActivity(Intent(activity, screen))
        return true
    }
}
