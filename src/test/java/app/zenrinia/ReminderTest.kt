/*
 * Follows a reminder from start to end: it is set from a search hit on the home screen, its alarm
 * is fired by hand, and the notification's full-screen intent opens the alert, whose positive
 * button plays the channel. The other tests build a ReminderPlan directly, schedule it through
 * PlanScheduler and check the alert that switches by itself, cancelling by tapping a row on the
 * reminders screen, and the boot broadcast that re-arms every stored plan. Alarms are read and
 * fired through Robolectric's alarm manager shadow, so nothing waits on real time.
 */
package app.zenrinia

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Reminders: set from a search hit, fired by their alarm, shown, watched, listed, cancelled and re-armed. */
class ReminderTest : StandInTest() {
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    /**
     * The live stream on the provider server that every plan here carries; the tests check that
     * Session receives exactly this URL.
     */
    private val stream = server.base() + "live/demo/demo123/101.m3u8"

    /**
     * An hour ahead with a five-minute lead, so the alarm time is still in the future and the plan
     * stays armed.
     */
    private fun reminder(autoSwitch: Boolean) = ReminderPlan(
        "rem-zen", "zen", "Zen News", "Weather Hour", System.currentTimeMillis() + 3_600_000, 5, autoSwitch, stream
    )

    @Test
    fun aReminderFiresItsNotificationAndTheAlertWatchesTheChannel() {
        val home = TestSteps.home(server.base())
        // The first programme of Zen News whose reminder, five minutes ahead, is a minute off yet: the next one, or
        // in the last minutes of an hour the one after it.
        val zen = (home.findViewById<RecyclerView>(R.id.channels).adapter as ChannelAdapter).currentList.first { it.name == "Zen News" }
        // Six minutes is the five-minute lead plus a minute's margin; at 10:57, a programme at
        // 11:00 gives 10:54, which is already past, so the next one is taken.
        val later = EpgSession.index.timeline(zen)
            .first { it.startMs - 6 * 60_000 > System.currentTimeMillis() }.title
        // Searching narrows the channel list so that the row carrying that title can be clicked.
        home.findViewById<EditText>(R.id.search).setText(later)
        TestSteps.clickRow(home.findViewById(R.id.channels), later)
        TestSteps.choose(home.getString(R.string.reminder_action))

        // single() also checks that setting the reminder armed exactly one alarm.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        TestSteps.idle()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(later, notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Zen News", notification.extras.getString(Notification.EXTRA_TEXT))

        // The shadow of the PendingIntent exposes the intent it wraps, so the alert is built just
        // as the notification would start it.
        val alertIntent = shadowOf(notification.fullScreenIntent).savedIntent
        val alert = Robolectric.buildActivity(ReminderAlertActivity::class.java, alertIntent).setup().get()
        val shown = TestSteps.texts(TestSteps.dialog().window!!.decorView)
        assertTrue(alert.getString(R.string.reminder_popup) in shown)
        // The dialog text starts with the title, a newline and then the channel.
        assertTrue(shown.any { it.startsWith("$later\nZen News") })
        TestSteps.press(DialogInterface.BUTTON_POSITIVE)
        TestSteps.started(alert, PlayerActivity::class.java)
        // The positive button hands Session a list of one channel, holding the reminder's stream.
        assertEquals(listOf("Zen News" to stream), Session.channels.map { it.name to it.url })
        assertTrue(alert.isFinishing)
    }

    @Test
    fun aSwitchingReminderPlaysTheChannelByItself() {
        PlanScheduler.scheduleReminder(app, reminder(autoSwitch = true))
        // The alert is started with only the plan's id, so it must look the plan up in the store;
        // with autoSwitch set, it starts the player without a press.
        val alert = Robolectric.buildActivity(
            ReminderAlertActivity::class.java,
            Intent(app, ReminderAlertActivity::class.java).putExtra(PlanScheduler.EXTRA_ID, "rem-zen")
        ).setup().get()
        TestSteps.started(alert, PlayerActivity::class.java)
        assertEquals(stream, Session.channels.single().url)
    }

    @Test
    fun theRemindersScreenListsAndCancelsAReminder() {
        PlanScheduler.scheduleReminder(app, reminder(autoSwitch = false))
        val screen = Robolectric.buildActivity(RemindersActivity::class.java).setup().get()
        // A single tap cancels the reminder with no confirmation, and both the stored plan and its
        // alarm go.
        TestSteps.clickRow(screen.findViewById<RecyclerView>(R.id.screen_list), "Weather Hour  Zen News")
        assertEquals(emptyList<ReminderPlan>(), ScheduleStore(app).reminders())
        assertEquals(0, alarms.scheduledAlarms.size)
        assertEquals(View.VISIBLE, screen.findViewById<TextView>(R.id.screen_empty).visibility)
    }

    @Test
    fun aRebootArmsTheAlarmsAgain() {
        val plan = reminder(autoSwitch = false)
        PlanScheduler.scheduleReminder(app, plan)
        PlanScheduler.scheduleRecording(app, RecordingPlan("rec-1", "Late Headlines", "Zen News", stream, plan.startMs, plan.startMs + 3_600_000, null, "scheduled"))
        // When sorted, the reminder's alarm at alarmAt(), which is before the start, comes first,
        // and the recording's alarm at its start comes second.
        val armed = alarms.scheduledAlarms.map { it.triggerAtTime }.sorted()
        assertEquals(listOf(plan.alarmAt(), plan.startMs), armed)
        // A reboot wipes every alarm.
        alarms.scheduledAlarms.forEach { (app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(it.operation) }
        assertEquals(0, alarms.scheduledAlarms.size)

        // The receiver for the boot broadcast runs while idling and must arm the same trigger
        // times again from the stored plans.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        TestSteps.idle()
        assertEquals(armed, alarms.scheduledAlarms.map { it.triggerAtTime }.sorted())
    }
}
