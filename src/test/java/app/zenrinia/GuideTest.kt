package app.zenrinia

import android.app.AlarmManager
import android.content.Context
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The guide as the home screen's guide button opens it, on the stand-in's playlist and XMLTV guide. */
@RunWith(RobolectricTestRunner::class)
class GuideTest {
    private val server = ProviderServer.start(0)
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop()

    /** Plays [channel] from the home list, then opens the guide from the home screen. */
    private fun guideWhilePlaying(channel: String): GuideActivity {
        val home = TestSteps.home(server.base())
        TestSteps.clickRow(home.findViewById(R.id.channels), channel)
        assertEquals(PlayerActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        home.findViewById<View>(R.id.btn_guide).performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(GuideActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(GuideActivity::class.java, intent).setup().get().also { TestSteps.idle() }
    }

    private fun GuideActivity.strip(row: Int): GuideRowView =
        findViewById<RecyclerView>(R.id.guide_list).findViewHolderForAdapterPosition(row)!!
            .itemView.findViewById(R.id.guide_strip)

    /** "channel: programme" of the focused programme, or null when no row shows one. */
    private fun GuideActivity.focused(): String? = Session.channels.indices
        .firstOrNull { strip(it).selectedIndex >= 0 }
        ?.let { "${Session.channels[it].name}: ${strip(it).programmes[strip(it).selectedIndex].title}" }

    private fun GuideActivity.press(vararg codes: Int) = codes.forEach {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
        TestSteps.idle()
    }

    /** A tap on [row]'s timeline at the time [atMs]. */
    private fun GuideActivity.tap(row: Int, atMs: Long) {
        val strip = strip(row)
        val x = (atMs - strip.windowStart) / 60_000f * strip.pxPerMin - strip.scrollPx
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10f, 0))
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10f, 0))
        TestSteps.idle()
    }

    @Test
    fun opensOnThePlayingChannelMovesAndPlays() {
        val guide = guideWhilePlaying("World Report")
        assertEquals("World Report: World Report Live", guide.focused())
        guide.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("World Report: Documentary Hour", guide.focused())
        // Up and down keep the start of the focused programme, also across the row without a guide.
        guide.press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("Zen News: Weather Hour", guide.focused())
        guide.press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)
        assertNull(guide.focused())
        guide.press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("Arena Sport: Cup Final Live", guide.focused())
        guide.press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals("Arena Sport: Pre-Match Talk", guide.focused())

        // OK on a programme that is over plays its catch-up.
        guide.press(KeyEvent.KEYCODE_DPAD_CENTER)
        TestSteps.choose(guide.getString(R.string.play_catchup))
        assertEquals(PlayerActivity::class.java.name, shadowOf(guide).nextStartedActivity.component!!.className)
        assertEquals("Arena Sport", Session.channels[Session.index].name)
        assertTrue(Session.playUrl!!.startsWith(Session.channels[Session.index].url))
        assertEquals("Pre-Match Talk", Session.playLabel)

        // A tap on what is on now opens it; watch live plays the channel from the guide's list.
        guide.tap(0, System.currentTimeMillis())
        assertEquals("Zen News: Zen News Tonight", guide.focused())
        TestSteps.choose(guide.getString(R.string.watch_live))
        assertEquals(PlayerActivity::class.java.name, shadowOf(guide).nextStartedActivity.component!!.className)
        assertEquals(0 to null, Session.index to Session.playUrl)
        assertEquals("Zen News", Session.channels[0].name)
    }

    @Test
    fun aLaterProgrammeGetsAReminderAndARecording() {
        val guide = guideWhilePlaying("Zen News")
        guide.press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
        val later = guide.strip(0).programmes.first { it.title == "Weather Hour" }
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

        TestSteps.choose(guide.getString(R.string.reminder_action))
        TestSteps.choose(guide.getString(R.string.reminder_switch))
        val reminder = ScheduleStore(app).reminders().single()
        assertEquals(listOf("Weather Hour", "Zen News", "true"), listOf(reminder.title, reminder.channelName, "${reminder.autoSwitch}"))
        assertEquals(later.startMs - 5 * 60_000, alarms.scheduledAlarms.single().triggerAtTime)
        assertEquals(guide.getString(R.string.reminder_set), ShadowToast.getTextOfLatestToast())

        guide.press(KeyEvent.KEYCODE_DPAD_CENTER)
        TestSteps.choose(guide.getString(R.string.record_action))
        val recording = ScheduleStore(app).recordings().single()
        assertEquals(RecordingPlan(recording.id, "Weather Hour", "Zen News", Session.channels[0].url, later.startMs, later.stopMs, null, "scheduled"), recording)
        assertEquals(later.startMs, alarms.scheduledAlarms.maxOf { it.triggerAtTime })
        assertEquals(guide.getString(R.string.record_scheduled), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anEmptyGuideSaysSo() {
        // As MainActivity.openGuide hands over, with a playlist whose guide has nothing.
        Session.channels = listOf(Channel("a", "Zen News", server.base() + "live/demo/demo123/101.m3u8", null, "News", "zen.news"))
        Session.index = 0
        EpgSession.index = EpgIndex.EMPTY
        val guide = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        val status = guide.findViewById<TextView>(R.id.guide_status)
        assertEquals(View.VISIBLE to guide.getString(R.string.guide_empty), status.visibility to status.text.toString())
    }
}
