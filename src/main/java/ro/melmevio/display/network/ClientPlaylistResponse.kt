package ro.melmevio.display.network

import com.google.gson.annotations.SerializedName

/**
 * Răspunsul de sync al ecranului. Every parameter has a default, so Gson keeps these values for
 * fields missing from JSON; the times stay unparsed ISO-8601 strings.
 */
data class ClientPlaylistResponse(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("screen_name") val screenName: String? = null,
    @SerializedName("activated") val activated: Boolean = true,
    @SerializedName("playlist_version") val playlistVersion: String? = null,
    @SerializedName("items") val items: List<ClientPlaylistItem> = emptyList(),
    @SerializedName("allocations") val allocations: List<ClientAllocation>? = null,
    @SerializedName("timezone") val timezone: String? = null,
    @SerializedName("schedule_start") val scheduleStart: String? = null,
    @SerializedName("schedule_end") val scheduleEnd: String? = null,
    @SerializedName("cycle") val cycle: ClientCycle? = null,
    @SerializedName("audio") val audio: AudioBlock? = null,
    @SerializedName("web_cleanup_version") val webCleanupVersion: String? = null,
    @SerializedName("rotation") val rotation: Int? = null,
    @SerializedName("rotation_updated_at") val rotationUpdatedAt: String? = null,
    @SerializedName("resize_mode") val resizeMode: String? = null,
    @SerializedName("resize_mode_updated_at") val resizeModeUpdatedAt: String? = null,
    @SerializedName("server_time") val serverTime: String? = null,
)
