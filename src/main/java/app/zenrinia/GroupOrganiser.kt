/*
 * Turns the channel list and the saved group settings into the ordered rows of the group column,
 * each with a channel count. Channels are first cut to the ones reachable under the hidden and
 * locked rules. Each row's count then comes from the same ChannelFilter.inGroup call that lists
 * that row's channels, so a row's count and its list always agree. Moving a provider group one
 * place goes through swap, which hands the work to FavouriteLists.reorder.
 */
package app.zenrinia

/** Builds the group column. Pure: no Android. */
object GroupOrganiser {

    /**
     * The rows in column order: All, Favourites, Recent, each saved favourite list (in stored
     * order, the default list being the Favourites row), then the provider groups that are not
     * hidden. Provider groups follow [GroupPrefs.order] first, then the rest in the order they
     * first appear in [channels]. A provider row shows its saved name (or the group name), with
     * [GroupLabels.lockedSuffix] when it is locked. Each count is the number of channels the row
     * lists when opened, after hidden and locked rules, so a locked group not in [unlocked]
     * counts 0.
     */
    fun build(
        channels: List<Channel>,
        favouriteIds: Set<String>,
        recentIds: List<String>,
        groupPrefs: GroupPrefs,
        unlocked: Set<String>,
        labels: GroupLabels,
        hiddenChannelIds: Set<String> = emptySet(),
        favouriteLists: List<FavouriteList> = emptyList(),
    ): List<GroupRow> {
        // The channels are filtered once and reused for every row. A hidden channel, or a channel
        // in a locked group that is not in unlocked, therefore counts nowhere, not even under All.
        val shown = ChannelFilter.accessible(
            channels, groupPrefs.hidden, groupPrefs.locked, unlocked, hiddenChannelIds
        )
        // Each count is the size of the list that inGroup gives for the key, which is the list the
        // row shows when opened.
        fun count(key: String) =
            ChannelFilter.inGroup(shown, key, favouriteIds, recentIds, "", favouriteLists).size

        val rows = mutableListOf(
            GroupRow(GroupKeys.ALL, labels.all, count(GroupKeys.ALL), virtual = true, locked = false),
            GroupRow(GroupKeys.FAVOURITES, labels.favourites, count(GroupKeys.FAVOURITES), virtual = true, locked = false),
            GroupRow(GroupKeys.RECENT, labels.recent, count(GroupKeys.RECENT), virtual = true, locked = false),
        )
        // The default list is skipped because the Favourites row already stands for it. Every
        // other saved list gets its own virtual row, keyed by GroupKeys.favList.
        favouriteLists.filterNot { it.id == FavouriteLists.DEFAULT_ID }.forEach { list ->
            val key = GroupKeys.favList(list.id)
            rows += GroupRow(key, list.name, count(key), virtual = true, locked = false)
        }
        // Groups come from all channels, not from the filtered ones. A locked group therefore
        // still gets a row, with a count of 0, while a hidden group gets no row at all.
        val groups = channels.map { it.group }.distinct().filterNot { it in groupPrefs.hidden }
        // Saved keys whose group is gone are skipped; groups never ordered keep their first
        // appearance after the ordered ones.
        val ordered = groupPrefs.order.filter { it in groups }.distinct()
        // Example: order [B, X, A] with groups [A, B, C] gives ordered = [B, A], because X is
        // gone, and the rows come out as B, A, C.
        for (key in ordered + groups.filterNot { it in ordered }) {
            val locked = key in groupPrefs.locked
            val name = groupPrefs.names[key] ?: key
            // The locked suffix goes after the saved name, so a renamed group that is locked shows
            // its new name plus the suffix.
            rows += GroupRow(key, if (locked) name + labels.lockedSuffix else name, count(key), virtual = false, locked = locked)
        }
        return rows
    }

    /**
     * [keys] with [key] moved one place by [delta] (-1 up, +1 down). An absent key or a move past
     * either end gives a list equal to [keys].
     */
    fun swap(keys: List<String>, key: String, delta: Int): List<String> =
        FavouriteLists.reorder(keys, keys.indexOf(key), delta)
}
