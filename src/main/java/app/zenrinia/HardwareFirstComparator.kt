package app.zenrinia

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo

// Sorts ascending by a software flag, so hardware codecs come before software-only ones.
@OptIn(UnstableApi::class)
class HardwareFirstComparator : Comparator<MediaCodecInfo> {
    override fun compare(a: MediaCodecInfo, b: MediaCodecInfo): Int {
        // Hardware codecs weigh 0 and software-only weigh 1, so ascending order puts hardware
        // first.
        val aw = if (a.softwareOnly) 1 else 0
        val bw = if (b.softwareOnly) 1 else 0
        // Equal flags compare as 0, so a stable sort keeps the original order within each group.
        return compareValues(aw, bw)
    }
}
