package ro.melmevio.display.network

import com.google.gson.annotations.SerializedName

/**
 * One audio item of an audio playlist block or an offline fallback.
 */
data class AudioItem(
    @SerializedName("id") val id: Int,
    @SerializedName("source_type") val sourceType: String,
    @SerializedName("url") val url: String,
    @SerializedName("duration") val duration: Double? = null,
    @SerializedName("gain_db") val gainDb: Float = 0f,
    @SerializedName("fade_in_ms") val fadeInMs: Int = 0,
    @SerializedName("fade_out_ms") val fadeOutMs: Int = 0,
    @SerializedName("reresolve_after_seconds") val reresolveAfterSeconds: Int? = null,
)
