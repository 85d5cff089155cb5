package ro.melmevio.display.viewmodels

import java.io.File

/**
 * Local media item for playback
 */
data class LocalMediaItem(
    val file: File?,
    val type: String,
    val duration: Int,
    val url: String,
    val mediaId: Int? = null,
    val webRefreshInterval: Int? = null,
    val isWebContent: Boolean = false,
    val slot: Int = -1,
    val cycleOffset: Double? = null,
    val elneRex: Boolean? = null,
    val elneRexCss: String? = null
)
