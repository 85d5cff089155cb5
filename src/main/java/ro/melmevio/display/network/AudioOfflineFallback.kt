/*
 * Wraps the audio items kept for offline use; the list defaults to empty.
 */
package ro.melmevio.display.network

import com.google.gson.annotations.SerializedName

data class AudioOfflineFallback(
    @SerializedName("items") val items: List<AudioItem> = emptyList(),
)
