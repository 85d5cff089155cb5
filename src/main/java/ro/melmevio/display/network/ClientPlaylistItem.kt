/*
 * Describes one playlist entry decoded from JSON, each property reading its SerializedName key.
 */
package ro.melmevio.display.network

import com.google.gson.annotations.SerializedName

/**
 * elneRex and elneRexCss read the web_cleanup and web_cleanup_css keys; url, type and duration
 * have no defaults.
 */
data class ClientPlaylistItem(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("media_id") val mediaId: Int? = null,
    @SerializedName("url") val url: String,
    @SerializedName("type") val type: String,
    @SerializedName("duration") val duration: Int,
    @Suppress("unused") @SerializedName("web_refresh_interval") val webRefreshInterval: Int?,
    @SerializedName("web_cleanup") val elneRex: Boolean? = null,
    @SerializedName("web_cleanup_css") val elneRexCss: String? = null,
)
