/*
 * Checks the settings screen as the home screen opens it. It covers update checks at start and on
 * demand against update manifests served by the provider server, a PIN-guarded backup and restore
 * through document intents, the PIN menu and the settings lock, showing hidden groups and channels
 * again, the guide time offset, the about dialog's crash log, and every choice row. The helpers
 * click a view and idle the main looper, read texts from the screen or from the latest dialog, and
 * answer dialogs through TestSteps, so each step has finished before it is checked. Values are
 * read back through prefs, the store the app writes to.
 */
package app.zenrinia

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.zenrinia.TestSteps.answer
import app.zenrinia.TestSteps.assertSettles
import app.zenrinia.TestSteps.choose
import app.zenrinia.TestSteps.dialog
import app.zenrinia.TestSteps.idle
import app.zenrinia.TestSteps.items
import app.zenrinia.TestSteps.longPressRow
import app.zenrinia.TestSteps.press
import app.zenrinia.TestSteps.toast
import app.zenrinia.TestSteps.waitUntil
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The settings screen as the home screen opens it, with the stand-in's M3U playlist and update manifests. */
class SettingsTest : StandInTest() {

    /**
     * Builds the expected texts from the app's own string resources with their format arguments.
     */
    private fun s(res: Int, vararg args: Any): String = app.getString(res, *args)

    /**
     * Idles after the click, so that any dialog or screen the click starts is in place for the
     * next step.
     */
    private fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Reads a text view from the latest dialog; the !! fails the test if that dialog has no such
     * view.
     */
    private fun dialogText(id: Int) = dialog().findViewById<TextView>(id)!!.text.toString()

    @Test
    fun theStartOffersANewerBuildWithItsNotes() {
        prefs.updateSource = server.base() + "update/new/"
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The check runs off the main thread, so the test waits for the dialog instead of idling
        // once.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(s(R.string.update_available, "1.6.0"), dialogText(androidx.appcompat.R.id.alertTitle))
        assertEquals("Faster guide loading.", dialogText(android.R.id.message))
        // The server logs each request by its path, without the base.
        assertTrue(server.requests().contains("/update/new/"))
    }

    @Test
    fun theManualCheckSaysWhatItFoundAndTheStatusKeepsIt() {
        val home = TestSteps.home(server.base())
        // Waits for the home screen's own check to finish first, so that the status checked below
        // comes from the manual checks alone.
        waitUntil { prefs.lastUpdateResult == "current" }
        val settings = TestSteps.settings(home).get()
        // Points the source at one manifest path, taps the check row and waits for the given sign
        // of the result.
        fun check(source: String, done: () -> Boolean) {
            prefs.updateSource = server.base() + source
            settings.click(R.id.btn_update)
            waitUntil(done)
        }
        // An older build gives only a toast and no dialog, and the status row ends with the
        // current-version result.
        check("update/old/") { toast() == s(R.string.up_to_date) }
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(settings.text(R.id.settings_update_status).endsWith(s(R.string.update_result_current)))

        // A path that has no manifest counts as a failed check, shown in both the toast and the
        // status row.
        check("update/missing/") { toast() == s(R.string.update_check_failed) }
        assertTrue(settings.text(R.id.settings_update_status).endsWith(s(R.string.update_result_failed)))

        check("update/new/") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Faster guide loading.", dialogText(android.R.id.message))
        assertTrue(settings.text(R.id.settings_update_status).endsWith(s(R.string.update_result_available, "1.6.0")))
    }

    @Test
    fun aBackupIsWrittenAndRestoredBehindThePinAndOtherFilesAreRefused() {
        // The PIN and a known user agent are set before the backup, so the restore can be seen
        // bringing the agent back.
        prefs.setPin("1234")
        prefs.userAgent = "Backup/1"
        val settings = TestSteps.settings(TestSteps.home(server.base())).get()
        // Answers the document request the screen started: it checks the request's action, then
        // returns the URI as the picked document.
        fun deliver(action: String, uri: Uri) {
            val request = shadowOf(settings).nextStartedActivityForResult.intent
            assertEquals(action, request.action)
            shadowOf(settings).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
            idle()
        }
        // A restore asks for the PIN, then opens a document, whose bytes the shadow content
        // resolver serves for that URI.
        fun restore(name: String, bytes: ByteArray) {
            settings.click(R.id.btn_restore)
            answer("1234")
            press(BUTTON_POSITIVE)
            val uri = Uri.parse("content://documents/$name")
            shadowOf(settings.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
            deliver(Intent.ACTION_OPEN_DOCUMENT, uri)
        }

        settings.click(R.id.btn_backup)
        // A wrong PIN gives a toast and starts no create-document request.
        answer("0000")
        assertEquals(s(R.string.pin_wrong), toast())
        assertNotEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(settings).peekNextStartedActivityForResult()?.intent?.action)
        settings.click(R.id.btn_backup)
        answer("1234")
        press(BUTTON_POSITIVE)
        val written = ByteArrayOutputStream()
        val saved = Uri.parse("content://documents/backup.json")
        // The backup's bytes land in this stream through the shadow content resolver.
        shadowOf(settings.contentResolver).registerOutputStream(saved, written)
        deliver(Intent.ACTION_CREATE_DOCUMENT, saved)
        assertEquals(s(R.string.backup_saved), toast())

        // The playlists are emptied and the agent is changed, so the restore has something to
        // bring back.
        prefs.savePlaylists(emptyList())
        prefs.userAgent = "Changed/1"
        restore("backup.json", written.toByteArray())
        assertEquals(s(R.string.backup_restored), toast())
        assertEquals(listOf(server.base() + "playlist.m3u"), prefs.playlists().map { it.url })
        assertEquals("Backup/1", prefs.userAgent)
        // A successful restore sets RESULT_OK on the settings screen.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)

        // A file that is not a backup is refused with its reason in the toast, and the restored
        // playlist stays.
        restore("notes.txt", "shopping list".toByteArray())
        assertEquals(s(R.string.backup_failed, "Backup file is not valid"), toast())
        assertEquals(1, prefs.playlists().size)
    }

    @Test
    fun thePinMenuSetsChangesAndClearsThePin() {
        val settings = TestSteps.settings(TestSteps.home(server.base())).get()
        settings.click(R.id.btn_pin)
        // With no PIN set, the menu offers only setting one.
        assertEquals(listOf(s(R.string.settings_pin_set)), items())
        choose(s(R.string.settings_pin_set))
        assertTrue(TestSteps.fields().single().transformationMethod is PasswordTransformationMethod)
        // The new PIN is entered twice, once to set it and once to confirm it.
        answer("1234")
        answer("1234")
        assertTrue(prefs.checkPin("1234"))

        settings.click(R.id.btn_pin)
        choose(s(R.string.settings_pin_change))
        // Changing the PIN takes the current PIN first, then the new one twice.
        answer("1234")
        answer("5678")
        answer("5678")
        assertTrue(prefs.checkPin("5678"))

        settings.click(R.id.btn_pin)
        choose(s(R.string.settings_pin_clear))
        // Clearing needs the current PIN; 1234 is no longer it, so the PIN stays.
        answer("1234")
        assertEquals(s(R.string.pin_wrong), toast())
        assertTrue(prefs.hasPin())
        settings.click(R.id.btn_pin)
        choose(s(R.string.settings_pin_clear))
        answer("5678")
        assertEquals(s(R.string.pin_cleared), toast())
        assertFalse(prefs.hasPin())
    }

    @Test
    fun lockedSettingsOpenOnlyWithThePin() {
        prefs.setPin("1234")
        val home = TestSteps.home(server.base())
        val first = TestSteps.settings(home).get()
        first.click(R.id.btn_pin)
        // Choosing the lock sets the flag at once, with no PIN prompt.
        choose(s(R.string.settings_lock))
        assertTrue(prefs.settingsLocked)

        // With the lock on, the home's settings button asks for the PIN before it starts the
        // screen.
        home.click(R.id.phone_nav_settings)
        answer("0000")
        assertEquals(s(R.string.pin_wrong), toast())
        assertNotEquals(SettingsActivity::class.java.name, shadowOf(home).peekNextStartedActivityForResult()?.intent?.component?.className)
        // A screen started without the home's question asks for the PIN itself.
        val direct = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        answer("0000")
        assertTrue(direct.isFinishing)

        home.click(R.id.phone_nav_settings)
        answer("1234")
        // With the right PIN, home starts settings; the screen built from that intent asks no
        // further question before the PIN menu is used.
        val intent = shadowOf(home).nextStartedActivityForResult.intent
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        settings.click(R.id.btn_pin)
        // Unlocking asks for the PIN once more.
        choose(s(R.string.settings_unlock_menu))
        answer("1234")
        assertFalse(prefs.settingsLocked)
    }

    @Test
    fun hiddenGroupsAndChannelsAreShownAgain() {
        val home = TestSteps.home(server.base())
        val groups = home.findViewById<RecyclerView>(R.id.groups)
        val channels = home.findViewById<RecyclerView>(R.id.channels)
        fun listed(name: String) = (channels.adapter as ChannelAdapter).currentList.any { it.name == name }
        fun grouped(name: String) = (groups.adapter as GroupAdapter).currentList.any { it.label == name }
        // The group and the channel are hidden through the long-press menus on the home lists.
        longPressRow(groups, "Kids")
        choose(s(R.string.group_hide))
        longPressRow(channels, "World Report")
        choose(s(R.string.channel_hide))
        // The lists diff off the main thread, so their hidden rows are gone once the new lists land.
        assertSettles(false) { grouped("Kids") || listed("World Report") }

        val settings = TestSteps.settings(home).get()
        // Each hidden-list row offers only the one hidden name, ticked; clearing the tick and
        // pressing OK shows it again.
        for ((row, name) in listOf(R.id.btn_hidden to "Kids", R.id.btn_hidden_channels to "World Report")) {
            settings.click(row)
            assertEquals(listOf(name), items())
            // Laid out as on a screen, so the row takes its tick; the tap then clears it.
            val rows = dialog().listView.apply { measure(0, 0); layout(0, 0, 480, 480) }
            assertTrue(rows.isItemChecked(0))
            rows.performItemClick(null, 0, 0)
            press(BUTTON_POSITIVE)
        }
        // Both hidden sets for that playlist are now empty in prefs.
        assertEquals(emptySet<String>(), prefs.groupPrefs("stand-in").hidden)
        assertEquals(emptySet<String>(), prefs.hiddenChannelIds("stand-in"))

        // Going back lets the home screen rebuild its lists with the items shown again.
        TestSteps.backFrom(settings, home)
        waitUntil { grouped("Kids") && listed("World Report") }
    }

    @Test
    fun theGuideTimeOffsetMovesWhatIsOnNow() {
        val home = TestSteps.home(server.base())
        // An hour on, the guide's hour before now is on now; back at 0 the guide reads as it is given.
        for ((hours, now) in listOf(1 to "Market Watch", 0 to "Zen News Tonight")) {
            val settings = TestSteps.settings(home).get()
            settings.click(R.id.btn_epg_offset)
            choose(s(R.string.offset_hours, hours))
            TestSteps.backFrom(settings, home)
            // The first row reads the channel number, the channel name and the programme on now.
            assertSettles("1 Zen News $now") { TestSteps.rows(home.findViewById(R.id.channels)).first() }
        }
    }

    @Test
    fun theCrashLogIsCopiedAndShared() {
        val settings = TestSteps.settings(TestSteps.home(server.base())).get()
        // The crash is recorded after settings opens; the about dialog still shows it, so the log
        // is read when the dialog is built.
        CrashLog.record(app, IllegalStateException("boom"))
        settings.click(R.id.btn_about)
        assertTrue(dialogText(android.R.id.message).contains(s(R.string.about_updates, prefs.updateSource)))
        // The positive button copies the log to the clipboard.
        press(BUTTON_POSITIVE)
        assertEquals(s(R.string.about_copied), toast())
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertTrue(clip.getItemAt(0).text.contains("IllegalStateException: boom"))

        settings.click(R.id.btn_about)
        // The negative button shares the log through a chooser that wraps an ACTION_SEND intent.
        press(BUTTON_NEGATIVE)
        val chooser = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra is deprecated from API 33.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("IllegalStateException: boom"))
    }

    @Test
    fun everyChoiceRowSavesItsValueAndShowsIt() {
        val controller = TestSteps.settings(TestSteps.home(server.base()))
        val first = controller.get()
        // An insertion-ordered map from row id to the text expected on that row, checked against
        // the screen twice.
        val shown = linkedMapOf<Int, String>()
        // Reads through controller.get(), so it finds the row on whichever activity is current,
        // including the one rebuilt after the scale change.
        fun row(id: Int) = controller.get().findViewById<Button>(id)
        // pick opens a row's choice list and chooses the label; type answers a row's text prompt;
        // both record the text the row should then show.
        fun pick(id: Int, label: String, text: String) {
            first.click(id)
            choose(label)
            shown[id] = text
        }
        fun type(id: Int, value: String, text: String) {
            first.click(id)
            answer(value)
            shown[id] = text
        }
        type(R.id.btn_user_agent, "Walker/2", s(R.string.settings_user_agent, "Walker/2"))
        pick(R.id.btn_buffer, s(R.string.buffer_seconds, 60), s(R.string.settings_buffer, s(R.string.buffer_seconds, 60)))
        pick(R.id.btn_aspect, s(R.string.aspect_zoom), s(R.string.settings_aspect, s(R.string.aspect_zoom)))
        pick(R.id.btn_format, s(R.string.stream_ts), s(R.string.settings_stream_format, s(R.string.stream_ts)))
        pick(R.id.btn_playlist_refresh, s(R.string.refresh_hours, 24),
            s(R.string.settings_playlist_refresh, s(R.string.refresh_hours, 24)))
        pick(R.id.btn_epg_refresh, s(R.string.refresh_manual), s(R.string.settings_epg_refresh, s(R.string.refresh_manual)))
        pick(R.id.btn_startup, s(R.string.startup_movies), s(R.string.settings_startup, s(R.string.startup_movies)))
        pick(R.id.btn_decoder, s(R.string.decoder_software), s(R.string.settings_decoder, s(R.string.decoder_software)))
        pick(R.id.btn_epg_offset, s(R.string.offset_hours, 2), s(R.string.settings_epg_offset, s(R.string.offset_hours, 2)))
        pick(R.id.btn_epg_past, s(R.string.settings_epg_past, 3), s(R.string.settings_epg_past, 3))
        // The language is stored trimmed and in lower case, so " DE" shows as "de".
        type(R.id.btn_audio_lang, " DE", s(R.string.settings_audio_lang, "de"))
        // Cancel keeps the language.
        first.click(R.id.btn_audio_lang)
        press(BUTTON_NEGATIVE)
        type(R.id.btn_subs_lang, "en", s(R.string.settings_subs_lang, "en"))
        val toggles = listOf(
            R.id.btn_open_last to R.string.settings_open_last, R.id.btn_update_on_start to R.string.settings_update_on_start,
            R.id.btn_epg_on_start to R.string.settings_epg_on_start, R.id.btn_logos to R.string.settings_logos,
            R.id.btn_numbers to R.string.settings_numbers, R.id.btn_clock to R.string.settings_clock,
            R.id.btn_preview to R.string.settings_preview, R.id.btn_external to R.string.settings_external,
            R.id.btn_ok_fullscreen to R.string.settings_ok_fullscreen,
        )
        for ((id, label) in toggles) {
            // Each toggle flips from whatever it shows now: a row that reads on is expected to
            // read off after its click, and a row that reads off is expected to read on.
            val on = row(id).text.toString() == s(label, s(R.string.opt_on))
            first.click(id)
            shown[id] = s(label, s(if (on) R.string.opt_off else R.string.opt_on))
        }
        shown.forEach { (id, text) -> assertEquals(text, row(id).text.toString()) }

        // The scale rebuilds the screen at its new density; every choice reads back from storage.
        pick(R.id.btn_ui_scale, s(R.string.scale_large), s(R.string.settings_ui_scale, s(R.string.scale_large)))
        idle()
        assertNotSame(first, controller.get())
        // The large scale gives a density above the system's.
        assertTrue(controller.get().resources.configuration.densityDpi > Resources.getSystem().configuration.densityDpi)
        shown.forEach { (id, text) -> assertEquals(text, row(id).text.toString()) }
    }
}
