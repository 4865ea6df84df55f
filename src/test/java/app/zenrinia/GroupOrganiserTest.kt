/*
 * Checks two operations of GroupOrganiser. build turns channels, favourites, recents, group
 * settings, session unlocks, hidden channels and saved lists into the ordered rows of the group
 * column, each with a key, label, count and flags. swap moves one key a single place within an
 * ordering. The build case traces hidden, reordered, renamed and locked groups through to each
 * row's label and count.
 */
package app.zenrinia

import org.junit.Assert.assertEquals
import org.junit.Test

class GroupOrganiserTest {

    private val labels = GroupLabels("All", "Favourites", "Recent", " (locked)")

    private fun channel(id: String, group: String) = Channel(id, "Channel $id", "http://h/$id", null, group, null)

    private val channels = listOf(
        channel("1", "News"), channel("2", "Sport"), channel("3", "News"), channel("4", "Kids"), channel("5", "Films"),
    )

    @Test
    fun buildsFixedRowsSavedListsThenProviderGroupsWithTheirSettings() {
        val groups = GroupPrefs(
            hidden = setOf("Films"),
            order = listOf("Kids", "Gone", "Sport"),
            names = mapOf("Sport" to "Football"),
            locked = setOf("Kids"),
        )
        val lists = listOf(
            FavouriteList("default", "Favourites", listOf("1")),
            FavouriteList("l1", "Evening", listOf("3", "2", "9")),
        )
        // Channel 2 is hidden, Films is hidden and Kids is locked: only 1 and 3 can be listed.
        val rows = GroupOrganiser.build(channels, setOf("1", "2"), listOf("3", "3", "1"), groups, emptySet(), labels, setOf("2"), lists)
        // Expected order: first the three fixed rows, then saved lists except "default", then
        // groups in the saved order with the unknown "Gone" dropped, then the remaining groups
        // (News) as they appear in the channels. Evening counts 1 because, of 3, 2 and 9, channel
        // 2 is hidden and 9 does not exist. Kids keeps its renamed-free label plus the lock suffix
        // and counts 0 while locked.
        assertEquals(
            listOf(
                GroupRow("__all__", "All", 2, virtual = true, locked = false),
                GroupRow("__favorites__", "Favourites", 1, virtual = true, locked = false),
                GroupRow("__recent__", "Recent", 2, virtual = true, locked = false),
                GroupRow("__favlist__:l1", "Evening", 1, virtual = true, locked = false),
                GroupRow("Kids", "Kids (locked)", 0, virtual = false, locked = true),
                GroupRow("Sport", "Football", 0, virtual = false, locked = false),
                GroupRow("News", "News", 2, virtual = false, locked = false),
            ),
            rows,
        )

        // Unlocked for the session, the locked group counts its channels and keeps its lock mark.
        val unlocked = GroupOrganiser.build(channels, emptySet(), emptyList(), groups, setOf("Kids"), labels)
        assertEquals(GroupRow("Kids", "Kids (locked)", 1, virtual = false, locked = true), unlocked.first { it.key == "Kids" })
        // All now counts 4: no hidden channels are passed in this call, so only Films' channel 5
        // stays out.
        assertEquals(4, unlocked.first().count)
    }

    @Test
    fun swapMovesAKeyOnePlaceAndLeavesEdgesAlone() {
        val keys = listOf("a", "b", "c")
        // A delta of -1 moves the key one place toward the front, and +1 moves it toward the back.
        // Keys already at the matching end, or absent from the list, give the list back unchanged.
        assertEquals(listOf("a", "c", "b"), GroupOrganiser.swap(keys, "c", -1))
        assertEquals(listOf("b", "a", "c"), GroupOrganiser.swap(keys, "a", 1))
        assertEquals(keys, GroupOrganiser.swap(keys, "a", -1))
        assertEquals(keys, GroupOrganiser.swap(keys, "c", 1))
        assertEquals(keys, GroupOrganiser.swap(keys, "x", 1))
    }
}
