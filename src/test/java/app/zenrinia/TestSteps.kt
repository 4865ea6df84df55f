package app.zenrinia

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Steps shared by the guide, reminder and recording tests. */
object TestSteps {

    /** The home screen as the launcher starts it, with the M3U playlist and guide of the stand-in at [base]. */
    fun home(base: String): MainActivity {
        // Objects keep their state from one test to the next in the same sandbox.
        Session.channels = emptyList()
        Session.index = 0
        EpgSession.index = EpgIndex.EMPTY
        val prefs = Prefs(RuntimeEnvironment.getApplication())
        prefs.updateSource = base + "update/old/"
        prefs.savePlaylists(listOf(PlaylistSource("stand-in", "Stand-in", PlaylistSource.M3U_URL, url = base + "playlist.m3u")))
        prefs.activePlaylistId = "stand-in"
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { !EpgSession.index.isEmpty && home.findViewById<RecyclerView>(R.id.channels).adapter!!.itemCount > 0 }
        return home
    }

    /** Runs the main looper (and its clock) until [done], while the app's threads fetch for real. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            idle()
            Thread.sleep(10)
        }
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** Clicks the row of [list] whose text contains [text], scrolling to it once it is listed. */
    fun clickRow(list: RecyclerView, text: String) {
        var row: View? = null
        waitUntil {
            row = (0 until list.adapter!!.itemCount).firstNotNullOfOrNull { position ->
                list.scrollToPosition(position)
                idle()
                list.findViewHolderForAdapterPosition(position)?.itemView?.takeIf { texts(it).any { t -> text in t } }
            }
            row != null
        }
        row!!.performClick()
        idle()
    }

    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Picks the item [label] in the dialog on top and lets its action run. */
    fun choose(label: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val items = dialog.listView.adapter
        val position = (0 until items.count).first { items.getItem(it).toString() == label }
        dialog.listView.performItemClick(null, position, 0)
        idle()
    }

    /** The labels of the dialog on top. */
    fun items(): List<String> {
        val items = (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter
        return (0 until items.count).map { items.getItem(it).toString() }
    }
}
