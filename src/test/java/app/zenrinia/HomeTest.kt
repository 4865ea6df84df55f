/*
 * Exercises the home screen against a local provider server. It covers group rows with counts,
 * channel rows with numbers and now-playing titles, and search across live channels, films, series
 * and guide titles. It also covers favourites and favourite lists, hiding, PIN locks and the
 * Xtream content tabs. Each test loads home through TestSteps and keeps it in the home field that
 * the helpers read. Lists are checked with assertSettles because the adapters take new lists
 * asynchronously.
 */
package app.zenrinia

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.zenrinia.TestSteps.answer
import app.zenrinia.TestSteps.assertSettles
import app.zenrinia.TestSteps.choose
import app.zenrinia.TestSteps.clickRow
import app.zenrinia.TestSteps.longPressRow
import app.zenrinia.TestSteps.rows
import app.zenrinia.TestSteps.started
import app.zenrinia.TestSteps.toast
import app.zenrinia.TestSteps.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The home screen with the provider stand-in's M3U playlist or Xtream account and their guide. */
class HomeTest : StandInTest() {
    /**
     * Set by m3uHome or xtreamHome, and every helper below reads it, so one of those must run
     * first in each test.
     */
    private lateinit var home: MainActivity

    private fun m3uHome() = TestSteps.home(server.base()).also { home = it }

    /** Home on the stand-in's Xtream account "demo", once its lists and guide have loaded. */
    private fun xtreamHome() = TestSteps.home(server.base(), TestSteps.xtream(server.base())).also { home = it }

    private fun channels() = home.findViewById<RecyclerView>(R.id.channels)

    private fun groups() = home.findViewById<RecyclerView>(R.id.groups)

    /**
     * Reads the adapter's current list instead of the views, so rows not laid out still count.
     */
    private fun listed() = (channels().adapter as ChannelAdapter).currentList.map { it.name }

    private fun text(id: Int) = app.getString(id)

    @Test
    fun liveListShowsProviderGroupsNumbersLogosAndWhatIsOnNow() {
        m3uHome()
        // Each group row reads as label and count. All counts the six channels, and the fixed rows
        // come before provider groups.
        assertSettles(listOf("All channels 6", "Favourites 0", "Recent 0", "News 3", "Sports 2", "Kids 1")) { rows(groups()) }
        // Programmes of a full hour from the current hour are on now whatever the minute.
        val shown = rows(channels())
        assertEquals("1 Zen News Zen News Tonight", shown[0])
        // A channel with nothing on now shows only its number and name.
        assertEquals("3 Closed Feed", shown[2])
        assertEquals("10 Arena Sport Cup Final Live", shown[3])
        // Only the first three words are compared, since these rows' now-playing titles are not
        // fixed here.
        assertEquals(listOf("11 Goal TV", "20 Toon Time"), shown.drop(4).map { it.split(" ").take(3).joinToString(" ") })
        // Seeing the logo request at the server shows that channel logos are fetched.
        waitUntil { "/logo/zen-news.png" in server.requests() }
        clickRow(groups(), "Sports")
        assertSettles(listOf("Arena Sport", "Goal TV")) { listed() }
    }

    @Test
    fun searchFindsChannelsFilmsSeriesAndGuideTitles() {
        xtreamHome()
        val search = home.findViewById<EditText>(R.id.search)
        search.setText("harbour")
        TestSteps.idle()
        // "harbour" matches a film and a series title regardless of case.
        assertSettles(listOf("Quiet Harbour", "Harbour Lights")) { listed() }
        search.setText("zen")
        TestSteps.idle()
        // The guide hit carries its channel's name in place of a group.
        assertSettles(listOf("Zen News" to "News", "Zen News Tonight" to "Zen News")) {
            (channels().adapter as ChannelAdapter).currentList.map { it.name to it.group }
        }
        // The guide hit's line says when it airs, with no progress bar of what its channel shows now.
        val tonight = EpgSession.index.findByTitle("Zen News Tonight", 0, Long.MAX_VALUE, 1).single()
        // The row reads number, title, the programme marker, channel and time range. findByTitle
        // returns the same programme, so the expected range matches its real times.
        assertEquals("2 Zen News Tonight ${text(R.string.search_programme)} · Zen News · ${Formatters.timeRange(tonight.startMs, tonight.stopMs)}", rows(channels())[1])
        val hit = channels().findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals(View.GONE, hit.findViewById<View>(R.id.channel_progress).visibility)
        // Nothing is found on a hidden channel, not even its programmes.
        search.setText("")
        TestSteps.idle()
        // Clearing the search first brings back the full list, so Zen News can be long-pressed.
        longPressRow(channels(), "Zen News")
        choose(text(R.string.channel_hide))
        search.setText("zen")
        TestSteps.idle()
        assertSettles(emptyList<String>()) { listed() }
    }

    @Test
    fun favouritesAndFavouriteLists() {
        m3uHome()
        longPressRow(channels(), "World Report")
        choose(text(R.string.fav_add))
        longPressRow(channels(), "Arena Sport")
        choose(text(R.string.fav_add_list))
        choose(text(R.string.fav_new_list))
        answer("Evening")
        assertSettles(listOf("All channels 6", "Favourites 1", "Recent 0", "Evening 1", "News 3", "Sports 2", "Kids 1")) { rows(groups()) }
        clickRow(groups(), "Favourites")
        assertSettles(listOf("World Report")) { listed() }
        assertEquals(View.VISIBLE, channels().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.channel_star).visibility)
        clickRow(groups(), "Evening")
        assertSettles(listOf("Arena Sport")) { listed() }
    }

    @Test
    fun hidesGroupsAndChannels() {
        m3uHome()
        // With a PIN set, hiding a group asks for it, hence the answer that follows.
        prefs.setPin("1234")
        longPressRow(groups(), "Kids")
        choose(text(R.string.group_hide))
        answer("1234")
        longPressRow(channels(), "Goal TV")
        choose(text(R.string.channel_hide))
        // Hiding Kids' one channel and Goal TV takes All from 6 to 4 and Sports to 1, and the Kids
        // row disappears.
        assertSettles(listOf("All channels 4", "Favourites 0", "Recent 0", "News 3", "Sports 1")) { rows(groups()) }
        assertSettles(listOf("Zen News", "World Report", "Closed Feed", "Arena Sport")) { listed() }
    }

    @Test
    fun locksGroupsAndChannelsBehindThePin() {
        m3uHome()
        // With no PIN yet, locking asks for a new one twice.
        longPressRow(groups(), "News")
        choose(text(R.string.group_lock))
        answer("1234")
        answer("1234")
        // A locked group's channels leave All (6 less 3), and its own row counts 0 until it is
        // unlocked.
        assertSettles(listOf("All channels 3", "Favourites 0", "Recent 0", "News (locked) 0", "Sports 2", "Kids 1")) { rows(groups()) }
        clickRow(groups(), "News (locked)")
        // A wrong PIN gives a toast, and the list keeps only the channels outside the locked
        // group.
        answer("0000")
        assertEquals(text(R.string.pin_wrong), toast())
        assertSettles(listOf("Arena Sport", "Goal TV", "Toon Time")) { listed() }
        clickRow(groups(), "News (locked)")
        answer("1234")
        // The right PIN opens the locked group for the session.
        assertSettles(listOf("Zen News", "World Report", "Closed Feed")) { listed() }

        clickRow(groups(), "Sports")
        longPressRow(channels(), "Arena Sport")
        choose(text(R.string.channel_lock))
        answer("1234")
        // Drains the activities started so far, so the checks below see only what the locked
        // channel's click starts.
        generateSequence { shadowOf(home).nextStartedActivity }.toList()
        clickRow(channels(), "Arena Sport")
        // A locked channel starts nothing until its PIN is given.
        assertEquals(null, shadowOf(home).nextStartedActivity)
        answer("1234")
        started(home, PlayerActivity::class.java)
    }

    @Test
    fun xtreamTabsListLiveFilmsAndShows() {
        xtreamHome()
        // The content tabs appear for an Xtream account, and the list starts on its live channels.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.content_tabs).visibility)
        assertSettles(listOf("Zen News", "World Report", "Closed Feed", "Arena Sport", "Goal TV", "Toon Time")) { listed() }
        home.findViewById<View>(R.id.tab_films).performClick()
        TestSteps.idle()
        // On the films tab the group rows count films: All is 3, split between Drama and Comedy.
        assertSettles(listOf("All channels 3", "Favourites 0", "Recent 0", "Drama 2", "Comedy 1")) { rows(groups()) }
        assertSettles(listOf("The Long Road", "Quiet Harbour", "Laugh Track")) { listed() }
        home.findViewById<View>(R.id.tab_series).performClick()
        TestSteps.idle()
        assertSettles(listOf("Harbour Lights")) { listed() }
    }
}
