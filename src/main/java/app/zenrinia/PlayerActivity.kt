/*
 * Plays live channels, or a single handed-over url, full screen with Media3's ExoPlayer. It reads
 * what to play from the shared Session and EpgSession objects rather than from the intent. onStart
 * builds a player from the user's Prefs and plays the current item, and onStop releases it, so
 * every return to the screen rebuilds the player and starts the same item again. Channel changes
 * from keys, typed numbers, the channel strip or the programme dialog all go through playIndex or
 * playCurrent, which update Session, remember live channels in Prefs and redraw the info overlay.
 * One main-thread Handler times the overlay, the typed number and its commit.
 */
package app.zenrinia

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The fullscreen player. It plays Session.channels[Session.index], or Session.playUrl when a
 * catch-up or restart url was handed over, and steps through the list with the channel keys.
 */
class PlayerActivity : AppCompatActivity() {

    /**
     * Set only once onCreate gets past the early finish, so onStart uses its initialisation to
     * tell whether the screen is really showing.
     */
    private lateinit var prefs: Prefs
    /**
     * Null between onStop and the next onStart. playCurrent and the track menus allow for that.
     */
    private var player: ExoPlayer? = null

    private lateinit var playerView: PlayerView
    private lateinit var overlay: View
    private lateinit var errorText: TextView
    private lateinit var numberEntry: TextView
    private lateinit var miniGuide: View
    private lateinit var miniList: RecyclerView
    /** A row of the channel strip plays that channel and closes the strip. */
    private val miniAdapter = MiniGuideAdapter { playIndex(it); miniGuide.visibility = View.GONE }

    /** Digits typed so far for a channel number; committed by OK or after [NUMBER_COMMIT_MS]. */
    private val typed = StringBuilder()
    /**
     * All delayed UI work is posted here, so onStop can cancel all of it with one call.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val hideOverlay = Runnable { overlay.visibility = View.GONE }
    private val hideNumber = Runnable { numberEntry.visibility = View.GONE }
    /**
     * Posted by typeDigit and cancelled by each further digit or by OK, so it fires only after a
     * pause following the last digit.
     */
    private val commitNumber = Runnable { commitTyped() }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and before setContentView, so the scaled density and any
        // forced TV layout are already in the resources when the views are inflated.
        prepareWindow()
        super.onCreate(savedInstanceState)
        // Nothing was handed over: there is nothing to play.
        if (Session.channels.isEmpty() && Session.playUrl == null) {
            finish(); return
        }
        setContentView(R.layout.activity_player)
        prefs = Prefs(this)

        playerView = findViewById(R.id.player_view)
        overlay = findViewById(R.id.overlay)
        errorText = findViewById(R.id.error_text)
        numberEntry = findViewById(R.id.number_entry)
        miniGuide = findViewById(R.id.mini_guide)
        miniList = findViewById(R.id.mini_guide_list)

        // Set before the adapter is attached, so the first rows bound already get their programme
        // text.
        miniAdapter.programmeOf = ChannelProgrammeTitle
        miniList.layoutManager = LinearLayoutManager(this)
        miniList.adapter = miniAdapter

        // A tap shows the channel info; tapping the info opens what is on, its name the channel strip.
        playerView.setOnClickListener { showOverlay() }
        overlay.setOnClickListener { showProgramme() }
        findViewById<View>(R.id.info_name).setOnClickListener { toggleMiniGuide() }
        findViewById<View>(R.id.info_options).setOnClickListener { showOptions() }
        // The saved mode is applied once here; the options menu applies it again after the user
        // changes it.
        applyAspect()
    }

    override fun onStart() {
        super.onStart()
        // onCreate can finish before prefs is set, and onStart still runs then.
        if (!::prefs.isInitialized) return
        // Any failure while building the player or starting playback is logged and closes the
        // screen, so the activity does not crash.
        try {
            // The view needs the player to render video and subtitles.
            player = buildPlayer().also { playerView.player = it }
            playCurrent()
        } catch (t: Throwable) {
            CrashLog.record(this, t)
            finish()
        }
    }

    /**
     * The player is released on every stop and rebuilt in onStart, which plays the Session's
     * current item again.
     */
    override fun onStop() {
        // Pending overlay, number and commit callbacks are dropped, so none of them runs against a
        // released player.
        handler.removeCallbacksAndMessages(null)
        player?.release()
        player = null
        // Only cleared if onCreate got far enough to find the view.
        if (::playerView.isInitialized) playerView.player = null
        super.onStop()
    }

    private fun buildPlayer(): ExoPlayer {
        // Every HTTP request carries the user's User-Agent. Cross-protocol redirects are followed,
        // so a stream that redirects between http and https still loads.
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent(prefs.userAgent).setAllowCrossProtocolRedirects(true)
        // The device's decoder list, reordered so the preferred kind is tried first; a stable sort
        // keeps the device's order within each kind.
        val order = if (prefs.videoDecoder == "software") SoftwareFirstComparator() else HardwareFirstComparator()
        // The selector is asked once per mime type. Sorting only changes the order of the decoders
        // and never removes any, so the other kind remains as a fallback.
        val renderers = DefaultRenderersFactory(this).setMediaCodecSelector { mime, secure, tunneling ->
            MediaCodecSelector.DEFAULT.getDecoderInfos(mime, secure, tunneling).sortedWith(order)
        }
        // The buffer setting is both the least and the most the player keeps ahead; playback
        // starts and resumes on the library's usual shorter marks.
        val bufferMs = prefs.bufferSeconds * 1000
        // Example: a buffer setting of 30 seconds gives 30000 ms as both the minimum and the
        // maximum buffer, while playback still starts after the library's default amount.
        val load = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                bufferMs, bufferMs,
                DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS,
                DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS
            )
            .build()
        // The renderers carry the decoder order and the load control carries the buffer sizes, so
        // both apply to every stream this player loads.
        val exo = ExoPlayer.Builder(this, renderers)
            // HTTP streams go through the User-Agent factory; recordings are content:// documents.
            .setMediaSourceFactory(DefaultMediaSourceFactory(this).setDataSourceFactory(DefaultDataSource.Factory(this, http)))
            .setLoadControl(load)
            .build()
        // A blank audio language keeps the stream's default track; a blank subtitle language
        // means no subtitles.
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon().apply {
            prefs.audioLanguage.takeIf { it.isNotBlank() }?.let { setPreferredAudioLanguage(it) }
            val subtitles = prefs.subtitleLanguage
            // With the text track type disabled, no subtitle track is selected at all. Otherwise
            // the language is only a preference.
            if (subtitles.isBlank()) setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            else setPreferredTextLanguage(subtitles)
        }.build()
        // An error only shows a message. The player is not retried or rebuilt, and the next
        // playCurrent hides the message again.
        exo.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                errorText.text = getString(R.string.stream_failed)
                errorText.visibility = View.VISIBLE
            }
        })
        return exo
    }

    /**
     * Plays what the Session names now: Session.playUrl when set (labelled with
     * Session.playLabel), else the channel at Session.index. Both are read at call time, so
     * PlayProgrammeUrl can set them first.
     */
    fun playCurrent() {
        // getOrNull gives null for an empty list, as when a recording is played without any
        // channels.
        val channel = Session.channels.getOrNull(Session.index)
        // A direct url wins over the channel's own url.
        val url = Session.playUrl ?: channel?.url
        errorText.visibility = View.GONE
        // With no url nothing starts: the overlay is not shown and the channel is not remembered.
        if (url.isNullOrBlank()) return
        // With no player the media is skipped, but Session bookkeeping, the strip and the overlay
        // still update.
        player?.run {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
            playWhenReady = true
        }
        // This also runs during catch-up or restart, remembering the channel at Session.index.
        if (channel != null) remember(channel)
        // The highlight moves only once the rows are bound again.
        miniAdapter.selected = Session.index
        miniAdapter.notifyDataSetChanged()
        showOverlay()
    }

    /**
     * Live channels become the last channel and the front of the playlist's recents; the home
     * screen focuses the same channel when it comes back.
     */
    private fun remember(channel: Channel) {
        // Only live channels are remembered. Other kinds return here, so they never become the
        // last channel.
        if (channel.kind != Channel.KIND_LIVE) return
        prefs.lastChannelId = channel.id
        // Recents are kept per playlist, and only while EpgSession names one.
        EpgSession.playlistId?.let { prefs.remember(it, channel.id) }
        Session.restoreGuideChannelId = channel.id
    }

    /** Plays the list position [index], dropping any direct url so the channel itself plays. */
    private fun playIndex(index: Int) {
        // Out-of-range positions are ignored, which includes every position in an empty list.
        if (index !in Session.channels.indices) return
        Session.playUrl = null
        Session.playLabel = null
        Session.index = index
        playCurrent()
    }

    /** Next (+1) or previous (-1), wrapping around the list. */
    private fun step(dir: Int) {
        // Example: with 10 channels at index 0 and dir -1, (0 - 1) % 10 is -1, adding 10 gives 9,
        // and 9 % 10 is 9.
        val n = Session.channels.size
        // An empty list would divide by zero below, so the method returns first.
        if (n == 0) return
        // The double modulo keeps index 0 with dir -1 on the last channel.
        playIndex(((Session.index + dir) % n + n) % n)
    }

    private fun showOverlay() {
        val channel = Session.channels.getOrNull(Session.index)
        val direct = Session.playUrl != null
        // One timestamp serves the clock, the now and next lookups and the progress bar, so all
        // three agree.
        val now = System.currentTimeMillis()
        findViewById<TextView>(R.id.info_number).text = ChannelNumbers.label(Session.channels, Session.index)
        // During direct play the handed-over label is shown, falling back to the channel name.
        findViewById<TextView>(R.id.info_name).text = if (direct) Session.playLabel ?: channel?.name else channel?.name
        findViewById<TextView>(R.id.info_group).text = if (direct) getString(R.string.catchup_playback) else channel?.group
        findViewById<TextView>(R.id.info_clock).apply {
            text = Formatters.clock(now)
            visibility = if (prefs.showClock) View.VISIBLE else View.GONE
        }
        // The logo is bound even in direct play, so a catch-up still shows its channel's logo.
        // With no channel, null is passed.
        ChannelLogos.bind(findViewById<ImageView>(R.id.info_logo), channel?.logo, channel?.name)
        // Now and next come from the guide and describe the live channel, so a catch-up or
        // restart hides them.
        val current = if (direct || channel == null) null else EpgSession.index.current(channel, now)
        val next = if (direct || channel == null) null else EpgSession.index.upcoming(channel, now)
        findViewById<TextView>(R.id.info_programme).apply {
            text = current?.let { Formatters.programmeLine(it) }
            visibility = if (current == null) View.GONE else View.VISIBLE
        }
        findViewById<TextView>(R.id.info_next).apply {
            text = next?.let { getString(R.string.next_programme) + "  " + Formatters.programmeLine(it) }
            visibility = if (next == null) View.GONE else View.VISIBLE
        }
        findViewById<ProgressBar>(R.id.info_progress).apply {
            if (current == null) visibility = View.GONE
            else {
                // Same arithmetic as the channel list: at least 1 ms of span, elapsed clamped.
                val span = (current.stopMs - current.startMs).coerceAtLeast(1L)
                // Example: a 60-minute programme started 15 minutes ago gives a span of 3,600,000
                // ms, elapsed of 900,000 ms and progress 25. A programme whose stop is not after
                // its start still divides by at least 1.
                val elapsed = (now - current.startMs).coerceIn(0L, span)
                visibility = View.VISIBLE
                progress = (elapsed * 100 / span).toInt()
            }
        }
        overlay.visibility = View.VISIBLE
        // Each show restarts the hide timer instead of adding a second one, so the overlay stays
        // up OVERLAY_MS after the latest change or tap.
        handler.removeCallbacks(hideOverlay)
        handler.postDelayed(hideOverlay, OVERLAY_MS)
    }

    /** What is on the playing channel now, with watch live, play from start and catch-up. */
    private fun showProgramme() {
        // With no channel, as during recording playback, there is no programme dialog.
        val channel = Session.channels.getOrNull(Session.index) ?: return
        val programme = EpgSession.index.current(channel, System.currentTimeMillis())
        // The first callback returns to live by dropping the direct url and playing the channel
        // again. The second is built from the same programme, which may be null.
        ProgrammeDialog.show(this, channel, programme, {
            Session.playUrl = null
            Session.playLabel = null
            playCurrent()
        }, PlayProgrammeUrl(programme, this))
    }

    private fun toggleMiniGuide() {
        if (miniGuide.visibility == View.VISIBLE) {
            miniGuide.visibility = View.GONE
            return
        }
        // The highlight and the scroll position follow the playing channel every time the strip
        // opens.
        miniAdapter.selected = Session.index
        miniAdapter.notifyDataSetChanged()
        miniGuide.visibility = View.VISIBLE
        miniList.scrollToPosition(Session.index)
        // Focus moves into the list so the arrow keys reach its rows. dispatchKeyEvent leaves up
        // and down alone while the strip is visible.
        miniList.requestFocus()
    }

    private fun showOptions() {
        // Labels paired with what each entry does, in the order shown.
        val entries = listOf<Pair<Int, () -> Unit>>(
            R.string.opt_audio to { chooseAudio() },
            R.string.opt_subtitles to { chooseSubtitles() },
            R.string.opt_aspect to { AspectModes.choose(this, prefs) { applyAspect() } },
            R.string.multi_view to { startActivity(Intent(this, MultiViewActivity::class.java)) },
            R.string.close_player to { finish() },
        )
        // Picking item which runs the action paired with it, so the order of the entries is the
        // order of the menu.
        AlertDialog.Builder(this)
            .setTitle(R.string.player_options)
            .setItems(entries.map { getString(it.first) }.toTypedArray()) { _, which -> entries[which].second() }
            .show()
    }

    /**
     * The player, or null (with a note) before it knows any tracks: an empty track list means the
     * stream has not been read far enough yet.
     */
    private fun playerWithTracks(): ExoPlayer? {
        // Read once into a local, so the null check and the later use see the same player.
        val exo = player
        if (exo == null || exo.currentTracks.isEmpty) {
            Toast.makeText(this, R.string.tracks_not_ready, Toast.LENGTH_SHORT).show()
            return null
        }
        return exo
    }

    /** Automatic first, then each playable audio track. */
    private fun chooseAudio() {
        val exo = playerWithTracks() ?: return
        val choices = PlayerTracks.audioChoices(exo)
        if (choices.isEmpty()) {
            Toast.makeText(this, R.string.no_audio_tracks, Toast.LENGTH_SHORT).show()
            return
        }
        // The automatic entry sits at position 0, so choice k runs actions[k + 1]. This matches
        // the item list pickTrack builds.
        val actions = listOf<() -> Unit>(ClearAudioAction(exo)) + choices.map { AudioTrackSelection(exo, it) }
        pickTrack(R.string.opt_audio, getString(R.string.track_auto), choices, actions)
    }

    /** Off first, then each playable subtitle track. */
    private fun chooseSubtitles() {
        val exo = playerWithTracks() ?: return
        val choices = PlayerTracks.textChoices(exo)
        if (choices.isEmpty()) {
            Toast.makeText(this, R.string.no_subtitles, Toast.LENGTH_SHORT).show()
            return
        }
        // Same layout as for audio: position 0 turns subtitles off, and each choice follows one
        // place later.
        val actions = listOf<() -> Unit>(DisableSubtitlesAction(exo)) + choices.map { SubtitleTrackSelection(exo, it) }
        pickTrack(R.string.opt_subtitles, getString(R.string.track_off), choices, actions)
    }

    /** Item i runs actions[i]: the first item is [first], then one per choice. */
    private fun pickTrack(title: Int, first: String, choices: List<TrackChoice>, actions: List<() -> Unit>) {
        // The items and the actions must have equal length and order. Both lists start with the
        // extra first entry, followed by the choices in the same sequence.
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems((listOf(first) + choices.map { it.label }).toTypedArray()) { _, which -> actions[which]() }
            .show()
    }

    /**
     * fit, fill and zoom are the view's own resize modes. 16:9 and 4:3 shape the frame around
     * the view to that ratio and stretch the picture to fill it.
     */
    private fun applyAspect() {
        // Example: "4:3" gives a ratio of 1.333 and FILL; "zoom" gives a ratio of 0 and ZOOM. Any
        // mode not named below, including both ratios, falls to FILL.
        val mode = prefs.aspectMode
        (playerView.parent as AspectRatioFrameLayout).setAspectRatio(
            when (mode) { "16:9" -> 16f / 9f; "4:3" -> 4f / 3f; else -> 0f }
        )
        playerView.resizeMode = when (mode) {
            "fit" -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            "zoom" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            else -> AspectRatioFrameLayout.RESIZE_MODE_FILL
        }
    }

    /**
     * Example: pressing 1 and then 2 within two seconds shows "12" and restarts the commit timer,
     * which fires two seconds after the 2.
     */
    private fun typeDigit(digit: Int) {
        typed.append(digit)
        numberEntry.text = typed.toString()
        numberEntry.visibility = View.VISIBLE
        // Cancels a pending hide from an earlier "no channel" message, so the new digits stay on
        // screen.
        handler.removeCallbacks(hideNumber)
        handler.removeCallbacks(commitNumber)
        handler.postDelayed(commitNumber, NUMBER_COMMIT_MS)
    }

    /** Provider numbers win over list positions; a number that matches nothing says so. */
    private fun commitTyped() {
        // Cancelled first, because OK can commit before the timer fires.
        handler.removeCallbacks(commitNumber)
        val index = ChannelNumbers.resolve(Session.channels, typed.toString())
        // Cleared before the result is checked, so the next digit starts a new number even when
        // nothing matched.
        typed.setLength(0)
        // A negative index from resolve means no channel matched.
        if (index < 0) {
            numberEntry.text = getString(R.string.no_channel_number)
            // The message stays up for the same two seconds and then hides. The number view stays
            // visible until then.
            handler.postDelayed(hideNumber, NUMBER_COMMIT_MS)
            return
        }
        numberEntry.visibility = View.GONE
        playIndex(index)
    }

    /**
     * Up and channel up step to the next channel, down and channel down to the previous one, as in
     * multi-view; while the channel strip is open the arrows move through it instead. Digits type
     * a channel number, OK commits it, left opens the strip, info shows the programme and menu the
     * options.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are handled. Key-up events pass straight through, and a held key
        // repeats as further key-down events.
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        val code = event.keyCode
        val strip = miniGuide.visibility == View.VISIBLE
        // Order matters: digits come first, and OK commits only while a number is pending.
        // Otherwise OK falls through to the focused view, such as a row of the strip.
        when {
            code in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> { typeDigit(code - KeyEvent.KEYCODE_0); return true }
            code in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> { typeDigit(code - KeyEvent.KEYCODE_NUMPAD_0); return true }
            typed.isNotEmpty() && (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) -> { commitTyped(); return true }
            code == KeyEvent.KEYCODE_CHANNEL_UP || (code == KeyEvent.KEYCODE_DPAD_UP && !strip) -> { step(+1); return true }
            code == KeyEvent.KEYCODE_CHANNEL_DOWN || (code == KeyEvent.KEYCODE_DPAD_DOWN && !strip) -> { step(-1); return true }
            code == KeyEvent.KEYCODE_DPAD_LEFT && !strip -> { toggleMiniGuide(); return true }
            // Back closes the strip only while it is open. Otherwise Back reaches the default
            // handling and leaves the player.
            strip && (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_DPAD_RIGHT) -> { toggleMiniGuide(); return true }
            code == KeyEvent.KEYCODE_INFO -> { showProgramme(); return true }
            code == KeyEvent.KEYCODE_MENU -> { showOptions(); return true }
        }
        // Unhandled keys take the normal path, which moves focus inside the strip when it is open.
        return super.dispatchKeyEvent(event)
    }

    companion object {
        /** How long the channel info stays up after a change or a tap. */
        private const val OVERLAY_MS = 5_000L
        /** Pause after the last digit before a typed number is played. */
        private const val NUMBER_COMMIT_MS = 2_000L
    }
}
