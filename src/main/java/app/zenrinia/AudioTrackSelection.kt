/*
 * A no-argument action that applies its stored track choice to the player through PlayerTracks.
 */
package app.zenrinia

import androidx.media3.exoplayer.ExoPlayer


internal class AudioTrackSelection(private val exo: ExoPlayer, private val choice: TrackChoice) : () -> Unit {
    override fun invoke() = PlayerTracks.select(exo, choice)
}
