/*
 * Applies a new display name typed for a group, saves the updated group preferences and rebuilds
 * the groups.
 */
package app.zenrinia

internal class RenameGroupCallback(
    private val groupPrefs: GroupPrefs,
    private val key: String,
    private val activity: MainActivity,
    private val playlistId: String,
) : (String?) -> Unit {
    override fun invoke(value: String?) {
        val newName = value?.trim().orEmpty()
        if (newName.isEmpty()) return
        val names = groupPrefs.names.toMutableMap()
        // Renaming back to the key drops the override instead of storing it.
        if (newName == key) names.remove(key) else names[key] = newName
        activity.prefs.saveGroupPrefs(playlistId, groupPrefs.copy(names = names))
        activity.rebuildGroups()
    }
}
