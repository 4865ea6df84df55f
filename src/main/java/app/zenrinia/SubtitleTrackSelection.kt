/*
 * A no-argument action that applies its stored track choice through PlayerTracks.select.
 */
package app.zenrinia

import androidx.media3.exoplayer.ExoPlayer


internal class SubtitleTrackSelection(private val exo: ExoPlayer, private val choice: TrackChoice) : () -> Unit {
    override fun invoke() = PlayerTracks.select(exo, choice)
}
