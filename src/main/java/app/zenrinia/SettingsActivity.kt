/*
 * Builds the settings screen, where each button either flips a Boolean in Prefs, opens a dialog
 * that writes a value to Prefs, or starts another screen or the system file picker. After every
 * change, bindLabels rereads Prefs and the licence state and rewrites the button captions, so the
 * captions follow the stored values. onResume calls it again to pick up values changed on other
 * screens. Changes that affect the calling screen (playlists, hidden items, guide offset, restore)
 * set RESULT_OK so that screen can reload. A PIN gate in onCreate, and Dialogs.withPin around
 * sensitive actions, guard the screen once a PIN exists.
 */
package app.zenrinia

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener or bindLabels call, and every callback below reads
     * and writes settings through it. It is internal rather than private, so code in the same
     * module can reach it.
     */
    internal lateinit var prefs: Prefs
    /**
     * Only these seven buttons are kept as fields. The other buttons are looked up with
     * findViewById each time they are wired or relabelled.
     */
    private lateinit var userAgentButton: Button
    private lateinit var bufferButton: Button
    private lateinit var aspectButton: Button
    private lateinit var formatButton: Button
    private lateinit var playlistRefreshButton: Button
    private lateinit var epgRefreshButton: Button
    private lateinit var pinButton: Button

    // Report a playlist change back to the caller.
    private val openPlaylists = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) setResult(RESULT_OK)
    }

    // Backup and restore both go through the system file picker.
    private val createBackup = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) {
            // Any exception is caught here and shown as a backup_failed toast. That includes the
            // error raised when openOutputStream returns null, as well as a failing write.
            try {
                // Backup.export(prefs) returns a String, and Kotlin's toByteArray encodes it as
                // UTF-8. use closes the stream even when the write throws.
                contentResolver.openOutputStream(uri)?.use { it.write(Backup.export(prefs).toByteArray()) }
                    ?: error("Could not write the file")
                // This toast is reached only when the write finished without throwing.
                Toast.makeText(this, R.string.backup_saved, Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                // An exception's message can be null, so the class's simple name is shown instead.
                Toast.makeText(this, getString(R.string.backup_failed, e.message ?: e.javaClass.simpleName), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * A null uri means the picker closed without a choice, and nothing is restored. This launcher
     * is internal, unlike createBackup.
     */
    internal val openBackup = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) restore(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        prepareWindow()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // Prefs must exist before bindLabels and the listeners run, because each of them reads it.
        prefs = Prefs(this)
        userAgentButton = findViewById(R.id.btn_user_agent)
        bufferButton = findViewById(R.id.btn_buffer)
        aspectButton = findViewById(R.id.btn_aspect)
        formatButton = findViewById(R.id.btn_format)
        playlistRefreshButton = findViewById(R.id.btn_playlist_refresh)
        epgRefreshButton = findViewById(R.id.btn_epg_refresh)
        pinButton = findViewById(R.id.btn_pin)

        findViewById<Button>(R.id.btn_licence).setOnClickListener {
            startActivity(Intent(this, LicenceActivity::class.java))
        }

        findViewById<Button>(R.id.btn_playlists).setOnClickListener {
            // The screen is started through openPlaylists, so a RESULT_OK from it is passed on to
            // this screen's own caller.
            openPlaylists.launch(Intent(this, PlaylistsActivity::class.java))
        }
        userAgentButton.setOnClickListener { editUserAgent() }
        bufferButton.setOnClickListener { chooseBuffer() }
        // bindLabels is passed as the callback, so the aspect caption is refreshed after a mode is
        // picked.
        aspectButton.setOnClickListener { AspectModes.choose(this, prefs) { bindLabels() } }
        formatButton.setOnClickListener { chooseFormat() }
        // Both refresh intervals share one dialog, and the playlist flag chooses which Prefs field
        // it reads and writes.
        playlistRefreshButton.setOnClickListener { chooseHours(playlist = true) }
        epgRefreshButton.setOnClickListener { chooseHours(playlist = false) }
        pinButton.setOnClickListener { showPinMenu() }
        findViewById<Button>(R.id.btn_hidden).setOnClickListener { showHiddenGroups() }
        findViewById<Button>(R.id.btn_hidden_channels).setOnClickListener { showHiddenChannels() }
        findViewById<Button>(R.id.btn_reminders).setOnClickListener {
            startActivity(Intent(this, RemindersActivity::class.java))
        }
        findViewById<Button>(R.id.btn_recordings).setOnClickListener {
            startActivity(Intent(this, RecordingsActivity::class.java))
        }
        findViewById<Button>(R.id.btn_recording_folder).setOnClickListener {
            startActivity(Intent(this, RecordingFolderActivity::class.java))
        }
        // Locked settings ask for the PIN; a wrong or cancelled entry closes the screen.
        if (!ParentalGate.allowSettings(prefs.hasPin(), prefs.settingsLocked, Session.settingsUnlocked)) {
            // A null entry is treated as a cancel: no toast is shown, but the screen still closes.
            Dialogs.pin(this, getString(R.string.enter_pin)) { entered ->
                if (entered != null && prefs.checkPin(entered)) {
                    // This flag is passed to ParentalGate.allowSettings, so later openings of the
                    // screen in the same session are not asked for the PIN again.
                    Session.settingsUnlocked = true
                } else {
                    if (entered != null) toast(R.string.pin_wrong)
                    finish()
                }
            }
        }
        findViewById<Button>(R.id.btn_backup).setOnClickListener { startBackup() }
        findViewById<Button>(R.id.btn_restore).setOnClickListener { startRestore() }
        // manual = true marks this update check as started by the user from this button.
        findViewById<Button>(R.id.btn_update).setOnClickListener { UpdateFlow.check(this, manual = true) }
        findViewById<Button>(R.id.btn_about).setOnClickListener { showAbout() }
        findViewById<Button>(R.id.btn_clear_cache).setOnClickListener {
            // Clears the downloaded playlist and guide of every playlist.
            val playlistRepository = PlaylistRepository(this)
            // The cache is deleted per playlist id. With no playlists, both loops do nothing and
            // only the toast appears.
            prefs.playlists().forEach { playlistRepository.deleteCache(it.id) }
            val epgRepository = EpgRepository(this)
            prefs.playlists().forEach { epgRepository.deleteCache(it.id) }
            toast(R.string.cache_cleared)
        }
        findViewById<Button>(R.id.btn_open_last).setOnClickListener {
            // Each toggle button follows the same pattern: invert the stored flag, then call
            // bindLabels so the caption shows the new on or off value.
            prefs.openLastChannel = !prefs.openLastChannel
            bindLabels()
        }
        findViewById<Button>(R.id.btn_update_on_start).setOnClickListener {
            prefs.updatePlaylistOnStart = !prefs.updatePlaylistOnStart
            bindLabels()
        }
        findViewById<Button>(R.id.btn_epg_on_start).setOnClickListener {
            prefs.updateEpgOnStart = !prefs.updateEpgOnStart
            bindLabels()
        }
        findViewById<Button>(R.id.btn_logos).setOnClickListener {
            prefs.showLogos = !prefs.showLogos
            bindLabels()
        }
        findViewById<Button>(R.id.btn_numbers).setOnClickListener {
            prefs.showChannelNumbers = !prefs.showChannelNumbers
            bindLabels()
        }
        findViewById<Button>(R.id.btn_clock).setOnClickListener {
            prefs.showClock = !prefs.showClock
            bindLabels()
        }
        findViewById<Button>(R.id.btn_preview).setOnClickListener {
            prefs.showPreview = !prefs.showPreview
            bindLabels()
        }
        findViewById<Button>(R.id.btn_external).setOnClickListener {
            prefs.externalPlayer = !prefs.externalPlayer
            bindLabels()
        }
        findViewById<Button>(R.id.btn_ok_fullscreen).setOnClickListener {
            prefs.okFullscreenImmediately = !prefs.okFullscreenImmediately
            bindLabels()
        }
        findViewById<Button>(R.id.btn_ui_scale).setOnClickListener { chooseScale() }
        findViewById<Button>(R.id.btn_startup).setOnClickListener { chooseStartup() }
        findViewById<Button>(R.id.btn_decoder).setOnClickListener { chooseDecoder() }
        findViewById<Button>(R.id.btn_epg_offset).setOnClickListener { chooseOffset() }
        findViewById<Button>(R.id.btn_epg_past).setOnClickListener { choosePastDays() }
        findViewById<Button>(R.id.btn_audio_lang).setOnClickListener { editLanguage(audio = true) }
        findViewById<Button>(R.id.btn_subs_lang).setOnClickListener { editLanguage(audio = false) }
        // Called after all listeners are set, so the first captions show the stored values.
        // onResume calls it again.
        bindLabels()
        AppVersion.bind(this)
    }

    override fun onResume() {
        super.onResume()
        bindLabels()
        AppVersion.bind(this)
    }

    /**
     * Captions are rebuilt from scratch on every call, so calling it more than once is harmless.
     * For a trial, a null daysRemaining gives the open-trial text, 1 gives the singular text, and,
     * for example, 5 fills the plural format with 5.
     */
    internal fun bindLabels() {
        val decision = LicenceRepository(this, prefs).current()
        val status = when (decision.phase) {
            LicencePhase.LICENSED -> getString(R.string.licence_status_licensed)
            LicencePhase.TRIAL -> {
                val days = decision.daysRemaining
                when {
                    days == null -> getString(R.string.licence_status_trial_open)
                    days == 1 -> getString(R.string.licence_status_trial_one)
                    else -> getString(R.string.licence_status_trial, decision.daysRemaining)
                }
            }
            // A grace phase with no day count is shown as 0 days.
            LicencePhase.GRACE -> getString(R.string.licence_status_grace, decision.daysRemaining ?: 0)
            LicencePhase.LOCKED -> getString(R.string.licence_status_locked)
            LicencePhase.BLOCKED -> getString(R.string.licence_blocked)
        }
        findViewById<Button>(R.id.btn_licence).text = getString(R.string.settings_licence, status)
        userAgentButton.text = getString(R.string.settings_user_agent, prefs.userAgent)
        bufferButton.text = getString(R.string.settings_buffer, getString(R.string.buffer_seconds, prefs.bufferSeconds))
        aspectButton.text = getString(
            R.string.settings_aspect,
            getString(AspectModes.all.find { it.first == prefs.aspectMode }?.second ?: R.string.aspect_fit),
        )
        // Any value other than "ts" is shown as HLS, which matches the selection chooseFormat
        // derives.
        val format = if (prefs.streamExtension == "ts") R.string.stream_ts else R.string.stream_hls
        formatButton.text = getString(R.string.settings_stream_format, getString(format))
        playlistRefreshButton.text =
            getString(R.string.settings_playlist_refresh, hoursLabel(prefs.playlistRefreshHours))
        epgRefreshButton.text = getString(R.string.settings_epg_refresh, hoursLabel(prefs.epgRefreshHours))
        // This is a local helper, used only by the on/off captions in this method.
        fun onOff(value: Boolean) = getString(if (value) R.string.opt_on else R.string.opt_off)
        findViewById<Button>(R.id.btn_open_last).text = getString(R.string.settings_open_last, onOff(prefs.openLastChannel))
        // Any stored value other than "movies" or "shows" is shown as live.
        findViewById<Button>(R.id.btn_startup).text = getString(
            R.string.settings_startup,
            when (prefs.startupScreen) {
                "movies" -> getString(R.string.startup_movies)
                "shows" -> getString(R.string.startup_shows)
                else -> getString(R.string.startup_live)
            },
        )
        findViewById<Button>(R.id.btn_update_on_start).text = getString(R.string.settings_update_on_start, onOff(prefs.updatePlaylistOnStart))
        findViewById<Button>(R.id.btn_epg_on_start).text = getString(R.string.settings_epg_on_start, onOff(prefs.updateEpgOnStart))
        findViewById<Button>(R.id.btn_epg_offset).text =
            getString(R.string.settings_epg_offset, getString(R.string.offset_hours, prefs.epgOffsetHours))
        findViewById<Button>(R.id.btn_epg_past).text =
            getString(R.string.settings_epg_past, prefs.epgPastDays)
        // Any stored value other than "small" or "large" is shown as medium.
        findViewById<Button>(R.id.btn_ui_scale).text = getString(
            R.string.settings_ui_scale,
            when (prefs.uiScale) {
                "small" -> getString(R.string.scale_small)
                "large" -> getString(R.string.scale_large)
                else -> getString(R.string.scale_medium)
            },
        )
        findViewById<Button>(R.id.btn_logos).text = getString(R.string.settings_logos, onOff(prefs.showLogos))
        findViewById<Button>(R.id.btn_numbers).text = getString(R.string.settings_numbers, onOff(prefs.showChannelNumbers))
        findViewById<Button>(R.id.btn_clock).text = getString(R.string.settings_clock, onOff(prefs.showClock))
        findViewById<Button>(R.id.btn_preview).text = getString(R.string.settings_preview, onOff(prefs.showPreview))
        findViewById<Button>(R.id.btn_decoder).text = getString(
            R.string.settings_decoder,
            getString(if (prefs.videoDecoder == "software") R.string.decoder_software else R.string.decoder_hardware),
        )
        // A blank language is shown with the lang_device label rather than as empty text.
        findViewById<Button>(R.id.btn_audio_lang).text = getString(
            R.string.settings_audio_lang,
            prefs.audioLanguage.ifBlank { getString(R.string.lang_device) },
        )
        findViewById<Button>(R.id.btn_subs_lang).text = getString(
            R.string.settings_subs_lang,
            prefs.subtitleLanguage.ifBlank { getString(R.string.lang_device) },
        )
        findViewById<Button>(R.id.btn_external).text = getString(R.string.settings_external, onOff(prefs.externalPlayer))
        findViewById<Button>(R.id.btn_ok_fullscreen).text =
            getString(R.string.settings_ok_fullscreen, onOff(prefs.okFullscreenImmediately))
        // The PIN caption does not show a state; the menu opened by showPinMenu decides what is
        // offered.
        pinButton.text = getString(R.string.settings_pin)
    }

    /**
     * A value of 0 or less means refresh only by hand. For example, 0 gives the manual label and
     * 12 fills refresh_hours with 12.
     */
    private fun hoursLabel(hours: Int) =
        if (hours <= 0) getString(R.string.refresh_manual) else getString(R.string.refresh_hours, hours)

    private fun editUserAgent() {
        Dialogs.text(
            this,
            getString(R.string.user_agent_title),
            null,
            initial = prefs.userAgent,
            hint = "ZenriNia/1.0",
            inputType = InputType.TYPE_CLASS_TEXT,
        ) { value ->
            val agent = value?.trim().orEmpty()
            // The input is trimmed first, so "  abc " is stored as "abc". Cancel (null) or blank
            // input leaves the stored agent unchanged.
            if (agent.isNotEmpty()) {
                prefs.userAgent = agent
                bindLabels()
            }
        }
    }

    private fun chooseBuffer() {
        val choices = Prefs.BUFFER_CHOICES
        val labels = choices.map { getString(R.string.buffer_seconds, it) }.toTypedArray()
        // indexOf returns -1 when the stored value is not one of BUFFER_CHOICES, and
        // coerceAtLeast(0) then preselects the first choice.
        val selected = choices.indexOf(prefs.bufferSeconds).coerceAtLeast(0)
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.settings_buffer, ""))
            .setSingleChoiceItems(labels, selected) { dialog, which ->
                prefs.bufferSeconds = choices[which]
                bindLabels()
                dialog.dismiss()
            }
            .show()
    }

    // Stream URL extension: HLS (.m3u8) or MPEG-TS (.ts).
    private fun chooseFormat() {
        val labels = arrayOf(getString(R.string.stream_hls), getString(R.string.stream_ts))
        // Index 1 is .ts and index 0 is HLS, in the same order as labels.
        val selected = if (prefs.streamExtension == "ts") 1 else 0
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.settings_stream_format, ""))
            .setSingleChoiceItems(labels, selected) { dialog, which ->
                prefs.streamExtension = if (which == 1) "ts" else "m3u8"
                bindLabels()
                // The note is shown after the new extension has been saved.
                Toast.makeText(this, R.string.stream_format_note, Toast.LENGTH_LONG).show()
                dialog.dismiss()
            }
            .show()
    }

    // 0 means manual refresh only.
    private fun chooseHours(playlist: Boolean) {
        // The index of each entry matches its label. A stored value such as 8 is not in this list,
        // so the dialog preselects index 0, the manual entry.
        val choices = intArrayOf(0, 6, 12, 24, 48)
        val labels = choices.map { hoursLabel(it) }.toTypedArray()
        val current = if (playlist) prefs.playlistRefreshHours else prefs.epgRefreshHours
        val selected = choices.indexOf(current).coerceAtLeast(0)
        AlertDialog.Builder(this)
            .setTitle(getString(if (playlist) R.string.settings_playlist_refresh else R.string.settings_epg_refresh, ""))
            .setSingleChoiceItems(labels, selected) { dialog, which ->
                if (playlist) prefs.playlistRefreshHours = choices[which]
                else prefs.epgRefreshHours = choices[which]
                bindLabels()
                dialog.dismiss()
            }
            .show()
    }

    // Once a PIN exists, changing or clearing it and unlocking the menu ask for
    // the current one first.
    private fun showPinMenu() {
        // Each menu entry pairs a label with its action. The dialog index picks from this same
        // list, so the order of the adds is the order shown.
        val items = mutableListOf<Pair<String, () -> Unit>>()
        if (!prefs.hasPin()) {
            // Without a PIN, setting one is the only entry offered.
            items += getString(R.string.settings_pin_set) to AskNewPinAction(this)
        } else {
            items += getString(R.string.settings_pin_change) to {
                // The current PIN is checked first, and then the new one is asked for twice and
                // handed to PinSetter.
                Dialogs.withPin(this, prefs) { askNewPin(PinSetter(this)) }
            }
            items += getString(R.string.settings_pin_clear) to {
                // Clearing the PIN also drops the lock and the session unlock, so a PIN set later is
                // asked for again.
                Dialogs.withPin(this, prefs, ClearPinAction(this))
            }
            // Only one of the unlock and lock entries is offered, depending on the stored lock
            // flag.
            if (prefs.settingsLocked) {
                items += getString(R.string.settings_unlock_menu) to {
                    Dialogs.withPin(this, prefs, LockOffAction(this))
                }
            } else {
                items += getString(R.string.settings_lock) to {
                    // Locking needs no PIN entry. Clearing the session unlock makes the next
                    // opening of this screen ask for the PIN.
                    prefs.settingsLocked = true
                    Session.settingsUnlocked = false
                    toast(R.string.settings_locked_on)
                }
            }
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_pin)
            .setItems(items.map { it.first }.toTypedArray()) { _, which -> items[which].second() }
            .show()
    }

    /** Asks for a new four-digit PIN twice, then hands it to [onReady].
     *  Shared by "set" and "change PIN". */
    internal fun askNewPin(onReady: (String) -> Unit) {
        // The first entry is checked here, and the second is handled by PinConfirm, which receives
        // the first PIN and onReady. A cancel at the first step ends the flow silently.
        Dialogs.pin(this, getString(R.string.pin_new)) { first ->
            if (first == null) return@pin
            // Exactly four characters, all digits, are accepted. For example, "123" or "12a4"
            // shows pin_format and ends the flow, so the user must start again.
            if (!(first.length == 4 && first.all { it.isDigit() })) {
                toast(R.string.pin_format)
                return@pin
            }
            Dialogs.pin(this, getString(R.string.pin_confirm), PinConfirm(first, onReady, this))
        }
    }

    // Hidden groups of the active playlist; unticking one shows it again.
    private fun showHiddenGroups() {
        // toast returns Unit, so it can serve as the return value when no playlist is active.
        val pid = prefs.activePlaylistId ?: return toast(R.string.no_active_playlist)
        Dialogs.withPin(this, prefs) {
            val groupPrefs = prefs.groupPrefs(pid)
            // Sorting fixes the order shown, and the keep array below uses the same indices.
            val groups = groupPrefs.hidden.toList().sorted()
            if (groups.isEmpty()) return@withPin toast(R.string.hidden_none)
            // Every box starts ticked, meaning still hidden. On OK only the ticked groups stay in
            // the hidden set, so for [A, B, C] with B unticked the set becomes {A, C}.
            val keep = BooleanArray(groups.size) { true }
            AlertDialog.Builder(this)
                .setTitle(R.string.hidden_groups)
                .setView(Dialogs.note(this, getString(R.string.hidden_groups_message)))
                .setMultiChoiceItems(groups.toTypedArray(), keep) { _, which, checked ->
                    keep[which] = checked
                }
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    prefs.saveGroupPrefs(pid, groupPrefs.copy(hidden = groups.filterIndexed { i, _ -> keep[i] }.toSet()))
                    // The caller gets RESULT_OK so it can show the groups that were unhidden.
                    setResult(RESULT_OK)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    // Channels hidden one by one; unticking one shows it again.
    private fun showHiddenChannels() {
        val pid = prefs.activePlaylistId ?: return toast(R.string.no_active_playlist)
        Dialogs.withPin(this, prefs) {
            // Maps a channel id to its stored name. Ids with no stored name are shown, and passed
            // back, as the id itself.
            val labels = prefs.hiddenChannelLabels(pid)
            val ids = prefs.hiddenChannelIds(pid).toList().sorted()
            if (ids.isEmpty()) return@withPin toast(R.string.hidden_channels_none)
            val names = ids.map { labels[it] ?: it }.toTypedArray()
            // Every box starts ticked. On OK only the unticked channels are passed to
            // setHiddenChannel with false; ticked ones are left alone.
            val keep = BooleanArray(ids.size) { true }
            AlertDialog.Builder(this)
                .setTitle(R.string.hidden_channels)
                .setView(Dialogs.note(this, getString(R.string.hidden_channels_message)))
                .setMultiChoiceItems(names, keep) { _, which, checked -> keep[which] = checked }
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    ids.forEachIndexed { index, id ->
                        if (!keep[index]) prefs.setHiddenChannel(pid, id, labels[id] ?: id, false)
                    }
                    // The caller gets RESULT_OK so it can reload its channel list.
                    setResult(RESULT_OK)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    // Backup and restore both ask for the PIN when one is set.
    private fun startBackup() = Dialogs.withPin(this, prefs) {
        // The warning comes first. OK opens the save picker with a suggested file name, and the
        // result arrives in createBackup.
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_backup)
            .setMessage(R.string.backup_warning)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                createBackup.launch("iptv-flyingpanda-backup.json")
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Yes runs OpenBackupAction, and a file picked there reaches restore through openBackup.
     */
    private fun startRestore() = Dialogs.withPin(this, prefs) {
        Dialogs.confirm(
            this,
            title = getString(R.string.restore_title),
            message = getString(R.string.restore_confirm),
            onYes = OpenBackupAction(this),
        )
    }

    private fun restore(uri: Uri) {
        try {
            // The whole file is read as one string (UTF-8 by default in Kotlin). A null stream
            // raises an error that the catch below turns into a toast.
            val text = contentResolver.openInputStream(uri)?.bufferedReader()
                ?.use { it.readText() } ?: error("Could not read the file")
            // Once the import returns, the caller is told to reload and the captions are rebuilt
            // from the restored values. If import throws, none of that runs.
            Backup.import(prefs, text)
            setResult(RESULT_OK)
            bindLabels()
            toast(R.string.backup_restored)
        } catch (e: Exception) {
            Toast.makeText(this, getString(R.string.backup_failed, e.message ?: e.javaClass.simpleName), Toast.LENGTH_LONG).show()
        }
    }

    private fun chooseScale() {
        val keys = listOf("small", "medium", "large")
        val labels = arrayOf(getString(R.string.scale_small), getString(R.string.scale_medium), getString(R.string.scale_large))
        AlertDialog.Builder(this)
            .setSingleChoiceItems(labels, keys.indexOf(prefs.uiScale).coerceAtLeast(0)) { dialog, which ->
                prefs.uiScale = keys[which]
                dialog.dismiss()
                // recreate rebuilds the activity so the new scale applies, and onCreate then calls
                // bindLabels again, so it is not called here.
                recreate()
            }
            .show()
    }

    private fun chooseStartup() {
        // The key order matches the label order. An unknown stored key preselects "live".
        val keys = listOf("live", "movies", "shows")
        val labels = arrayOf(
            getString(R.string.startup_live), getString(R.string.startup_movies), getString(R.string.startup_shows),
        )
        AlertDialog.Builder(this)
            .setSingleChoiceItems(labels, keys.indexOf(prefs.startupScreen).coerceAtLeast(0)) { dialog, which ->
                prefs.startupScreen = keys[which]
                dialog.dismiss(); bindLabels()
            }
            .show()
    }

    private fun chooseDecoder() {
        // Any stored value other than "software" preselects hardware.
        val labels = arrayOf(getString(R.string.decoder_hardware), getString(R.string.decoder_software))
        AlertDialog.Builder(this)
            .setSingleChoiceItems(labels, if (prefs.videoDecoder == "software") 1 else 0) { dialog, which ->
                prefs.videoDecoder = if (which == 1) "software" else "hardware"
                dialog.dismiss(); bindLabels()
            }
            .show()
    }

    private fun chooseOffset() {
        // There are 25 entries, from -12 to 12, so an offset of 0 sits at index 12. A stored value
        // outside this range preselects -12.
        val hours = (-12..12).toList()
        val labels = hours.map { getString(R.string.offset_hours, it) }.toTypedArray()
        AlertDialog.Builder(this)
            .setSingleChoiceItems(labels, hours.indexOf(prefs.epgOffsetHours).coerceAtLeast(0)) { dialog, which ->
                prefs.epgOffsetHours = hours[which]; dialog.dismiss(); bindLabels()
                // The home screen loads the guide again with the new offset.
                setResult(RESULT_OK)
            }.show()
    }

    private fun choosePastDays() {
        // Each label reuses the settings_epg_past format, filled with its day count.
        val days = listOf(0, 1, 3, 7)
        val labels = days.map { getString(R.string.settings_epg_past, it) }.toTypedArray()
        AlertDialog.Builder(this)
            .setSingleChoiceItems(labels, days.indexOf(prefs.epgPastDays).coerceAtLeast(0)) { dialog, which ->
                prefs.epgPastDays = days[which]; dialog.dismiss(); bindLabels()
            }.show()
    }

    private fun editLanguage(audio: Boolean) {
        val initial = if (audio) prefs.audioLanguage else prefs.subtitleLanguage
        Dialogs.text(
            this,
            getString(if (audio) R.string.opt_audio else R.string.opt_subtitles),
            null,
            initial = initial,
            hint = null,
            inputType = InputType.TYPE_CLASS_TEXT,
        ) { value ->
            // Cancel (null) keeps the stored language.
            val language = value?.trim()?.lowercase() ?: return@text
            if (audio) prefs.audioLanguage = language else prefs.subtitleLanguage = language
            bindLabels()
        }
    }

    private fun showAbout() {
        // The message joins the version line and the update-source line with a newline.
        val info = getString(R.string.about_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE) + "\n" +
            getString(R.string.about_updates, prefs.updateSource)
        AlertDialog.Builder(this)
            .setTitle(R.string.about_title)
            .setMessage(info)
            .setPositiveButton(R.string.about_copy_crash) { _, _ -> copyCrash() }
            .setNegativeButton(R.string.about_share_crash) { _, _ -> shareCrash() }
            .setNeutralButton(android.R.string.cancel, null)
            .show()
    }

    private fun copyCrash() {
        // A null or blank report means there is nothing to copy, and only the about_no_crash toast
        // is shown.
        val report = CrashLog.read(this)
        if (report.isNullOrBlank()) return toast(R.string.about_no_crash)
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // The report is placed on the clipboard as plain text under the label "crash".
        clipboard.setPrimaryClip(ClipData.newPlainText("crash", report))
        toast(R.string.about_copied)
    }

    private fun shareCrash() {
        val report = CrashLog.read(this)
        if (report.isNullOrBlank()) return toast(R.string.about_no_crash)
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.about_title))
            .putExtra(Intent.EXTRA_TEXT, report)
        // If starting the chooser throws, the throwable is written with CrashLog.record and the
        // about_no_crash toast is shown.
        runCatching { startActivity(Intent.createChooser(send, getString(R.string.about_share_crash))) }
            .onFailure { CrashLog.record(this, it); toast(R.string.about_no_crash) }
    }

    /**
     * Shows a short toast. It returns Unit, so callers can use it directly in an elvis return.
     */
    internal fun toast(res: Int) = Toast.makeText(this, res, Toast.LENGTH_SHORT).show()
}
