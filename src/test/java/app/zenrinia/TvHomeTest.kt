/*
 * Runs MainActivity under television qualifiers with an Xtream playlist from the test server. It
 * drives the TV home by clicks and remote keys, each followed by SETTLE_MS of looper time. start
 * stores the playlist, builds the activity, drops the intents started during startup, and waits
 * until six channels are listed and the groups column holds the focus; every test starts from that
 * state. The channel names, stream ids and posters the tests expect come from the server's data
 * files.
 */
package app.zenrinia

import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.zenrinia.TestSteps.answer
import app.zenrinia.TestSteps.started
import app.zenrinia.TestSteps.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The TV home from the app's start on a television, with an Xtream playlist from the stand-in. */
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvHomeTest : StandInTest() {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var home: TvHome

    @Before
    fun start() {
        TestSteps.savePlaylist(server.base(), TestSteps.xtream(server.base()))
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // television!! holds the test to a TV home being built under these qualifiers; the test
        // fails at once otherwise.
        home = activity.television!!
        // Whatever startup launched is dropped, so started() sees only what the test itself opens.
        shadowOf(activity).clearNextStartedActivities()
        waitUntil { home.channels.size == 6 && activity.findViewById<RecyclerView>(R.id.groups).findFocus() != null }
    }

    @After
    fun stop() {
        controller.pause().stop().destroy()
    }

    @Test
    fun railMovesBetweenTheSections() {
        click(R.id.nav_movies)
        // Switching sections reloads the channel list, so the test waits until every entry has
        // that section's kind.
        waitUntil { shown(R.id.tv_browse) && home.channels.all { it.kind == Channel.KIND_VOD } }
        click(R.id.nav_shows)
        waitUntil { shown(R.id.tv_browse) && home.channels.all { it.kind == Channel.KIND_SERIES } }
        click(R.id.nav_search)
        assertTrue(shown(R.id.tv_search_panel))
        assertEquals(R.id.search, focus()?.id)
        click(R.id.nav_settings)
        assertTrue(shown(R.id.tv_settings))
        assertEquals(activity.getString(R.string.settings_title), text(R.id.tv_settings_title))
        click(R.id.nav_recordings)
        // Recordings is a separate screen, so it is checked through its intent rather than as a
        // panel on the home.
        started(activity, RecordingsActivity::class.java)
        // OK on the rail opens the item and enters its column.
        activity.findViewById<View>(R.id.nav_tv).requestFocus()
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil { shown(R.id.tv_live) && home.channels.all { it.kind == Channel.KIND_LIVE } }
        assertTrue(activity.findViewById<View>(R.id.groups).hasFocus())
    }

    @Test
    fun dpadMovesBetweenGroupsChannelsAndGuide() {
        val guide = activity.findViewById<RecyclerView>(R.id.tv_guide_list)
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        // RIGHT from the groups lands on the first guide row itself; only a second RIGHT enters a
        // row's strip.
        assertEquals(0, guide.getChildAdapterPosition(guide.focusedChild))
        assertTrue(focus()!!.id != R.id.guide_strip)
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(1, guide.getChildAdapterPosition(guide.focusedChild))
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(R.id.guide_strip, focus()!!.id)
        // The strip's scale shows the window the header names across its whole width.
        val strip = focus() as GuideRowView
        assertEquals(strip.width / TvMetrics.VISIBLE_MINUTES, strip.pxPerMin)
        // In the guide RIGHT moves the window half an hour later and LEFT back to now before leaving it.
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(window(1), text(R.id.tv_guide_when))
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(window(0), text(R.id.tv_guide_when))
        assertEquals(R.id.guide_strip, focus()!!.id)
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        // With the window back at now, the second LEFT leaves the strip for row 1 itself, and BACK
        // then returns the focus to the groups.
        assertEquals(1, guide.getChildAdapterPosition(guide.focusedChild))
        key(KeyEvent.KEYCODE_BACK)
        assertTrue(activity.findViewById<View>(R.id.groups).hasFocus())
        // The rail widens while it holds the focus and narrows as soon as the focus leaves it.
        val rail = activity.findViewById<View>(R.id.tv_rail)
        val density = activity.resources.displayMetrics.density
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(rail.hasFocus())
        // TvMetrics.rail turns the widened or narrow state and the screen density into the pixel
        // width the layout must have.
        assertEquals(TvMetrics.rail(true, density), rail.width)
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(activity.findViewById<View>(R.id.groups).hasFocus())
        assertEquals(TvMetrics.rail(false, density), rail.width)
    }

    @Test
    fun okPreviewsAChannelThenPlaysItFullscreen() {
        // Turned off so that the first OK only previews. okPlaysFullscreenAtOnceBySetting sets
        // nothing and so relies on the default playing at once.
        home.prefs.okFullscreenImmediately = false
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        // After one DOWN, row 1 is previewed, and its panel shows the channel number 2.
        assertEquals(1, home.previewIndex)
        assertEquals("2", text(R.id.tv_preview_number))
        assertNull(shadowOf(activity).nextStartedActivity)
        // The preview plays stream 102 through the account in the stream path; startsWith leaves
        // room for a query.
        waitUntil { server.requests().any { it.startsWith("/live/demo/demo123/102.m3u8") } }
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertPlayerOn("World Report")
    }

    @Test
    fun okPlaysFullscreenAtOnceBySetting() {
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        // With the default setting, the first OK on row 0 opens the player straight away.
        assertPlayerOn("Zen News")
    }

    @Test
    fun postersShowTheHeroOfTheFocusedPosterAndOpenDetails() {
        click(R.id.nav_movies)
        // The hero first shows the row's first poster; focusing the second poster is enough to
        // move it.
        waitUntil { firstPoster(1) != null }
        assertEquals("The Long Road", text(R.id.tv_hero_title))
        firstPoster(1)!!.requestFocus()
        assertEquals("Quiet Harbour", text(R.id.tv_hero_title))
        assertEquals("2021  ·  6.8  ·  Drama", text(R.id.tv_hero_meta))
        firstPoster(1)!!.performClick()
        val details = started(activity, DetailsActivity::class.java)
        assertEquals("Quiet Harbour", details.getStringExtra(DetailsActivity.EXTRA_NAME))

        click(R.id.nav_shows)
        // The wait covers the reload of the rows for the new section, whose hero starts on its
        // first show.
        waitUntil { shown(R.id.tv_browse) && text(R.id.tv_hero_title) == "Harbour Lights" }
        waitUntil { firstPoster(0) != null }
        firstPoster(0)!!.performClick()
        started(activity, SeriesActivity::class.java)
    }

    @Test
    fun playbackSectionEditsTheLanguages() {
        openSection(R.string.settings_playback)
        // Language rows name the device's language until one is set, and their labels change with
        // the value.
        row(activity.getString(R.string.settings_audio_lang, activity.getString(R.string.lang_device))).performClick()
        answer("de")
        row(activity.getString(R.string.settings_subs_lang, activity.getString(R.string.lang_device))).performClick()
        answer(" en ")
        // Cancel keeps the language.
        row(activity.getString(R.string.settings_audio_lang, "de")).performClick()
        TestSteps.press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("de", home.prefs.audioLanguage)
        assertEquals("en", home.prefs.subtitleLanguage)
        // This line asserts by itself: single throws unless exactly one text shows this label.
        row(activity.getString(R.string.settings_subs_lang, "en"))
    }

    @Test
    fun playlistsSectionEditsAPlaylistsGuideAddress() {
        openSection(R.string.settings_playlists)
        // A playlist row shows its name and, below it, either the guide address or the
        // playlist_epg text when none is set.
        row("Stand-in\n" + activity.getString(R.string.playlist_epg)).performClick()
        answer(server.base() + "guide.xml")
        assertEquals(server.base() + "guide.xml", home.prefs.playlists().single().epgUrl)
        row("Stand-in\n" + server.base() + "guide.xml")
    }

    @Test
    fun parentalSectionSetsAPinOnThePad() {
        openSection(R.string.settings_parental)
        row(activity.getString(R.string.settings_pin_set)).performClick()
        assertEquals(activity.getString(R.string.pin_new), text(R.id.tv_settings_title))
        // Five digits are pressed, yet four dots show and 1234 is stored, so the pad keeps only
        // the first four.
        for (k in listOf("1", "2", "3", "4", "5")) row(k).performClick()
        assertEquals("●●●●", (settingsList().getChildAt(0) as TextView).text.toString())
        row(activity.getString(android.R.string.ok)).performClick()
        assertTrue(home.prefs.checkPin("1234"))
        // OK returns to the parental section, which then offers to change the PIN instead of
        // setting one.
        assertEquals(activity.getString(R.string.settings_parental), text(R.id.tv_settings_title))
        row(activity.getString(R.string.settings_pin_change))
    }

    private fun assertPlayerOn(name: String) {
        started(activity, PlayerActivity::class.java)
        // The channel name is read from Session, at the index the home set before starting the
        // player.
        assertEquals(name, Session.channels[Session.index].name)
    }

    private fun openSection(title: Int) {
        click(R.id.nav_settings)
        row(activity.getString(title)).performClick()
        assertEquals(activity.getString(title), text(R.id.tv_settings_title))
    }

    private fun settingsList() = activity.findViewById<ViewGroup>(R.id.tv_settings_list)

    /**
     * Needs exactly one TextView with exactly this label; unlike TestSteps.row, it neither scrolls
     * nor matches substrings.
     */
    private fun row(label: String): View = TestSteps.views(settingsList()).single { it is TextView && it.text.toString() == label }

    /**
     * Works on child views, not adapter positions: the first attached row and its index-th
     * attached poster, or null until they are laid out.
     */
    private fun firstPoster(index: Int): View? =
        activity.findViewById<RecyclerView>(R.id.tv_browse_rows).getChildAt(0)
            ?.findViewById<RecyclerView>(R.id.row_list)?.getChildAt(index)

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        TestSteps.idle(SETTLE_MS)
    }

    private fun key(code: Int) = TestSteps.pressKeys(activity, code, ms = SETTLE_MS)

    private fun focus(): View? = activity.window.decorView.findFocus()

    private fun shown(id: Int) = activity.findViewById<View>(id).isShown

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * The guide's times [steps] half hours on from the half hour now, by the clock read as the assertion is made
     * (the key just pressed painted them), so a half hour that begins during the test moves both alike.
     */
    private fun window(steps: Int) = TestSteps.ruler(GuideNavigator.floorHalfHour(System.currentTimeMillis()) + steps * 30 * 60_000L)

    private companion object {
        /** What a click or key is given to settle: past the group column's 150 ms focus debounce. */
        const val SETTLE_MS = 200L
    }
}
