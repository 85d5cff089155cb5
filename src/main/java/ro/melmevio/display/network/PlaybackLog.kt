package ro.melmevio.display.network

import com.google.gson.annotations.SerializedName

/**
 * One proof-of-play event (START / END of an item).
 */
data class PlaybackLog(
    @SerializedName("media_id") val mediaId: Int?,
    @SerializedName("event_type") val eventType: String,
    @SerializedName("timestamp") val timestamp: String,
    @SerializedName("playlist_id") val playlistId: Int? = null,
)
