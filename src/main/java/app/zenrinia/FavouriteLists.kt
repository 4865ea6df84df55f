package app.zenrinia

/** Pure operations on the list of favourite lists. */
object FavouriteLists {
    /** Id of the default list. */
    const val DEFAULT_ID = "default"

    /** Moves the element at [index] by [delta]; no-op when either position is out of range. */
    fun reorder(ids: List<String>, index: Int, delta: Int): List<String> {
        // For example, reorder([a, b, c], 0, 1) gives [b, a, c], and a negative delta moves the
        // element earlier.
        val target = index + delta
        if (index !in ids.indices || target !in ids.indices) return ids
        return ids.toMutableList().apply { add(target, removeAt(index)) }
    }

    /**
     * Sets whether [channelId] belongs to [list]. Adding places it at the top of
     * the list's channel order; removing keeps the others in place.
     */
    fun withChannel(list: FavouriteList, channelId: String, include: Boolean): FavouriteList {
        // Filtering first removes every copy of channelId. Re-adding an existing channel moves it
        // to the top instead of duplicating it.
        val others = list.channelIds.filterNot { it == channelId }
        return list.copy(channelIds = if (include) listOf(channelId) + others else others)
    }
}
