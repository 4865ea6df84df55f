package app.zenrinia

/**
 * Pure cache-freshness decisions.
 *
 * Time-source independent (takes raw epoch-millis inputs) so the expiry logic
 * does not depend on device clocks.
 */
object CachePolicy {

    /** Converts a non-negative hour setting to millis; negative clamps to 0. */
    fun hoursToMillis(hours: Int): Long =
        hours.coerceAtLeast(0).toLong() * 60L * 60L * 1000L

    /**
     * The cache is fresh when the storage item exists AND has not aged past the
     * freshness window. A `maxAgeMs` of ≤ 0 (auto-refresh disabled) means a
     * present item is always fresh. `force` (explicit pull) is never fresh.
     * Absent items always report stale.
     *
     * @param lastModifiedMs the item's last-write timestamp.
     * @param nowMs current time in epoch millis.
     * @param maxAgeMs freshness window in millis; ≤ 0 disables auto-refresh.
     */
    fun isFresh(
        lastModifiedMs: Long,
        nowMs: Long,
        maxAgeMs: Long,
        exists: Boolean,
        force: Boolean,
    ): Boolean {
        // Order matters: force wins even over a missing item or disabled auto-refresh.
        if (force) return false
        if (!exists) return false
        if (maxAgeMs <= 0L) return true
        // The boundary is exclusive. With maxAgeMs 3_600_000, an age of exactly 3_600_000 is
        // stale. A lastModified later than now gives a negative age, which counts as fresh.
        return (nowMs - lastModifiedMs) < maxAgeMs
    }
}
