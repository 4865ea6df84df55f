package app.zenrinia

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.zenrinia.TestSteps.idle
import app.zenrinia.TestSteps.waitUntil
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Steps shared by the licence, settings and screen tests. */
object AppSteps {

    /** The home screen as the launcher starts it, with the stand-in's Xtream login at [base], once its live list is in. */
    fun xtreamHome(base: String): MainActivity {
        Session.channels = emptyList()
        Session.settingsUnlocked = false
        val prefs = Prefs(RuntimeEnvironment.getApplication())
        prefs.updateSource = base + "update/old/"
        prefs.savePlaylists(listOf(PlaylistSource("xt", "Stand-in", PlaylistSource.XTREAM,
            server = base.trimEnd('/'), username = "demo", password = "demo123")))
        prefs.activePlaylistId = "xt"
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { home.findViewById<RecyclerView>(R.id.channels).adapter!!.itemCount > 0 }
        return home
    }

    private var settingsRequest: Intent? = null

    /** Settings as the home screen's bar opens them. */
    fun settings(home: MainActivity): ActivityController<SettingsActivity> {
        home.findViewById<View>(R.id.phone_nav_settings).performClick()
        idle()
        val intent = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        settingsRequest = intent
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup()
    }

    /** Hands the result that [settings] set back to [home], as leaving the screen does. */
    fun backFrom(settings: SettingsActivity, home: MainActivity) {
        shadowOf(home).receiveResult(settingsRequest, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
        idle()
    }

    /** Starts the screen that [from] started last, checking that it is [screen]. */
    fun <T : Activity> opened(from: Activity, screen: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(screen.name, intent?.component?.className)
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Types [text] into the field of the dialog on top and presses OK. */
    fun answer(text: String) {
        field(dialog().window!!.decorView)!!.setText(text)
        press(DialogInterface.BUTTON_POSITIVE)
    }

    fun press(button: Int) {
        dialog().getButton(button).performClick()
        idle()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    private fun field(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { field(view.getChildAt(it)) }
        else -> null
    }
}
