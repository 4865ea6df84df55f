/*
 * Chooses OK's effect: fullscreen when asked to open at once or the focused item already previews,
 * otherwise preview.
 */
package app.zenrinia

object PlaybackOk {
    enum class Action { PREVIEW, FULLSCREEN }

    fun decide(focusedIsAlreadyPreview: Boolean, openImmediately: Boolean): Action {
        if (openImmediately) return Action.FULLSCREEN
        if (!focusedIsAlreadyPreview) return Action.PREVIEW
        return Action.FULLSCREEN
    }
}
