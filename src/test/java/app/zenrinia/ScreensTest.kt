/*
 * Opens screens reached from the home screen against the provider server. The tests cover a film's
 * details and its play button, a series' episode list, a multi-view of two players with the sound
 * moved by keys, and the reminder lead time set on the reminders screen reached through settings.
 * Each test builds the home screen through TestSteps, follows the activities it starts with opened
 * or started, and checks Session, the views or the server's request log.
 */
package app.zenrinia

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import app.zenrinia.TestSteps.opened
import app.zenrinia.TestSteps.choose
import app.zenrinia.TestSteps.clickRow
import app.zenrinia.TestSteps.idle
import app.zenrinia.TestSteps.started
import app.zenrinia.TestSteps.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Screens reached from the home screen, each doing one of its jobs against the provider stand-in. */
class ScreensTest : StandInTest() {

    @Test
    fun aFilmOpensItsDetailsAndPlays() {
        val home = TestSteps.home(server.base(), TestSteps.xtream(server.base()))
        home.findViewById<View>(R.id.tab_films).performClick()
        clickRow(home.findViewById(R.id.channels), "The Long Road")
        val details = opened(home, DetailsActivity::class.java)
        assertEquals("The Long Road", details.findViewById<TextView>(R.id.detail_title).text.toString())
        // The meta line joins the year, the rating and the genre, with two spaces and a middle dot
        // between each.
        assertEquals("2019  ·  7.2  ·  Drama", details.findViewById<TextView>(R.id.detail_meta).text.toString())

        details.findViewById<View>(R.id.detail_play).performClick()
        started(details, PlayerActivity::class.java)
        assertEquals(listOf("The Long Road"), Session.channels.map { it.name })
        // The film plays as a list of one entry whose URL ends with the server's movie path for id
        // 501.
        assertTrue(Session.channels[0].url.endsWith("/movie/demo/demo123/501.mp4"))
    }

    @Test
    fun aSeriesListsItsEpisodesAndPlaysOne() {
        val home = TestSteps.home(server.base(), TestSteps.xtream(server.base()))
        home.findViewById<View>(R.id.tab_series).performClick()
        clickRow(home.findViewById(R.id.channels), "Harbour Lights")
        val series = opened(home, SeriesActivity::class.java)
        assertEquals("Harbour Lights", series.findViewById<TextView>(R.id.series_title).text.toString())
        clickRow(series.findViewById(R.id.series_list), "S01E02  Low Tide")
        started(series, PlayerActivity::class.java)
        // The whole episode list goes to Session, not only the tapped episode; index 1 points at
        // S01E02 within it.
        assertEquals(listOf("S01E01  The Beacon", "S01E02  Low Tide", "S02E01  Storm Warning"), Session.channels.map { it.name })
        assertEquals(1, Session.index)
    }

    @Test
    fun multiViewPlaysTheNextChannelsAndMovesTheSound() {
        val home = TestSteps.home(server.base())
        clickRow(home.findViewById(R.id.channels), "Zen News")
        started(home, PlayerActivity::class.java)
        // The player's options start the multi-view on the list it plays.
        val controller = Robolectric.buildActivity(MultiViewActivity::class.java, Intent(app, MultiViewActivity::class.java)).setup()
        val multi = controller.get()
        // Takes the three channels from the playing one on, wrapping round: with five channels and
        // index 4, they are channels 4, 0 and 1. The base is stripped so that they match the paths
        // in server.requests().
        val streams = (0..2).map { Session.channels[(Session.index + it) % Session.channels.size].url.removePrefix(server.base().trimEnd('/')) }
        // Only the first two streams are waited for here; the third is checked only after the
        // bottom bar is shown.
        waitUntil { server.requests().containsAll(streams.take(2)) }
        fun volumes() = listOf(R.id.player0, R.id.player1).map { multi.findViewById<PlayerView>(it).player!!.volume }
        // Only the first player starts with sound.
        assertEquals(listOf(1f, 0f), volumes())

        // Right moves to the second player and centre gives it the sound, so the volumes swap.
        multi.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        multi.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals(listOf(0f, 1f), volumes())

        // Menu shows the bottom bar, after which the third channel's stream is requested.
        multi.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        assertEquals(View.VISIBLE, multi.findViewById<View>(R.id.multi_bottom).visibility)
        waitUntil { server.requests().contains(streams[2]) }
        // Runs the activity through its teardown once the checks are done.
        controller.pause().stop().destroy()
    }

    @Test
    fun theRemindersScreenFromSettingsSetsTheLeadTime() {
        val settings = TestSteps.settings(TestSteps.home(server.base())).get()
        settings.findViewById<View>(R.id.btn_reminders).performClick()
        val reminders = opened(settings, RemindersActivity::class.java)
        assertEquals(View.VISIBLE, reminders.findViewById<View>(R.id.screen_empty).visibility)
        // Tapping the title opens the lead-time choices, and idling lets that dialog show.
        reminders.findViewById<View>(R.id.screen_title).performClick()
        idle()
        choose(app.getString(R.string.reminder_lead_value, 15))
        assertEquals(15, prefs.reminderLeadMinutes)
        // Changing the lead time adds no row to the list.
        assertEquals(0, reminders.findViewById<RecyclerView>(R.id.screen_list).adapter!!.itemCount)
    }
}
