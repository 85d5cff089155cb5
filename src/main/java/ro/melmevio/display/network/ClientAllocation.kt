/*
 * Allocation parsed by Gson that ties a role and a required playlist to optional validity dates
 * and weekly slots.
 */
package ro.melmevio.display.network

import com.google.gson.annotations.SerializedName

/**
 * The validity dates and weekly schedule are nullable, so any of these limits may be absent.
 */
data class ClientAllocation(
    @SerializedName("id") val id: Int,
    @SerializedName("role") val role: String,
    @SerializedName("valid_from") val validFrom: String? = null,
    @SerializedName("valid_to") val validTo: String? = null,
    @SerializedName("weekly_schedule") val weeklySchedule: List<WeeklySlot>? = null,
    @SerializedName("playlist") val playlist: ClientAllocationPlaylist,
)
