/*
 * Holds the audio settings block of a network payload, mapped by Gson from snake_case JSON keys;
 * the nested ducking, normalization, schedule, playlist and offline fallback objects stay null
 * when absent.
 */
package ro.melmevio.display.network

import com.google.gson.annotations.SerializedName

/**
 * Because every parameter has a default, Kotlin also emits a no-argument constructor, which lets
 * Gson keep these defaults for missing keys.
 */
data class AudioBlock(
    @SerializedName("enabled") val enabled: Boolean = false,
    @SerializedName("audio_version") val audioVersion: String? = null,
    @SerializedName("zone_muted") val zoneMuted: Boolean = false,
    @SerializedName("volume") val volume: Int = 70,
    @SerializedName("volume_cap") val volumeCap: Int = 100,
    @SerializedName("ducking") val ducking: AudioDucking? = null,
    @SerializedName("normalization") val normalization: AudioNormalization? = null,
    @SerializedName("crossfade_ms") val crossfadeMs: Int = 1500,
    @SerializedName("gapless") val gapless: Boolean = true,
    @SerializedName("shuffle") val shuffle: Boolean = false,
    @SerializedName("repeat") val repeat: Boolean = true,
    @SerializedName("schedule") val schedule: AudioScheduleSpec? = null,
    @SerializedName("playlist") val playlist: AudioPlaylistBlock? = null,
    @SerializedName("offline_fallback") val offlineFallback: AudioOfflineFallback? = null,
)
