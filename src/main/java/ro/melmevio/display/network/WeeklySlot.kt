package ro.melmevio.display.network

import com.google.gson.annotations.SerializedName

/**
 * One weekly window of an allocation: day is ISO (1 = Monday), start and end stay "HH:mm" strings.
 */
data class WeeklySlot(
    @SerializedName("day") val day: Int,
    @SerializedName("start") val start: String,
    @SerializedName("end") val end: String,
)
