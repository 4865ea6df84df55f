package app.zenrinia

/**
 * Debounce for a key offered as focus moves: each [offer] replaces any pending key and
 * restarts the delay. Time is passed in by the caller.
 */
class GroupFocus(private val delayMs: Long = DEBOUNCE_MS) {

    private var pending: String? = null
    private var dueAt = 0L

    fun offer(key: String, nowMs: Long) {
        pending = key
        // With the default 150 ms, an offer at 1000 is due at 1150; another offer at 1100 pushes
        // it to 1250.
        dueAt = nowMs + delayMs
    }

    /** The key due at [nowMs], cleared once it fires — released at most once until the next offer. */
    fun poll(nowMs: Long): String? {
        val key = pending ?: return null
        // Before the due time the key stays pending.
        if (nowMs < dueAt) return null
        pending = null
        return key
    }

    companion object {
        const val DEBOUNCE_MS = 150L
    }
}
