/*
 * One playlist block parsed by Gson: an id, a kind string and its audio items, empty by default.
 */
package ro.melmevio.display.network

import com.google.gson.annotations.SerializedName

data class AudioPlaylistBlock(
    @SerializedName("id") val id: Int,
    @SerializedName("kind") val kind: String,
    @SerializedName("items") val items: List<AudioItem> = emptyList(),
)
