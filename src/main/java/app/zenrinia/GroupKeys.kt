package app.zenrinia

/**
 * Built-in group keys; favList prefixes a list id, and favListId strips it again or returns null
 * without it.
 */
object GroupKeys {
    const val ALL = "__all__"
    const val FAVOURITES = "__favorites__"
    const val RECENT = "__recent__"
    const val FAV_PREFIX = "__favlist__:"

    fun favList(id: String) = FAV_PREFIX + id
    fun favListId(key: String): String? =
        if (key.startsWith(FAV_PREFIX)) key.removePrefix(FAV_PREFIX) else null
}
