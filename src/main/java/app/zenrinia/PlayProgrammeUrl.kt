/*
 * Stores the URL and the programme's title (null without a programme) in Session, then calls
 * playCurrent.
 */
package app.zenrinia


internal class PlayProgrammeUrl(
    private val programme: Programme?,
    private val activity: PlayerActivity,
) : (String) -> Unit {
    override fun invoke(url: String) {
        Session.playUrl = url
        Session.playLabel = programme?.title
        activity.playCurrent()
    }
}
