/*
 * Audio schedule parsed by Gson: optional weekly slots plus validity bounds kept as unparsed
 * strings, each nullable.
 */
package ro.melmevio.display.network

import com.google.gson.annotations.SerializedName

data class AudioScheduleSpec(
    @SerializedName("weekly") val weekly: List<AudioWeeklySlot>? = null,
    @SerializedName("valid_from") val validFrom: String? = null,
    @SerializedName("valid_to") val validTo: String? = null,
)
