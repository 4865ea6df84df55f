package app.zenrinia

/** A named, ordered set of channel ids. */
data class FavouriteList(
    val id: String,
    val name: String,
    val channelIds: List<String>,
)
