package app.zenrinia

// Stores the edited audio or subtitle language (trimmed; a cancel, null, keeps it) and reopens the playback section.
internal class EditLanguageCallback(private val audio: Boolean, private val home: TvHome) : (String?) -> Unit {
    override fun invoke(value: String?) {
        // Null (cancel) keeps the stored language; an empty field clears it.
        val clean = value?.trim() ?: return
        if (audio) home.prefs.audioLanguage = clean else home.prefs.subtitleLanguage = clean
        home.showSection("playback")
    }
}
