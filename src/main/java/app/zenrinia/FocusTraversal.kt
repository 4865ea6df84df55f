package app.zenrinia

/**
 * Pure D-pad traversal rules for [FocusListView], free of View/RecyclerView.
 */
object FocusTraversal {

    /**
     * The next position for a one-step move, or null if the move is a no-op/out of range.
     * An out-of-range [position] makes forward land on the first row and back on the last.
     */
    fun next(position: Int, count: Int, forward: Boolean): Int? {
        if (count <= 0) return null
        // An out-of-range start acts as a row just before or after the list. With count 5, -1
        // forward gives 0 and back gives 4; 4 forward gives null.
        val from = if (position in 0 until count) position else if (forward) -1 else count
        val to = if (forward) from + 1 else from - 1
        return to.takeIf { it in 0 until count }
    }

    /**
     * Offset from the top at which to place a child that isn't fully visible inside the
     * padded viewport, or null when it already is.
     */
    fun offsetToKeepVisible(childTop: Int, childBottom: Int, viewport: Int, padding: Int): Int? =
        when {
            viewport <= 0 -> null
            // With viewport 900 and padding 20, a child at 850..950 is placed at 300.
            childTop >= padding && childBottom <= viewport - padding -> null
            else -> (viewport / 3).coerceAtLeast(padding)
        }
}
