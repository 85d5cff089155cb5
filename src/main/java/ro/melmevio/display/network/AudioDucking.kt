/*
 * Holds the ducking settings nested in AudioBlock; Gson keeps these defaults for absent keys,
 * since every parameter has one.
 */
package ro.melmevio.display.network

import com.google.gson.annotations.SerializedName

data class AudioDucking(
    @SerializedName("enabled") val enabled: Boolean = true,
    @SerializedName("level") val level: Float = 0.3f,
    @SerializedName("fade_ms") val fadeMs: Int = 400,
)
