/*
 * Tests PlaylistsActivity as MainActivity opens it with btn_playlist. Home is set up on the served
 * M3U, any extra playlists are saved to prefs, and the screen is built from the captured intent.
 * Rows are read as text, row buttons are pressed, and dialogs are answered with TestSteps.answer.
 * backHome hands the screen's result to home, after which the tests watch home reload its lists or
 * its guide.
 */
package app.zenrinia

import android.app.Activity
import android.content.Intent
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.zenrinia.TestSteps.answer
import app.zenrinia.TestSteps.waitUntil
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The playlists screen as home opens it, against the provider stand-in. */
class PlaylistsTest : StandInTest() {
    /**
     * An Xtream login on the same server, with id xc and name Demo, for tests that need a second
     * playlist.
     */
    private val demo = TestSteps.xtream(server.base()).copy(id = "xc", name = "Demo")
    private lateinit var home: MainActivity
    private lateinit var opened: Intent

    /** Home on the stand-in's M3U playlist, with [extra] saved after it, opens its playlists screen. */
    private fun playlists(vararg extra: PlaylistSource): PlaylistsActivity {
        home = TestSteps.home(server.base())
        // Appended after home has loaded, so the first row stays the active M3U playlist.
        prefs.savePlaylists(prefs.playlists() + extra)
        home.findViewById<View>(R.id.btn_playlist).performClick()
        opened = TestSteps.started(home, PlaylistsActivity::class.java)
        return Robolectric.buildActivity(PlaylistsActivity::class.java, opened).setup().get()
    }

    private fun PlaylistsActivity.rows() = TestSteps.rows(findViewById(R.id.playlist_list))

    private fun PlaylistsActivity.row(index: Int) =
        findViewById<RecyclerView>(R.id.playlist_list).findViewHolderForAdapterPosition(index)!!.itemView

    /** Presses the button [id] on the row [index]. */
    private fun PlaylistsActivity.press(index: Int, id: Int) {
        row(index).findViewById<View>(id).performClick()
        // Idles so the dialog or refresh the button started has run before the test goes on.
        TestSteps.idle()
    }

    /** Home takes the screen's result, as its launcher delivers it. */
    private fun PlaylistsActivity.backHome() {
        assertEquals(Activity.RESULT_OK, shadowOf(this).resultCode)
        shadowOf(home).receiveResult(opened, Activity.RESULT_OK, null)
    }

    @Test
    fun addsAnXtreamLoginThatBecomesActive() {
        val screen = playlists()
        // A row's text joins the name, the active marker, the type and the channel and group
        // counts.
        assertTrue(screen.rows()[0].startsWith("Stand-in · active M3U address 6 channels, 3 groups"))
        screen.findViewById<View>(R.id.btn_add_xtream).performClick()
        // The fourth field of the add dialog is the password, so it is masked.
        assertTrue(TestSteps.fields()[3].transformationMethod is PasswordTransformationMethod)
        // Answers name, server, username and password in field order; saving finishes the screen.
        answer("Demo", server.base(), "demo", "demo123")
        waitUntil { screen.isFinishing }
        assertEquals(listOf("Stand-in", "Demo"), prefs.playlists().map { it.name })
        screen.backHome()
        waitUntil { home.findViewById<View>(R.id.content_tabs).visibility == View.VISIBLE }
        // Home switches to the new login, and its first live row is channel 101.
        waitUntil { (home.findViewById<RecyclerView>(R.id.channels).adapter as ChannelAdapter).currentList.firstOrNull()?.id == "101" }
    }

    @Test
    fun editsANameAndThePlaylistsOwnGuideAddress() {
        val screen = playlists()
        screen.press(0, R.id.playlist_edit)
        // The third answer is the playlist's own guide address, which home downloads and lists in
        // EpgSession.urls.
        answer("Evening TV", server.base() + "playlist.m3u", server.base() + "guide.xml.gz")
        assertTrue(screen.rows()[0].startsWith("Evening TV · active"))
        screen.backHome()
        waitUntil { "/guide.xml.gz" in server.requests() }
        waitUntil { home.findViewById<TextView>(R.id.epg_status).text.isEmpty() }
        assertEquals(listOf(server.base() + "guide.xml.gz"), EpgSession.urls)
    }

    @Test
    fun refreshesAPlaylistAndSwitchesToIt() {
        val screen = playlists(demo)
        // An Xtream playlist that was never loaded shows playlist_not_loaded until refresh fetches
        // its counts.
        assertTrue(screen.rows()[1].startsWith("Demo Xtream Codes " + app.getString(R.string.playlist_not_loaded)))
        screen.press(1, R.id.playlist_refresh)
        waitUntil { screen.rows()[1].startsWith("Demo Xtream Codes 10 channels, 6 groups") }
        // Clicking a row makes that playlist active and closes the screen.
        screen.row(1).performClick()
        assertEquals("xc", prefs.activePlaylistId)
        assertTrue(screen.isFinishing)
        screen.backHome()
        waitUntil { home.findViewById<View>(R.id.content_tabs).visibility == View.VISIBLE }
    }

    @Test
    fun switchingFromAFilmTabToAnM3uPlaylistLandsOnTheLiveList() {
        home = TestSteps.home(server.base(), demo)
        prefs.savePlaylists(prefs.playlists() + TestSteps.m3u(server.base()))
        // The films tab is chosen first, so the switch must bring home back to the live list.
        home.findViewById<View>(R.id.tab_films).performClick()
        home.findViewById<View>(R.id.btn_playlist).performClick()
        opened = TestSteps.started(home, PlaylistsActivity::class.java)
        val screen = Robolectric.buildActivity(PlaylistsActivity::class.java, opened).setup().get()
        assertTrue(screen.rows()[1].startsWith("Stand-in"))
        screen.row(1).performClick()
        screen.backHome()
        // Waits for home's first row to settle on channel 1 of the M3U list.
        TestSteps.assertSettles("1 Zen News Zen News Tonight") { TestSteps.rows(home.findViewById(R.id.channels)).firstOrNull() }
        // The phone's bottom navigation also returns to its TV item.
        assertEquals(R.id.phone_nav_tv, home.findViewById<BottomNavigationView>(R.id.phone_nav).selectedItemId)
    }

    @Test
    fun deletesTheActivePlaylist() {
        val screen = playlists(demo)
        // Deleting the active playlist makes the remaining one active and removes its folder under
        // filesDir/playlists.
        screen.press(0, R.id.playlist_delete)
        answer()
        assertEquals(listOf("Demo · active"), screen.rows().map { it.substringBefore(" Xtream") })
        assertEquals("xc", prefs.activePlaylistId)
        assertFalse(File(app.filesDir, "playlists/stand-in").exists())
    }
}
