package app.zenrinia

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.zenrinia.FormSteps.answer
import app.zenrinia.FormSteps.assertSettles
import app.zenrinia.FormSteps.rows
import app.zenrinia.TestSteps.choose
import app.zenrinia.TestSteps.clickRow
import app.zenrinia.TestSteps.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The home screen with the provider stand-in's M3U playlist or Xtream account and their guide. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val server = ProviderServer.start(0)
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    private lateinit var home: MainActivity

    @After
    fun stop() {
        Session.unlockedGroups.clear()
        Session.unlockedChannels.clear()
        server.stop()
    }

    private fun m3uHome() = TestSteps.home(server.base()).also { home = it }

    /** Home on the stand-in's Xtream account "demo", once its lists and guide have loaded. */
    private fun xtreamHome() {
        Session.channels = emptyList()
        EpgSession.index = EpgIndex.EMPTY
        prefs.updateSource = server.base() + "update/old/"
        prefs.savePlaylists(listOf(PlaylistSource("xc", "Demo", "xtream", server = server.base().trimEnd('/'), username = "demo", password = "demo123")))
        home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { !EpgSession.index.isEmpty && channels().adapter!!.itemCount > 0 }
    }

    private fun channels() = home.findViewById<RecyclerView>(R.id.channels)

    private fun groups() = home.findViewById<RecyclerView>(R.id.groups)

    private fun listed() = (channels().adapter as ChannelAdapter).currentList.map { it.name }

    private fun text(id: Int) = app.getString(id)

    /** Long-presses the row of [list] whose first text is [label]. */
    private fun hold(list: RecyclerView, label: String) {
        val position = rows(list).indexOfFirst { it.startsWith("$label ") || it == label }
        list.scrollToPosition(position)
        TestSteps.idle()
        list.findViewHolderForAdapterPosition(position)!!.itemView.performLongClick()
        TestSteps.idle()
    }

    /** Long-presses the channel row named [name]. */
    private fun holdChannel(name: String) {
        val position = listed().indexOf(name)
        channels().scrollToPosition(position)
        TestSteps.idle()
        channels().findViewHolderForAdapterPosition(position)!!.itemView.performLongClick()
        TestSteps.idle()
    }

    @Test
    fun liveListShowsProviderGroupsNumbersLogosAndWhatIsOnNow() {
        m3uHome()
        assertSettles(listOf("All channels 6", "Favourites 0", "Recent 0", "News 3", "Sports 2", "Kids 1")) { rows(groups()) }
        // Programmes of a full hour from the current hour are on now whatever the minute.
        val shown = rows(channels())
        assertEquals("1 Zen News Zen News Tonight", shown[0])
        assertEquals("3 Closed Feed", shown[2])
        assertEquals("10 Arena Sport Cup Final Live", shown[3])
        assertEquals(listOf("11 Goal TV", "20 Toon Time"), shown.drop(4).map { it.split(" ").take(3).joinToString(" ") })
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
        assertSettles(listOf("Quiet Harbour", "Harbour Lights")) { listed() }
        search.setText("zen")
        TestSteps.idle()
        // The guide hit carries its channel's name in place of a group.
        assertSettles(listOf("Zen News" to "News", "Zen News Tonight" to "Zen News")) {
            (channels().adapter as ChannelAdapter).currentList.map { it.name to it.group }
        }
    }

    @Test
    fun favouritesAndFavouriteLists() {
        m3uHome()
        holdChannel("World Report")
        choose(text(R.string.fav_add))
        holdChannel("Arena Sport")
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
        prefs.setPin("1234")
        hold(groups(), "Kids")
        choose(text(R.string.group_hide))
        answer("1234")
        holdChannel("Goal TV")
        choose(text(R.string.channel_hide))
        assertSettles(listOf("All channels 4", "Favourites 0", "Recent 0", "News 3", "Sports 1")) { rows(groups()) }
        assertSettles(listOf("Zen News", "World Report", "Closed Feed", "Arena Sport")) { listed() }
    }

    @Test
    fun locksGroupsAndChannelsBehindThePin() {
        m3uHome()
        // With no PIN yet, locking asks for a new one twice.
        hold(groups(), "News")
        choose(text(R.string.group_lock))
        answer("1234")
        answer("1234")
        assertSettles(listOf("All channels 3", "Favourites 0", "Recent 0", "News (locked) 0", "Sports 2", "Kids 1")) { rows(groups()) }
        clickRow(groups(), "News (locked)")
        answer("0000")
        assertEquals(text(R.string.pin_wrong), ShadowToast.getTextOfLatestToast())
        assertSettles(listOf("Arena Sport", "Goal TV", "Toon Time")) { listed() }
        clickRow(groups(), "News (locked)")
        answer("1234")
        assertSettles(listOf("Zen News", "World Report", "Closed Feed")) { listed() }

        clickRow(groups(), "Sports")
        holdChannel("Arena Sport")
        choose(text(R.string.channel_lock))
        answer("1234")
        generateSequence { shadowOf(home).nextStartedActivity }.toList()
        clickRow(channels(), "Arena Sport")
        assertEquals(null, shadowOf(home).nextStartedActivity)
        answer("1234")
        assertEquals(PlayerActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun xtreamTabsListLiveFilmsAndShowsAndAFilmOpensItsDetails() {
        xtreamHome()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.content_tabs).visibility)
        assertSettles(listOf("Zen News", "World Report", "Closed Feed", "Arena Sport", "Goal TV", "Toon Time")) { listed() }
        home.findViewById<View>(R.id.tab_films).performClick()
        TestSteps.idle()
        assertSettles(listOf("All channels 3", "Favourites 0", "Recent 0", "Drama 2", "Comedy 1")) { rows(groups()) }
        assertSettles(listOf("The Long Road", "Quiet Harbour", "Laugh Track")) { listed() }
        clickRow(channels(), "The Long Road")
        val details = Robolectric.buildActivity(DetailsActivity::class.java, FormSteps.started(home, DetailsActivity::class.java)).setup().get()
        assertEquals("The Long Road", details.findViewById<TextView>(R.id.detail_title).text.toString())
        assertEquals("2019  ·  7.2  ·  Drama", details.findViewById<TextView>(R.id.detail_meta).text.toString())
        home.findViewById<View>(R.id.tab_series).performClick()
        TestSteps.idle()
        assertSettles(listOf("Harbour Lights")) { listed() }
    }

    @Test
    fun aSeriesOpensItsEpisodeList() {
        xtreamHome()
        home.findViewById<View>(R.id.tab_series).performClick()
        TestSteps.idle()
        clickRow(channels(), "Harbour Lights")
        val series = Robolectric.buildActivity(SeriesActivity::class.java, FormSteps.started(home, SeriesActivity::class.java)).setup().get()
        val list = series.findViewById<RecyclerView>(R.id.series_list)
        waitUntil { list.adapter!!.itemCount > 0 }
        assertSettles(listOf("S01E01  The Beacon", "S01E02  Low Tide", "S02E01  Storm Warning")) {
            (list.adapter as ChannelAdapter).currentList.map { it.name }
        }
    }
}
