package app.zenrinia

/**
 * Timeline navigation state for the EPG guide: how many steps it has moved forward from "now".
 * RIGHT advances one step, LEFT retreats one, and LEFT with the cursor already at "now"
 * reports that to the caller.
 */
class EpgCursor {

    /** Steps advanced since "now" (0 = present). */
    var steps = 0
        /**
         * Changes only through right, left and reset, so it never drops below 0.
         */
        private set

    /**
     * No upper bound; the caller decides how far ahead is useful.
     */
    fun right() { steps++ }

    /**
     * Retreat one step. Returns true, without moving, when the cursor already sits at "now";
     * otherwise moves back and returns false.
     */
    fun left(): Boolean {
        // At 0 the cursor stays put and true tells the caller it is already at "now".
        if (steps == 0) return true
        steps--
        return false
    }

    /** Back to "now". */
    fun reset() { steps = 0 }
}
