/*
 * A no-argument action that turns off text tracks on the player.
 */
package app.zenrinia

import androidx.media3.exoplayer.ExoPlayer


internal class DisableSubtitlesAction(private val exo: ExoPlayer) : () -> Unit {
    override fun invoke() = PlayerTracks.disableSubtitles(exo)
}
