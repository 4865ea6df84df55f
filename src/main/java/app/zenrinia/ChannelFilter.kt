package app.zenrinia

/** Pure, side-effect-free filters over a channel list. */
object ChannelFilter {

    /**
     * Channels that may be shown: drop hidden channels, hidden groups and
     * locked groups that haven't been unlocked.
     */
    fun accessible(
        channels: List<Channel>,
        hidden: Set<String>,
        locked: Set<String>,
        unlocked: Set<String>,
        hiddenChannelIds: Set<String> = emptySet(),
    ): List<Channel> = channels.filter {
        // A hidden channel or hidden group is dropped even when unlocked. A locked group shows
        // only if it is also in unlocked.
        it.id !in hiddenChannelIds &&
        it.group !in hidden && (it.group !in locked || it.group in unlocked) }

    /** Is this single channel currently blocked (locked and not unlocked)? */
    fun channelBlocked(
        channel: Channel,
        lockedChannelIds: Set<String>,
        unlockedChannelIds: Set<String>,
    ): Boolean = channel.id in lockedChannelIds && channel.id !in unlockedChannelIds

    /**
     * Channels to show for a browse [query] under the selected [groupKey].
     * For the recent group the result keeps the order of [recentIds], without
     * duplicates. [favouriteLists] resolves user list group keys.
     */
    fun inGroup(
        channels: List<Channel>,
        groupKey: String,
        favouriteIds: Set<String>,
        recentIds: List<String>,
        query: String,
        favouriteLists: List<FavouriteList> = emptyList(),
    ): List<Channel> {
        // This is non-null only when groupKey names a user favourite list.
        val favListId = GroupKeys.favListId(groupKey)
        val byGroup = when {
            groupKey == "__all__" -> channels
            groupKey == "__favorites__" -> channels.filter { it.id in favouriteIds }
            groupKey == "__recent__" -> {
                val byId = channels.associateBy { it.id }
                // distinct keeps the first occurrence. Ids with no matching channel are dropped.
                recentIds.asSequence().distinct().mapNotNull { byId[it] }.toList()
            }
            favListId != null -> {
                // An unknown list id gives an empty result. The list's order and any repeated ids
                // are kept.
                val list = favouriteLists.find { it.id == favListId }?.channelIds.orEmpty()
                val byId = channels.associateBy { it.id }
                list.mapNotNull { byId[it] }
            }
            else -> channels.filter { it.group == groupKey }
        }
        // A blank query returns the group unfiltered. Otherwise names match by case-insensitive
        // substring.
        val q = query.trim()
        if (q.isEmpty()) return byGroup
        return byGroup.filter { it.name.contains(q, ignoreCase = true) }
    }
}
