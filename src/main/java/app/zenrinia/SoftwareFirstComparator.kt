/*
 * Software-only codecs map to 0 and others to 1, so an ascending sort puts software-only first.
 */
package app.zenrinia

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo


class SoftwareFirstComparator : Comparator<MediaCodecInfo> {
    override fun compare(first: MediaCodecInfo, second: MediaCodecInfo): Int {
        return compareValues(if (!first.softwareOnly) 1 else 0, if (!second.softwareOnly) 1 else 0)
    }
}
