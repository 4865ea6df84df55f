package app.zenrinia

/** Number-key / numpad channel entry: resolve a typed number against the active list. */
object ChannelNumbers {

    /** Display number for the row at [index]: its provider number, else position + 1. */
    fun label(channels: List<Channel>, index: Int): String =
        channels.getOrNull(index)?.let { it.number ?: (index + 1) }?.toString().orEmpty()

    /**
     * Index in [channels] matching what the user typed: first by provider number; if none
     * matches, a 1-based position in the list. Returns -1 when nothing is reachable.
     */
    fun resolve(channels: List<Channel>, typed: String): Int {
        // Non-numeric, zero and negative input give -1. A provider number wins over position, and
        // when numbers repeat the first match wins. Typing "5" with no channel numbered 5 gives
        // index 4.
        val n = typed.trim().toIntOrNull() ?: return -1
        if (n <= 0) return -1
        val byNumber = channels.indexOfFirst { it.number == n }
        if (byNumber >= 0) return byNumber
        val byIndex = n - 1
        return if (byIndex in channels.indices) byIndex else -1
    }
}
