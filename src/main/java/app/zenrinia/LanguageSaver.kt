package app.zenrinia

internal class LanguageSaver(
    private val audio: Boolean,
    private val activity: SettingsActivity,
) : (String?) -> Unit {
    override fun invoke(language: String?) {
        // Null (cancel) keeps the stored language; whitespace is trimmed before saving.
        val cleaned = language?.trim() ?: return
        if (audio) activity.prefs.audioLanguage = cleaned else activity.prefs.subtitleLanguage = cleaned
        activity.bindLabels()
    }
}
