/*
 * Helpers for Robolectric tests that run the app against the test server at a given base URL.
 * savePlaylist resets the app's process-wide session objects and writes one active playlist to
 * Prefs. home builds MainActivity on top of that and blocks in waitUntil until the list and guide
 * are in; waitUntil keeps running the main looper while the app's own threads fetch for real. The
 * other steps drive a screen built this way: they click or list RecyclerView rows by their text,
 * read and answer the latest AlertDialog, and pop the intents a screen started. settings stores
 * the intent it opened, and backFrom answers that same request, so backFrom must come after
 * settings.
 */
package app.zenrinia

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Steps shared by the tests: the home screen on the stand-in, waiting, rows, dialogs, toasts and the screens started. */
object TestSteps {

    /** The stand-in's M3U playlist at [base]. */
    fun m3u(base: String) = PlaylistSource("stand-in", "Stand-in", PlaylistSource.M3U_URL, url = base + "playlist.m3u")

    /** The stand-in's Xtream login "demo" at [base]. */
    fun xtream(base: String) = PlaylistSource("xt", "Stand-in", PlaylistSource.XTREAM,
        server = base.trimEnd('/'), username = "demo", password = "demo123")

    /** Saves [playlist] as the only and active one, with the stand-in's current update manifest, on a fresh session. */
    fun savePlaylist(base: String, playlist: PlaylistSource) {
        // Objects keep their state from one test to the next in the same sandbox.
        Session.channels = emptyList()
        Session.index = 0
        Session.settingsUnlocked = false
        Session.unlockedGroups.clear()
        Session.unlockedChannels.clear()
        EpgSession.index = EpgIndex.EMPTY
        val prefs = Prefs(RuntimeEnvironment.getApplication())
        // Updater.check finds no newer build at update/old/ (see UpdaterTest), so any update check
        // the screen makes reports the app as current.
        prefs.updateSource = base + "update/old/"
        prefs.savePlaylists(listOf(playlist))
        prefs.activePlaylistId = playlist.id
    }

    /** The home screen as the launcher starts it on [playlist] (the stand-in's M3U playlist at [base]), once its list and guide are in. */
    fun home(base: String, playlist: PlaylistSource = m3u(base)): MainActivity {
        savePlaylist(base, playlist)
        // Read before the activity is built, so the loop below can tell whether an hour began
        // during the load.
        var hour = GuideNavigator.floorHour(System.currentTimeMillis())
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Both the guide index and the channel list must be filled, and the adapter is expected to
        // be set once setup has run.
        waitUntil { !EpgSession.index.isEmpty && home.findViewById<RecyclerView>(R.id.channels).adapter!!.itemCount > 0 }
        // The stand-in places its guide from the hour it serves it in: when an hour began while it loaded, the
        // guide is fetched again, so that what the stand-in placed on now is on now.
        while (GuideNavigator.floorHour(System.currentTimeMillis()) != hour) {
            // The refetch can itself straddle the next hour, so the loop repeats until a whole
            // load falls inside one hour.
            hour = GuideNavigator.floorHour(System.currentTimeMillis())
            val served = EpgSession.index
            home.findViewById<View>(R.id.btn_refresh).performClick()
            // The check is on identity, not equality: a refetched index may equal the old one, and
            // only a new object shows that the refresh finished.
            waitUntil { EpgSession.index !== served && !EpgSession.loading }
        }
        return home
    }

    /**
     * Holds the intent that settings last opened; backFrom answers that request.
     */
    private var settingsRequest: Intent? = null

    /** Settings as the home screen's bar opens them. */
    fun settings(home: MainActivity): ActivityController<SettingsActivity> {
        home.findViewById<View>(R.id.phone_nav_settings).performClick()
        idle()
        // Taking the intent removes it from the shadow's record, so a later call sees the next
        // one.
        val intent = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        settingsRequest = intent
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup()
    }

    /** Hands the result that [settings] set back to [home], as leaving the screen does. */
    fun backFrom(settings: SettingsActivity, home: MainActivity) {
        // The code and intent that SettingsActivity set as its result reach home as its activity
        // result for the stored request.
        shadowOf(home).receiveResult(settingsRequest, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
        idle()
    }

    /** The screen [from] started last, checking that it is [screen]; the system's permission prompt is passed over. */
    fun started(from: Activity, screen: Class<out Activity>): Intent {
        // Each call pops one started intent, and the sequence ends at null. Permission-request
        // intents met before the wanted one are consumed and dropped, and if nothing is left the
        // assertion below fails on null.
        val intent = generateSequence { shadowOf(from).nextStartedActivity }
            .firstOrNull { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }
        assertEquals(screen.name, intent?.component?.className)
        return intent!!
    }

    /** Starts the screen that [from] started last, checking that it is [screen]. */
    fun <T : Activity> opened(from: Activity, screen: Class<T>): T =
        Robolectric.buildActivity(screen, started(from, screen)).setup().get()

    /** Runs the main looper (and its clock) until [done], while the app's threads fetch for real. */
    fun waitUntil(done: () -> Boolean) {
        // The limit uses the wall clock, because idle moves the looper's clock on its own terms.
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            idle()
            // Each pass moves the looper clock 100 ms but sleeps only 10 ms of real time, which
            // gives the app's background threads time to finish their fetches.
            Thread.sleep(10)
        }
        // One more run carries out the main-thread work posted by whatever made done true, before
        // the caller goes on.
        idle()
    }

    /** Presses each of [codes] on the remote in [screen], down then up, and runs the main looper for [ms] after each. */
    fun pressKeys(screen: Activity, vararg codes: Int, ms: Long = 100) = codes.forEach {
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
        idle(ms)
    }

    /** What a guide's ruler names for a timeline starting at [startMs]: the minutes a row shows from there. */
    fun ruler(startMs: Long) = Formatters.timeRange(startMs, startMs + (TvMetrics.VISIBLE_MINUTES * 60_000L).toLong())

    /** Runs the main looper for [ms] of its clock. */
    fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Asserts that [actual] comes to equal [expected] while the main looper runs (lists diff off the main thread). */
    fun <T> assertSettles(expected: T, actual: () -> T) {
        // The timeout is swallowed so that the assertion below reports the expected and actual
        // values instead of only "timed out".
        runCatching { waitUntil { actual() == expected } }
        assertEquals(expected, actual())
    }

    /** The row of [list] one of whose texts contains [text], scrolled into view once it is listed. */
    private fun row(list: RecyclerView, text: String): View {
        var row: View? = null
        waitUntil {
            // Every pass scrolls through all positions and takes the first laid-out row that has a
            // text containing the substring. waitUntil repeats the pass while the list is still
            // filling.
            row = (0 until list.adapter!!.itemCount).firstNotNullOfOrNull { position ->
                list.scrollToPosition(position)
                idle()
                list.findViewHolderForAdapterPosition(position)?.itemView?.takeIf { texts(it).any { t -> text in t } }
            }
            row != null
        }
        return row!!
    }

    fun clickRow(list: RecyclerView, text: String) {
        row(list, text).performClick()
        idle()
    }

    fun longPressRow(list: RecyclerView, text: String) {
        row(list, text).performLongClick()
        idle()
    }

    /** The shown texts of each row of [list], scrolled into view one by one. */
    fun rows(list: RecyclerView): List<String> = (0 until list.adapter!!.itemCount).map { position ->
        list.scrollToPosition(position)
        idle()
        // Throws if the holder is still not laid out after scrolling to its position.
        views(list.findViewHolderForAdapterPosition(position)!!.itemView)
            .filter { it is TextView && it.visibility == View.VISIBLE && it.text.isNotEmpty() }
            .joinToString(" ") { (it as TextView).text }
    }

    /** [view] and every view inside it, in order. */
    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    fun texts(view: View): List<String> = views(view).filterIsInstance<TextView>().map { it.text.toString() }

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Picks the item [label] in the dialog on top and lets its action run. */
    fun choose(label: String) {
        assertTrue("the items are not shown", dialog().listView.isShown)
        val items = dialog().listView.adapter
        // Each item's toString must match exactly, and first throws when no item has this label.
        val position = (0 until items.count).first { items.getItem(it).toString() == label }
        // A null view and an id of 0 are enough to run the list's item click listener for this
        // position.
        dialog().listView.performItemClick(null, position, 0)
        idle()
    }

    /** The labels of the dialog on top. */
    fun items(): List<String> {
        val items = dialog().listView.adapter
        return (0 until items.count).map { items.getItem(it).toString() }
    }

    /** The text fields of the dialog on top, in order. */
    fun fields(): List<EditText> = views(dialog().window!!.decorView).filterIsInstance<EditText>()

    /** Types [values] into the fields of the dialog on top, in order, and presses its OK button. */
    fun answer(vararg values: String) {
        // zip stops at the shorter side, so extra values or extra fields are left alone.
        fields().zip(values).forEach { (field, value) -> field.setText(value) }
        press(DialogInterface.BUTTON_POSITIVE)
    }

    fun press(button: Int) {
        dialog().getButton(button).performClick()
        idle()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()
}
