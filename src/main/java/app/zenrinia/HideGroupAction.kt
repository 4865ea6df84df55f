/*
 * Hides one group by its key, using the group preferences captured when the action was created.
 */
package app.zenrinia

internal class HideGroupAction(
    private val activity: MainActivity,
    private val playlistId: String,
    private val groupPrefs: GroupPrefs,
    private val item: GroupRow,
) : () -> Unit {
    override fun invoke() = activity.hideGroup(playlistId, groupPrefs, item.key)
}
