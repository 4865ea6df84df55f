/*
 * Opens a programme from a list: future ones offer a reminder, and others play the channel, using
 * a catch-up URL once the programme has ended.
 */
package app.zenrinia

internal class OpenProgrammeHitAction(
    private val programme: Programme,
    private val activity: MainActivity,
    private val channel: Channel,
) : () -> Unit {
    override fun invoke() {
        val now = System.currentTimeMillis()
        if (programme.startMs > now) {
            activity.offerReminder(channel, programme)
        } else {
            val past = now >= programme.stopMs
            val url = if (past) CatchupUrls.build(channel, programme, now) else null
            // The title is passed only along with a catch-up URL; live plays get null.
            activity.playListed(channel, url, programme.title.takeIf { url != null })
        }
    }
}
