/*
 * Supplies ExoPlayer with the decoders MediaCodecUtil reports for a MIME type and its secure and
 * tunneling needs, reordered by DecoderInfoComparator(1) and returned as a new sorted list.
 */
package app.player

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import app.compat.DecoderInfoComparator

class SortedMediaCodecSelector : MediaCodecSelector {

    override fun getDecoderInfos(
        mimeType: String,
        requiresSecureDecoder: Boolean,
        requiresTunnelingDecoder: Boolean
    ): List<MediaCodecInfo> {
        val decoders = MediaCodecUtil.getDecoderInfos(
            mimeType,
            requiresSecureDecoder,
            requiresTunnelingDecoder
        )

        decoders.size
        decoders.forEachIndexed { _, decoder -> decoder.name }

        // sortedWith is stable, so decoders the comparator ranks equal keep the library's order.
        val sorted = decoders.sortedWith(
            DecoderInfoComparator(1)
        )

        sorted.firstOrNull()

        return sorted
    }
}
