/*
 * Tests PlayerActivity as the home list starts it. A row is clicked on MainActivity, the started
 * intent is captured and the player is built from it. Keys, clicks and menu choices are then sent,
 * while the server's request log, Session and prefs are checked. Session.channels and
 * Session.index are the shared state that zapping moves through. Every built player is kept in
 * players so that stop can tear it down. addAacDecoder registers codecs with Robolectric's codec
 * shadows so the stream's audio can be decoded.
 */
package app.zenrinia

import android.media.MediaFormat
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import app.zenrinia.TestSteps.choose
import app.zenrinia.TestSteps.waitUntil
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** The player as the home list opens it, against the provider stand-in's M3U, guide and HLS stream. */
class PlayerActivityTest : StandInTest() {
    private lateinit var home: MainActivity
    /**
     * Every controller that play builds, so stop can pause, stop and destroy each one in that
     * order.
     */
    private val players = mutableListOf<ActivityController<PlayerActivity>>()

    @Before
    fun startHome() {
        prefs.userAgent = "PlayerTest/1"
        home = TestSteps.home(server.base())
    }

    /** Stops the players (releasing them) and forgets the decoders the player library found. */
    @After
    fun stop() {
        players.forEach { it.pause().stop().destroy() }
        // Clearing the cache keeps codecs added in one test from being reused in the next.
        MediaCodecUtil.clearDecoderInfoCache()
    }

    /** Taps the home row [name] and starts the player the home screen asked for. */
    private fun play(name: String): PlayerActivity {
        TestSteps.clickRow(home.findViewById(R.id.channels), name)
        val intent = TestSteps.started(home, PlayerActivity::class.java)
        // Added to players before setup, so a player whose setup throws is still torn down.
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).also { players += it }.setup().get()
    }

    /**
     * Matches by prefix, so a request carrying a query such as ?utc= still counts.
     */
    private fun requested(path: String) = waitUntil { server.requests().any { it.startsWith(path) } }

    private fun PlayerActivity.key(vararg codes: Int) = codes.forEach { dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it)) }

    private fun PlayerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun PlayerActivity.exo() = findViewById<PlayerView>(R.id.player_view).player!!

    /**
     * The channel the player is on, read from Session rather than from the screen.
     */
    private fun playing() = Session.channels[Session.index]

    /** The names of the decoders that have decoded audio. */
    private val decoded = ConcurrentHashMap.newKeySet<String>()

    /** The device's part: an AAC decoder [name], so the stream's audio track is playable here. */
    private fun addAacDecoder(name: String, softwareOnly: Boolean = false) {
        // Registers the codec in the shadow codec list under the AAC MIME type, marked
        // software-only when asked.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsSoftwareOnly(softwareOnly).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/mp4a-latm") }).build()
            ).build()
        )
        // The decoder copies each input buffer to its output unchanged; what matters is that it
        // records its name once it is used.
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(1024, 1024) { input, output -> decoded += name; output.put(input) })
        // Cleared again so the player library looks up codecs afresh and finds this one.
        MediaCodecUtil.clearDecoderInfoCache()
    }

    @Test
    fun playsTheTappedChannelAndZapsWithTheChannelKeys() {
        val player = play("Zen News")
        requested("/live/demo/demo123/101.m3u8")
        // userAgents and requests line up by index, so this is the agent sent with the first
        // /live/ request, the one set in startHome.
        assertEquals("PlayerTest/1", server.userAgents()[server.requests().indexOfFirst { it.startsWith("/live/") }])
        assertEquals("Zen News", player.text(R.id.info_name))
        assertTrue(player.text(R.id.info_programme).endsWith("Zen News Tonight"))
        assertTrue(player.text(R.id.info_next).endsWith("Weather Hour"))

        player.key(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(1, Session.index)
        assertEquals("World Report", playing().name)
        requested("/live/demo/demo123/102.m3u8")
        assertEquals(playing().id, prefs.lastChannelId)
        assertEquals(playing().id, prefs.recentIds("stand-in").first())
        assertEquals(playing().name, player.text(R.id.info_name))

        // CHANNEL_DOWN goes back one, to the first channel.
        player.key(KeyEvent.KEYCODE_CHANNEL_DOWN)
        assertEquals("Zen News", playing().name)
        // Before the first channel comes the last.
        player.key(KeyEvent.KEYCODE_CHANNEL_DOWN)
        assertEquals(Session.channels.size - 1, Session.index)
    }

    @Test
    fun typedNumberPlaysThatChannelAndAnUnknownOneSaysSo() {
        val player = play("Zen News")
        // Typing 1, 0 and Enter commits number 10 at once, which is Arena Sport on the 201 stream.
        player.key(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_ENTER)
        assertEquals("Arena Sport", playing().name)
        requested("/live/demo/demo123/201.m3u8")

        // No channel is numbered 99 and the list is shorter; the entry commits after a pause.
        player.key(KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9)
        // idleFor runs the delayed commit on the main looper; the player then stays on Arena
        // Sport.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(app.getString(R.string.no_channel_number), player.text(R.id.number_entry))
        assertEquals("Arena Sport", playing().name)
    }

    @Test
    fun miniGuideRowPlaysItsChannel() {
        val player = play("Zen News")
        // DPAD_LEFT opens the mini guide; idle lets its list lay out, so position 1 has a view
        // holder.
        player.key(KeyEvent.KEYCODE_DPAD_LEFT)
        val strip = player.findViewById<RecyclerView>(R.id.mini_guide_list)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.mini_guide).visibility)
        TestSteps.idle()
        val row = strip.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("World Report Live", row.findViewById<TextView>(R.id.mini_programme).text.toString())

        row.performClick()
        assertEquals("World Report", playing().name)
        // Choosing a row also hides the mini guide.
        assertEquals(View.GONE, player.findViewById<View>(R.id.mini_guide).visibility)
        requested("/live/demo/demo123/102.m3u8")
    }

    @Test
    fun optionsPickAudioTrackTurnSubtitlesOffAndChangeAspect() {
        prefs.subtitleLanguage = "en"
        addAacDecoder("aac.decoder")
        val player = play("Zen News")
        // Waits until the player reports tracks, before the audio menu is opened.
        waitUntil { !player.exo().currentTracks.isEmpty }

        player.key(KeyEvent.KEYCODE_MENU)
        choose(app.getString(R.string.opt_audio))
        choose("en - 2 ch")
        // Picking an audio track stores exactly one override in the track selection parameters, of
        // audio type.
        val audio = player.exo().trackSelectionParameters.overrides.values.single()
        assertEquals(C.TRACK_TYPE_AUDIO, audio.type)

        player.key(KeyEvent.KEYCODE_MENU)
        choose(app.getString(R.string.opt_subtitles))
        choose(app.getString(R.string.track_off))
        // Off puts the text track type among the disabled types.
        assertTrue(C.TRACK_TYPE_TEXT in player.exo().trackSelectionParameters.disabledTrackTypes)

        player.key(KeyEvent.KEYCODE_MENU)
        choose(app.getString(R.string.opt_aspect))
        choose(app.getString(R.string.aspect_zoom))
        // The aspect choice is saved to prefs and applied to the PlayerView's resize mode at once.
        assertEquals("zoom", prefs.aspectMode)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, player.findViewById<PlayerView>(R.id.player_view).resizeMode)
    }

    @Test
    fun theHardwareDecoderIsTriedBeforeASoftwareOnlyOne() {
        // The software-only decoder is registered first, so the result shows a preference, not
        // registration order.
        addAacDecoder("software.aac.decoder", softwareOnly = true)
        addAacDecoder("hardware.aac.decoder")
        play("Zen News")
        waitUntil { decoded.isNotEmpty() }
        assertEquals(setOf("hardware.aac.decoder"), decoded)
    }

    @Test
    fun programmeInfoPlaysFromStartThenLiveAgain() {
        val player = play("Zen News")
        player.findViewById<View>(R.id.overlay).performClick()
        choose(app.getString(R.string.play_from_start))
        // Play from start sets Session.playUrl to the channel url with a utc query, and the
        // request log shows that address was fetched.
        assertTrue(Session.playUrl!!.startsWith(playing().url + "?utc="))
        requested("/live/demo/demo123/101.m3u8?utc=")
        assertEquals("Zen News Tonight", player.text(R.id.info_name))
        assertEquals(app.getString(R.string.catchup_playback), player.text(R.id.info_group))

        player.findViewById<View>(R.id.overlay).performClick()
        choose(app.getString(R.string.watch_live))
        // Watch live clears playUrl, and the info shows the channel name again.
        assertNull(Session.playUrl)
        assertEquals("Zen News", player.text(R.id.info_name))
    }

    @Test
    fun optionsOpenMultiViewAndClose() {
        val player = play("Zen News")
        player.findViewById<View>(R.id.info_options).performClick()
        choose(app.getString(R.string.multi_view))
        TestSteps.started(player, MultiViewActivity::class.java)

        player.findViewById<View>(R.id.info_options).performClick()
        choose(app.getString(R.string.close_player))
        // close_player finishes the activity.
        assertTrue(player.isFinishing)
    }

    @Test
    fun refusedStreamShowsTheErrorText() {
        // Closed Feed's stream at the 199 address is refused, so the player shows stream_failed.
        val player = play("Closed Feed")
        val error = player.findViewById<TextView>(R.id.error_text)
        waitUntil { error.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.stream_failed), error.text.toString())
        assertTrue(server.requests().contains("/live/demo/demo123/199.m3u8"))
    }
}
