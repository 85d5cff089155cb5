package ro.melmevio.display.network

import com.google.gson.annotations.SerializedName

/**
 * Shared-client wall-clock cycle metadata.
 */
data class ClientCycle(
    @SerializedName("anchor_epoch") val anchorEpoch: Long,
    @SerializedName("period_seconds") val periodSeconds: Double,
    @SerializedName("offsets") val offsets: List<Double>,
    @SerializedName("hours") val hours: Int = 0,
)
