/*
 * Shows two or four live channels at once from Session.channels, each tile with its own ExoPlayer,
 * starting at the session's current channel and taking the next channels in turn. onCreate only
 * binds views and channel indexes. Players are built in onStart and released in onStop, so the
 * player array holds nulls between those calls. Only the audioSlot tile is heard, and only while
 * it is visible. Key handling moves focus, switches channels per tile, picks the audio tile or
 * toggles the layout, and every change is reapplied through applyAudio and applyLayout.
 */
package app.zenrinia

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView

/**
 * Watch 2 or 4 streams at once. Focus moves with D-pad arrows, and OK picks the
 * stream with the sound.
 */
class MultiViewActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    private val players = arrayOfNulls<ExoPlayer>(4)
    private val views = arrayOfNulls<PlayerView>(4)
    private val tiles = arrayOfNulls<FrameLayout>(4)
    /**
     * Per-slot position in Session.channels; slot i starts at (start + i) mod size, so start 5
     * with 6 channels gives 5, 0, 1, 2.
     */
    private val indexes = IntArray(4)
    private var slots = 2          // 2 or 4 visible
    /**
     * Slot whose player gets volume 1; every other player is muted.
     */
    private var audioSlot = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishing here leaves prefs uninitialised, which onStart checks before it builds any
        // players.
        if (Session.channels.isEmpty() || LicenceGate.deny(this)) {
            finish(); return
        }
        setContentView(R.layout.activity_multiview)
        prefs = Prefs(this)

        val playerIds = intArrayOf(R.id.player0, R.id.player1, R.id.player2, R.id.player3)
        val tileIds = intArrayOf(R.id.tile0, R.id.tile1, R.id.tile2, R.id.tile3)
        val start = Session.index.coerceAtLeast(0)
        for (i in 0 until 4) {
            views[i] = findViewById(playerIds[i])
            tiles[i] = findViewById(tileIds[i])
            indexes[i] = (start + i) % Session.channels.size
            // A click moves the sound to this tile and highlights it.
            tiles[i]?.setOnClickListener { audioSlot = i; applyAudio(); focusTile(i) }
        }
        tiles[0]?.requestFocus()
        focusTile(0)
    }

    override fun onStart() {
        super.onStart()
        if (Session.channels.isEmpty() || !::prefs.isInitialized) return
        try {
            startPlayers()
        } catch (t: Throwable) {
            CrashLog.record(this, t)
            finish()
        }
    }

    private fun startPlayers() {
        val factory = DefaultHttpDataSource.Factory()
            .setUserAgent(prefs.userAgent).setAllowCrossProtocolRedirects(true)
        for (i in 0 until 4) {
            // Slots that still hold a player keep it and its stream.
            if (players[i] != null) continue
            val p = ExoPlayer.Builder(this)
                .setMediaSourceFactory(DefaultMediaSourceFactory(this).setDataSourceFactory(factory))
                .build()
            players[i] = p
            views[i]?.player = p
            play(i)
        }
        applyAudio()
        // applyLayout pauses the hidden slots, so in two-slot mode tiles 2 and 3 are prepared but
        // not playing.
        applyLayout()
    }

    override fun onStop() {
        for (i in 0 until 4) {
            // Each player is detached from its view before release, and the slot is cleared so the
            // next onStart builds a new player.
            views[i]?.player = null
            players[i]?.release()
            players[i] = null
        }
        super.onStop()
    }

    private fun play(slot: Int) {
        val channel = Session.channels[indexes[slot]]
        players[slot]?.setMediaItem(MediaItem.fromUri(channel.url))
        players[slot]?.prepare()
        players[slot]?.playWhenReady = true
    }

    private fun applyAudio() {
        for (i in 0 until 4) {
            // A hidden slot stays muted even when it is the audio slot.
            val on = i == audioSlot && i < slots
            players[i]?.volume = if (on) 1f else 0f
        }
    }

    private fun applyLayout() {
        findViewById<View>(R.id.multi_bottom).visibility = if (slots == 4) View.VISIBLE else View.GONE
        // When going down to 2, send audio to a visible slot.
        if (audioSlot >= slots) audioSlot = 0
        // Hidden players stay prepared but paused, so switching back to four tiles resumes them
        // without loading again.
        for (i in 0 until 4) players[i]?.playWhenReady = i < slots
        applyAudio()
    }

    private fun focusTile(slot: Int) {
        tiles.forEachIndexed { i, t -> t?.setBackgroundColor(if (i == slot) 0xFF1E88E5.toInt() else 0x00000000) }
    }

    /**
     * Falls back to audioSlot when no tile has focus.
     */
    private fun focused(): Int =
        tiles.indexOfFirst { it?.hasFocus() == true }.let { if (it < 0) audioSlot else it }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        val f = focused()
        when (event.keyCode) {
            // Tiles form a 2x2 grid with even indexes on the left, so Left moves from 1 to 0 or
            // from 3 to 2, and from an even tile it stays put.
            KeyEvent.KEYCODE_DPAD_LEFT -> { val t = if (f % 2 == 1) f - 1 else f; tiles[t]?.requestFocus(); focusTile(t); return true }
            // Right moves only when the neighbour is visible; in two-slot mode that means only
            // from 0 to 1.
            KeyEvent.KEYCODE_DPAD_RIGHT -> { val t = if (f % 2 == 0 && f + 1 < slots) f + 1 else f; tiles[t]?.requestFocus(); focusTile(t); return true }
            // Channel keys always switch the stream; the arrows move focus between rows first.
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> { if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP && f >= 2) { tiles[f - 2]?.requestFocus(); focusTile(f - 2) } else shift(f, +1); return true }
            // Down moves to the lower row only in four-slot mode from the top row; otherwise, and
            // always for CHANNEL_DOWN, it steps the focused tile back one channel.
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> { if (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN && slots == 4 && f < 2) { tiles[f + 2]?.requestFocus(); focusTile(f + 2) } else shift(f, -1); return true }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> { audioSlot = f; applyAudio(); return true }
            // Menu toggles between two and four tiles; applyLayout then pauses or resumes the
            // lower row and moves the sound if needed.
            KeyEvent.KEYCODE_MENU -> { slots = if (slots == 2) 4 else 2; applyLayout(); return true }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun shift(slot: Int, dir: Int) {
        val n = Session.channels.size
        if (n == 0) return
        // Adding n before the second modulo keeps the result non-negative: index 0 with dir -1 and
        // n 6 gives (-1 % 6 + 6) % 6 = 5.
        indexes[slot] = ((indexes[slot] + dir) % n + n) % n
        play(slot)
    }
}
