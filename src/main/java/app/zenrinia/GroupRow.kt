package app.zenrinia

/**
 * One row of the group column. [key] selects the row's channels and is the key that renames,
 * hides and locks are stored under: [GroupKeys.ALL], [GroupKeys.FAVOURITES], [GroupKeys.RECENT],
 * [GroupKeys.favList] for a saved list, or the provider group name ([Channel.group]).
 * [virtual] marks every row that is not a provider group; those rows are left out of the saved
 * order and the group menu. A data class, because the adapter compares rows with `==`.
 */
data class GroupRow(
    val key: String,
    val label: String,
    /** Channels the row lists when opened. */
    val count: Int,
    val virtual: Boolean,
    /** The group is in [GroupPrefs.locked]; always false for virtual rows. */
    val locked: Boolean,
)
