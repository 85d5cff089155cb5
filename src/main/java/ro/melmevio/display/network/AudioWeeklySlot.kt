/*
 * One weekly slot: an integer day with start and end times held as unparsed strings.
 */
package ro.melmevio.display.network

import com.google.gson.annotations.SerializedName

data class AudioWeeklySlot(
    @SerializedName("day") val day: Int,
    @SerializedName("start") val start: String,
    @SerializedName("end") val end: String,
)
