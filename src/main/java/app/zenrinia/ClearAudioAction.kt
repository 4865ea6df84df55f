/*
 * A no-argument action that drops audio overrides and re-enables audio tracks.
 */
package app.zenrinia

import androidx.media3.exoplayer.ExoPlayer


internal class ClearAudioAction(private val exo: ExoPlayer) : () -> Unit {
    override fun invoke() = PlayerTracks.clearAudio(exo)
}
