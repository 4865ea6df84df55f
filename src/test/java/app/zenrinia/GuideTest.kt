/*
 * Drives the programme guide through Robolectric. Each test plays a channel from the home list and
 * opens the guide from there. It then moves focus with the d-pad or taps, and checks the focused
 * programme, the time ruler and the player that starts. The helpers read each row's GuideRowView
 * strip, which exposes its programmes, selected index, window start, scale, scroll and now time,
 * so positions are computed instead of fixed to clock times. Session and EpgSession carry the
 * channel list, the played index, URL and label, and the guide index between screens.
 */
package app.zenrinia

import android.app.AlarmManager
import android.content.Context
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The guide as the home screen's guide button opens it, on the stand-in's playlist and XMLTV guide. */
class GuideTest : StandInTest() {

    /** Plays [channel] from the home list, then opens the guide from the home screen. */
    private fun guideWhilePlaying(channel: String, playlist: PlaylistSource = TestSteps.m3u(server.base())): GuideActivity {
        // Playing a channel first makes the guide open on that channel's row, as the first test
        // checks.
        val home = TestSteps.home(server.base(), playlist)
        TestSteps.clickRow(home.findViewById(R.id.channels), channel)
        TestSteps.started(home, PlayerActivity::class.java)
        home.findViewById<View>(R.id.btn_guide).performClick()
        return TestSteps.opened(home, GuideActivity::class.java).also { TestSteps.idle() }
    }

    /**
     * Only rows the RecyclerView has bound have a holder, so the !! fails for a row that is not
     * laid out.
     */
    private fun GuideActivity.strip(row: Int): GuideRowView =
        findViewById<RecyclerView>(R.id.guide_list).findViewHolderForAdapterPosition(row)!!
            .itemView.findViewById(R.id.guide_strip)

    /** "channel: programme" of the focused programme, or null when no row shows one. */
    private fun GuideActivity.focused(): String? = Session.channels.indices
        .firstOrNull { strip(it).selectedIndex >= 0 }
        ?.let { "${Session.channels[it].name}: ${strip(it).programmes[strip(it).selectedIndex].title}" }

    /** The ruler names the start of [row]'s focused programme, which the guide scrolled to. */
    private fun GuideActivity.assertRulerAtFocus(row: Int) {
        assertEquals(TestSteps.ruler(strip(row).programmes[strip(row).selectedIndex].startMs),
            findViewById<TextView>(R.id.guide_header).text.toString())
    }

    private fun GuideActivity.press(vararg codes: Int) = TestSteps.pressKeys(this, *codes)

    /** A tap on [row]'s timeline at the time [atMs]. */
    private fun GuideActivity.tap(row: Int, atMs: Long) {
        val strip = strip(row)
        // This inverts the strip's layout: minutes past windowStart times pxPerMin, less the
        // scroll, give the x in view coordinates. For example, 90 minutes in at 4 px per minute
        // with 100 px scrolled gives x = 260.
        val x = (atMs - strip.windowStart) / 60_000f * strip.pxPerMin - strip.scrollPx
        // A down and an up at the same point, with no movement between them, form a single tap.
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10f, 0))
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10f, 0))
        TestSteps.idle()
    }

    @Test
    fun opensOnThePlayingChannelMovesAndPlays() {
        // World Report is row 1, so the guide opens on the programme running there now and scrolls
        // the ruler to that programme's start.
        val guide = guideWhilePlaying("World Report")
        assertEquals("World Report: World Report Live", guide.focused())
        guide.assertRulerAtFocus(1)
        guide.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("World Report: Documentary Hour", guide.focused())
        // Up and down keep the start of the focused programme, also across the row without a guide.
        guide.press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("Zen News: Weather Hour", guide.focused())
        guide.press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)
        // Row 2 has no guide data, so no strip holds a selection while focus sits on it.
        assertNull(guide.focused())
        guide.press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("Arena Sport: Cup Final Live", guide.focused())
        guide.press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals("Arena Sport: Pre-Match Talk", guide.focused())
        guide.assertRulerAtFocus(3)
        // And at a start an hour earlier: at the phone ruler's scale one of these three scrolls is cut by more
        // than half a minute, whichever half hour the clock is in.
        guide.press(KeyEvent.KEYCODE_DPAD_LEFT)
        guide.assertRulerAtFocus(3)
        guide.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("Arena Sport: Pre-Match Talk", guide.focused())

        // OK on a programme that is over plays its catch-up.
        guide.press(KeyEvent.KEYCODE_DPAD_CENTER)
        TestSteps.choose(guide.getString(R.string.play_catchup))
        TestSteps.started(guide, PlayerActivity::class.java)
        assertEquals("Arena Sport", Session.channels[Session.index].name)
        // The catch-up address starts with the channel's live URL, and the play label names the
        // programme instead of the channel.
        assertTrue(Session.playUrl!!.startsWith(Session.channels[Session.index].url))
        assertEquals("Pre-Match Talk", Session.playLabel)

        // A tap on what is on now (at the now line, the guide's own reading of the clock) opens it; watch live
        // plays the channel from the guide's list.
        guide.tap(0, guide.strip(0).nowMs)
        assertEquals("Zen News: Zen News Tonight", guide.focused())
        TestSteps.choose(guide.getString(R.string.watch_live))
        TestSteps.started(guide, PlayerActivity::class.java)
        // Watch live sets index 0 and leaves playUrl null, unlike the catch-up above.
        assertEquals(0 to null, Session.index to Session.playUrl)
        assertEquals("Zen News", Session.channels[0].name)
    }

    @Test
    fun aLaterProgrammeGetsAReminderAndARecording() {
        val guide = guideWhilePlaying("Zen News")
        // The first programme whose reminder, five minutes ahead, is a minute off yet: the next one, or in the last
        // minutes of an hour the one after it. RIGHT moves to it from what is on now.
        val programmes = guide.strip(0).programmes
        // Six minutes instead of five leave a minute of margin. For example, at 14:57 with hourly
        // programmes, 15:00 less six minutes is 14:54, which has passed, so the 16:00 programme is
        // picked.
        val later = programmes.first { it.startMs - 6 * 60_000 > System.currentTimeMillis() }
        // The number of RIGHT presses is the distance from the first programme not yet ended,
        // where focus starts, to the chosen one.
        repeat(programmes.indexOf(later) - programmes.indexOfFirst { it.stopMs > guide.strip(0).nowMs }) {
            guide.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        }
        guide.press(KeyEvent.KEYCODE_DPAD_CENTER)
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

        TestSteps.choose(guide.getString(R.string.reminder_action))
        TestSteps.choose(guide.getString(R.string.reminder_switch))
        val reminder = ScheduleStore(app).reminders().single()
        assertEquals(listOf(later.title, "Zen News", "true"), listOf(reminder.title, reminder.channelName, "${reminder.autoSwitch}"))
        // The reminder alarm is due five minutes before the start, so a 20:00 start triggers at
        // 19:55.
        assertEquals(later.startMs - 5 * 60_000, alarms.scheduledAlarms.single().triggerAtTime)
        assertEquals(guide.getString(R.string.reminder_set), TestSteps.toast())

        guide.press(KeyEvent.KEYCODE_DPAD_CENTER)
        TestSteps.choose(guide.getString(R.string.record_action))
        val recording = ScheduleStore(app).recordings().single()
        // The id is taken from the stored plan itself, so only the other fields are compared.
        assertEquals(RecordingPlan(recording.id, later.title, "Zen News", Session.channels[0].url, later.startMs, later.stopMs, null, "scheduled"), recording)
        // Two alarms now exist, one for the reminder and one for the recording. The latest is the
        // recording's, due at the programme start.
        assertEquals(later.startMs, alarms.scheduledAlarms.maxOf { it.triggerAtTime })
        assertEquals(guide.getString(R.string.record_scheduled), TestSteps.toast())
    }

    @Test
    @Config(qualifiers = "ar")
    fun anXtreamCatchupAsksForTheTimeshiftStreamInAnyLocale() {
        // The "ar" qualifier runs the guide in an Arabic locale, where number formatting may use
        // other digits. The regex below accepts only ASCII digits in the timeshift path.
        val guide = guideWhilePlaying("Zen News", TestSteps.xtream(server.base()))
        // LEFT from what is on now reaches the previous programme, which has finished.
        guide.press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER)
        TestSteps.choose(guide.getString(R.string.play_catchup))
        TestSteps.started(guide, PlayerActivity::class.java)
        // The path must carry the start as year-month-day:hour-minute ahead of stream id 101. The
        // URL itself is the message if the check fails.
        assertTrue(Session.playUrl, Regex(".*/timeshift/demo/demo123/60/\\d{4}-\\d\\d-\\d\\d:\\d\\d-\\d\\d/101").matches(Session.playUrl!!))
    }

    @Test
    fun anEmptyGuideSaysSo() {
        // As MainActivity.openGuide hands over, with a playlist whose guide has nothing.
        Session.channels = listOf(Channel("a", "Zen News", server.base() + "live/demo/demo123/101.m3u8", null, "News", "zen.news"))
        Session.index = 0
        EpgSession.index = EpgIndex.EMPTY
        // setup() runs create, start and resume, so the status is laid out once this returns.
        val guide = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        val status = guide.findViewById<TextView>(R.id.guide_status)
        assertEquals(View.VISIBLE to guide.getString(R.string.guide_empty), status.visibility to status.text.toString())
    }
}
