/*
 * Takes a name typed into a dialog and saves a new favourite list holding only this channel, then
 * rebuilds and refilters the groups.
 */
package app.zenrinia

internal class AddToFavouriteListCallback(
    private val channel: Channel,
    private val activity: MainActivity,
    private val playlistId: String,
    private val lists: List<FavouriteList>,
) : (String?) -> Unit {
    override fun invoke(value: String?) {
        val name = value?.trim().orEmpty()
        // Null or whitespace-only input saves nothing.
        if (name.isEmpty()) return
        val list = FavouriteList(
            "fl-${System.currentTimeMillis()}",
            name,
            listOf(channel.id),
        )
        activity.prefs.saveFavouriteLists(playlistId, lists + list)
        activity.rebuildGroups()
        activity.applyFilter()
    }
}
