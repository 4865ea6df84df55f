/*
 * Identifies one track by its index in a Media3 TrackGroup, with type and label.
 */
package app.zenrinia

import androidx.media3.common.TrackGroup

data class TrackChoice(
    val type: Int,
    val group: TrackGroup,
    val index: Int,
    val label: String,
)
