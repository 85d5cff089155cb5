/*
 * Loudness settings parsed by Gson: a target loudness level and a stream normalization flag.
 */
package ro.melmevio.display.network

import com.google.gson.annotations.SerializedName

data class AudioNormalization(
    @SerializedName("target_lufs") val targetLufs: Int = -16,
    @SerializedName("stream_dynaudnorm") val streamDynaudnorm: Boolean = true,
)
