package ro.melmevio.display.network

import com.google.gson.annotations.SerializedName

/**
 * Body of the screen registration: the screen's key and the pairing code shown to the operator.
 */
data class RegisterRequest(
    @SerializedName("unique_key") val uniqueKey: String,
    @SerializedName("pairing_code") val pairingCode: String,
)
