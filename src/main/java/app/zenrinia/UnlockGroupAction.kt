/*
 * Unlocks one group by its key, passing false to setLocked with the group preferences captured at
 * creation.
 */
package app.zenrinia

internal class UnlockGroupAction(
    private val activity: MainActivity,
    private val playlistId: String,
    private val groupPrefs: GroupPrefs,
    private val item: GroupRow,
) : () -> Unit {
    override fun invoke() = activity.setLocked(playlistId, groupPrefs, item.key, false)
}
