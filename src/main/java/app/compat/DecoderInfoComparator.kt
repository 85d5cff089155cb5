/*
 * Comparator over Media3 decoder candidates, keyed only on the softwareOnly flag.
 */
package app.compat

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo

/**
 * Decoder order for SortedMediaCodecSelector. Kind 1 puts hardware decoders before software-only
 * ones; any other kind keeps the library's order.
 */
class DecoderInfoComparator(private val kind: Int) : Comparator<MediaCodecInfo> {
    /**
     * Boolean order puts false first: hardware against software compares as -1, and equal flags
     * tie.
     */
    override fun compare(a: MediaCodecInfo, b: MediaCodecInfo): Int =
        if (kind == 1) a.softwareOnly.compareTo(b.softwareOnly) else 0
}
