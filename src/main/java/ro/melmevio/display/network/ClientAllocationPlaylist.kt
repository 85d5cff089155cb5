/*
 * Holds a client's allocated playlist decoded from JSON, each property bound to the snake_case key
 * in its SerializedName annotation.
 */
package ro.melmevio.display.network

import com.google.gson.annotations.SerializedName

/**
 * Only name, playlistVersion and cycle have defaults.
 */
data class ClientAllocationPlaylist(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String? = null,
    @SerializedName("playlist_version") val playlistVersion: String? = null,
    @SerializedName("items") val items: List<ClientPlaylistItem>,
    // Optional scheduling metadata.
    @SerializedName("cycle") val cycle: ClientCycle? = null,
)
