package app.zenrinia

// Stores the edited audio or subtitle language (trimmed; null becomes empty) and reopens the playback section.
internal class EditLanguageCallback(private val audio: Boolean, private val home: TvHome) : (String?) -> Unit {
    override fun invoke(value: String?) {
        // Null input stores an empty string, the same as clearing the field.
        val clean = value?.trim().orEmpty()
        if (audio) home.prefs.audioLanguage = clean else home.prefs.subtitleLanguage = clean
        home.showSection("playback")
    }
}
