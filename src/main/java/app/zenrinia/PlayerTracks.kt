/*
 * Lists the player's supported audio or text tracks as labelled TrackChoice entries, and changes
 * track selection to pick one, clear audio overrides or turn text off. Each change rebuilds the
 * current parameters and assigns them back, so other settings are kept.
 */
package app.zenrinia

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride

object PlayerTracks {

    fun audioChoices(player: Player): List<TrackChoice> = choices(player, C.TRACK_TYPE_AUDIO)

    fun textChoices(player: Player): List<TrackChoice> = choices(player, C.TRACK_TYPE_TEXT)

    /**
     * Re-enables the choice's track type first, so a type turned off by disableSubtitles can still
     * play the chosen track; the override replaces any earlier one for that type.
     */
    fun select(player: Player, choice: TrackChoice) {
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setTrackTypeDisabled(choice.type, false)
            .setOverrideForType(TrackSelectionOverride(choice.group, choice.index))
            .build()
    }

    fun clearAudio(player: Player) {
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
            .build()
    }

    fun disableSubtitles(player: Player) {
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .build()
    }

    /**
     * Walks current groups of the requested type and skips unsupported tracks; each index is the
     * position within its group.
     */
    private fun choices(player: Player, type: Int): List<TrackChoice> {
        val out = mutableListOf<TrackChoice>()
        for (group in player.currentTracks.groups) {
            if (group.type != type) continue
            for (index in 0 until group.length) {
                if (!group.isTrackSupported(index)) continue
                out += TrackChoice(type, group.mediaTrackGroup, index, label(group.getTrackFormat(index), index))
            }
        }
        return out
    }

    /**
     * Joins label, a defined language and the channel count for audio, e.g. "English - en - 2 ch";
     * with none of these, index 0 gives "Track 1".
     */
    private fun label(format: Format, index: Int): String {
        val parts = buildList {
            format.label?.takeIf { it.isNotBlank() }?.let { add(it) }
            format.language?.takeIf { it.isNotBlank() && !it.equals(C.LANGUAGE_UNDETERMINED, ignoreCase = true) }?.let { add(it) }
            if (format.channelCount > 0 && format.sampleMimeType?.startsWith("audio/") == true) {
                add("${format.channelCount} ch")
            }
        }
        return parts.ifEmpty { listOf("Track ${index + 1}") }.joinToString(" - ")
    }
}
