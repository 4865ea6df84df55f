package app.zenrinia

// Sets a playlist's own EPG URL (a blank value clears it) and reopens the playlists section.
internal class EditPlaylistEpgCallback(private val source: PlaylistSource, private val home: TvHome) : (String?) -> Unit {
    override fun invoke(value: String?) {
        // Blank or whitespace-only input becomes null and clears the playlist's EPG URL.
        val newUrl = value?.trim()?.takeIf { it.isNotBlank() }
        val updated = source.copy(epgUrl = newUrl)
        // Only the entry with a matching id is replaced and order is kept; with no match the list
        // is saved unchanged.
        home.prefs.savePlaylists(home.prefs.playlists().map { if (it.id == source.id) updated else it })
        home.showSection("playlists")
    }
}
