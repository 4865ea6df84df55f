/*
 * Runs the first-run flow in Robolectric: MainActivity with no playlist starts OnboardingActivity,
 * and the test builds that screen from the captured intent. It then fills the M3U or Xtream
 * fields, presses the buttons and reads the load screen. The screen's result reaches home only
 * when the test passes it with receiveResult and the same intent. Saved playlists are read back
 * through prefs, which StandInTest shares with the app.
 */
package app.zenrinia

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.zenrinia.TestSteps.waitUntil
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The first run: the launcher hands over to onboarding, which adds playlists from the provider stand-in. */
class OnboardingTest : StandInTest() {
    private lateinit var home: MainActivity
    private lateinit var handOver: Intent

    /** The launcher with no playlist saved, and the onboarding screen it starts, on its add step. */
    private fun onboarding(): OnboardingActivity {
        // Set before home is built, so home already sees it when it starts.
        prefs.updateSource = server.base() + "update/old/"
        home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        handOver = TestSteps.started(home, OnboardingActivity::class.java)
        val screen = Robolectric.buildActivity(OnboardingActivity::class.java, handOver).setup().get()
        // Leaves the welcome step, so the add-playlist fields are on screen.
        screen.findViewById<View>(R.id.welcome_start).performClick()
        return screen
    }

    private fun OnboardingActivity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    private fun OnboardingActivity.press(id: Int) = findViewById<View>(id).performClick()

    private fun OnboardingActivity.status() = findViewById<TextView>(R.id.load_status).text.toString()

    /** Waits for the load to end and gives its counts line (blank when it failed). */
    private fun OnboardingActivity.finished(): String {
        waitUntil { findViewById<View>(R.id.load_progress).visibility == View.GONE }
        return findViewById<TextView>(R.id.load_counts).text.toString()
    }

    @Test
    fun firstRunAddsAnM3uAddressThatHomeThenLists() {
        val screen = onboarding()
        // With no address typed, bad_url is shown instead of a load, and load_back returns to the
        // form.
        screen.press(R.id.m3u_go)
        assertEquals(screen.getString(R.string.bad_url), screen.status())
        screen.press(R.id.load_back)
        screen.type(R.id.m3u_url, server.base() + "playlist.m3u")
        screen.press(R.id.m3u_go)
        assertEquals("6 channels, 3 groups", screen.finished())
        screen.press(R.id.load_watch)
        // Watch ends onboarding with RESULT_OK, and once home receives it, home lists the six
        // channels.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        shadowOf(home).receiveResult(handOver, Activity.RESULT_OK, null)
        waitUntil { home.findViewById<RecyclerView>(R.id.channels).adapter!!.itemCount == 6 }
    }

    @Test
    fun addsAnM3uFilePickedFromTheDocuments() {
        val screen = onboarding()
        // Copies the served playlist into the cache dir, so the pick returns a file Uri rather
        // than a web address.
        val file = File(screen.cacheDir, "picked.m3u").apply { writeText(URL(server.base() + "playlist.m3u").readText()) }
        screen.press(R.id.m3u_file)
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // Answers the document picker as the system would, with the file's Uri as the data.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertEquals("6 channels, 3 groups", screen.finished())
        assertEquals("m3u_file", prefs.activePlaylist()!!.type)
    }

    @Test
    fun xtreamLoginRefusesAWrongPasswordThenLogsIn() {
        val screen = onboarding()
        screen.type(R.id.xtream_server, server.base())
        screen.type(R.id.xtream_user, "demo")
        screen.type(R.id.xtream_pass, "wrong")
        screen.press(R.id.xtream_go)
        // A refused login leaves the counts line blank and shows the provider's message inside
        // onboarding_failed.
        assertEquals("", screen.finished())
        assertEquals(screen.getString(R.string.onboarding_failed, "Login failed"), screen.status())
        screen.press(R.id.load_back)
        screen.type(R.id.xtream_pass, "demo123")
        screen.press(R.id.xtream_go)
        // 6 live, 3 films and 1 series in News, Sports, Kids, Drama, Comedy and Mystery.
        assertEquals("10 channels, 6 groups", screen.finished())
        // Only the successful login is saved; the refused attempt left no playlist behind.
        assertEquals(listOf("demo"), prefs.playlists().map { it.username })
    }

    @Test
    fun xtreamLoginFromAPastedLink() {
        val screen = onboarding()
        // Server, username and password all come from the pasted get.php link, with the user and
        // password fields left empty.
        screen.type(R.id.xtream_server, server.base() + "get.php?username=demo&password=demo123")
        screen.press(R.id.xtream_go)
        assertEquals("10 channels, 6 groups", screen.finished())
        val saved = prefs.activePlaylist()!!
        // The saved server is the base address with its trailing slash trimmed.
        assertEquals(listOf(server.base().trimEnd('/'), "demo", "demo123"), listOf(saved.server, saved.username, saved.password))
    }
}
