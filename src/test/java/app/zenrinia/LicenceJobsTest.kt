/*
 * Runs the licence flow through real activities. A first start begins a local trial and shows its
 * banner. The licence screen offers a buy link, a QR code, a keypad and activation. A lapsed trial
 * sends every play path to the licence screen, and a blocked flag routes start-up to the blocked
 * screen. The licence server cannot be reached, so each refresh and activation fails and leaves a
 * message. The prefs field, Session, ScheduleStore and the server's request log show that nothing
 * was stored, scheduled or streamed.
 */
package app.zenrinia

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.zenrinia.TestSteps.clickRow
import app.zenrinia.TestSteps.idle
import app.zenrinia.TestSteps.opened
import app.zenrinia.TestSteps.started
import app.zenrinia.TestSteps.toast
import app.zenrinia.TestSteps.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/**
 * The licence from the app's start: the licence server cannot be reached here, so every run
 * starts in the local trial. Nothing here makes a key or a token the app accepts.
 */
class LicenceJobsTest : StandInTest() {

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Presses the on-screen key [label]. */
    private fun LicenceActivity.key(label: String) {
        val rows = findViewById<ViewGroup>(R.id.licence_keys)
        // The keypad is a grid in which each child of licence_keys is a row of key views. The rows
        // are flattened here so a key can be found by its label.
        val keys = (0 until rows.childCount).map { rows.getChildAt(it) as ViewGroup }
            .flatMap { row -> (0 until row.childCount).map { row.getChildAt(it) as TextView } }
        keys.first { it.text.toString() == label }.performClick()
    }

    private fun LicenceActivity.press(id: Int) {
        // Waiting before the click keeps it from landing during a refresh, and waiting after lets
        // the result reach the screen.
        waitUntil { !refreshing }
        findViewById<Button>(id).performClick()
        waitUntil { !refreshing }
    }

    @Test
    fun aFreshInstallStartsItsTrialAndTheLicenceScreenRefusesWhatItCannotCheck() {
        val home = TestSteps.home(server.base())
        // The trial start is stored on the first start and is never later than now.
        assertTrue(prefs.getLocalTrialStartedAtMs()!! <= System.currentTimeMillis())
        val banner = home.findViewById<TextView>(R.id.licence_banner)
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals(app.getString(R.string.licence_banner_trial, 7), banner.text.toString())

        banner.performClick()
        val screen = opened(home, LicenceActivity::class.java)
        val buy = text(screen, R.id.licence_url)
        assertTrue(buy, buy.startsWith("https://portal.example/app/buy/?device="))
        // The QR code is drawn as a bitmap at least 512 pixels wide.
        assertTrue((screen.findViewById<ImageView>(R.id.licence_qr).drawable as BitmapDrawable).bitmap.width >= 512)
        assertEquals(app.getString(R.string.licence_status_trial, 7), text(screen, R.id.licence_status))
        // No key is stored, so there is nothing to deactivate.
        assertEquals(app.getString(R.string.licence_no_key), text(screen, R.id.licence_key))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.licence_deactivate).visibility)

        screen.press(R.id.licence_refresh)
        // Refresh cannot reach the server, so it shows some message, whose wording is not fixed
        // here.
        assertNotEquals("", text(screen, R.id.licence_message))

        // The keypad and the field feed the same key.
        screen.findViewById<View>(R.id.licence_enter).performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.licence_keypad).visibility)
        "ABCDE".forEach { screen.key(it.toString()) }
        screen.key("DEL")
        assertEquals("FLYP-ABCD", screen.findViewById<EditText>(R.id.licence_input).text.toString())
        screen.findViewById<EditText>(R.id.licence_input).setText("flyp-abcd-efgh-123")
        // Text set in the field comes back upper-cased, and the typed line ends with an
        // underscore.
        assertEquals("FLYP-ABCD-EFGH-123_", text(screen, R.id.licence_typed))
        screen.press(R.id.licence_activate)
        // A key whose last block has three characters is refused with the bad-key toast.
        assertEquals(app.getString(R.string.licence_bad_key), toast())

        screen.key("4")
        // The keypad appends to whatever the field holds, so one more digit completes the key.
        assertEquals("FLYP-ABCD-EFGH-1234", screen.findViewById<EditText>(R.id.licence_input).text.toString())
        // Clearing the message means the check below sees only what this activation writes.
        screen.findViewById<TextView>(R.id.licence_message).text = ""
        screen.press(R.id.licence_activate)
        assertNotEquals("", text(screen, R.id.licence_message))
        assertEquals(app.getString(R.string.licence_status_trial, 7), text(screen, R.id.licence_status))
        // A failed activation stores neither key nor token, and the trial status stays.
        assertNull(prefs.getLicenceKey())
        assertNull(prefs.getLicenceToken())
    }

    @Test
    fun aLapsedTrialRefusesPlaybackFromEveryListAndOpensTheLicenceScreen() {
        // Sets the trial start a minute beyond its full length, so the trial has lapsed.
        prefs.setLocalTrialStartedAtMs(System.currentTimeMillis() - LicenceMachine.LOCAL_TRIAL_MS - 60_000)
        val home = TestSteps.home(server.base(), TestSteps.xtream(server.base()))
        assertEquals(app.getString(R.string.licence_banner_locked), text(home, R.id.licence_banner))
        val list = home.findViewById<RecyclerView>(R.id.channels)
        // The live list is kept now, because the tabs below replace the adapter's list.
        val live = (list.adapter as ChannelAdapter).currentList

        clickRow(list, "Zen News")
        opened(home, LicenceActivity::class.java)

        // The guide's Record stands behind the same check: the licence screen opens and nothing is scheduled.
        home.findViewById<View>(R.id.btn_guide).performClick()
        val guide = opened(home, GuideActivity::class.java)
        idle()
        // CENTER on the focused programme opens its actions, where Record is chosen.
        TestSteps.pressKeys(guide, KeyEvent.KEYCODE_DPAD_CENTER)
        TestSteps.choose(app.getString(R.string.record_action))
        opened(guide, LicenceActivity::class.java)
        assertEquals(emptyList<RecordingPlan>(), ScheduleStore(app).recordings())

        home.findViewById<View>(R.id.tab_films).performClick()
        clickRow(list, "The Long Road")
        val details = opened(home, DetailsActivity::class.java)
        details.findViewById<View>(R.id.detail_play).performClick()
        opened(details, LicenceActivity::class.java)

        home.findViewById<View>(R.id.tab_series).performClick()
        clickRow(list, "Harbour Lights")
        val series = opened(home, SeriesActivity::class.java)
        clickRow(series.findViewById(R.id.series_list), "The Beacon")
        opened(series, LicenceActivity::class.java)

        Session.channels = live
        // MultiViewActivity starts directly with the live channels in Session. With the trial
        // lapsed, it finishes at once and opens the licence screen.
        val multi = Robolectric.buildActivity(MultiViewActivity::class.java, Intent(app, MultiViewActivity::class.java)).setup().get()
        assertTrue(multi.isFinishing)
        opened(multi, LicenceActivity::class.java)
        // No stream path was requested from any list, so no play attempt reached the server.
        assertFalse(server.requests().any { it.startsWith("/live/") || it.startsWith("/movie/") || it.startsWith("/series/") })
    }

    @Test
    fun aBlockedDeviceGoesToTheBlockedScreenWhoseRetryAsksAgain() {
        prefs.setDeviceBlocked(true)
        // A playlist is already saved, so where start-up goes is decided by the blocked flag.
        TestSteps.savePlaylist(server.base(), TestSteps.m3u(server.base()))
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Home finishes during setup and hands over to the blocked screen.
        assertTrue(home.isFinishing)
        val blocked = opened(home, BlockedActivity::class.java)
        assertEquals(app.getString(R.string.licence_blocked), text(blocked, R.id.blocked_message))

        // Each retry decides again: still blocked, the screen stays; once the flag is gone, home opens.
        val retry = blocked.findViewById<Button>(R.id.blocked_retry)
        retry.performClick()
        // Retry stays disabled while its check runs, so being enabled again means the check has
        // decided.
        waitUntil { retry.isEnabled }
        idle()
        // While still blocked, the screen stays open after the retry.
        assertFalse(blocked.isFinishing)
        prefs.setDeviceBlocked(false)
        retry.performClick()
        waitUntil { blocked.isFinishing }
        started(blocked, MainActivity::class.java)
    }
}
