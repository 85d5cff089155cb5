package ro.melmevio.display.network

import com.google.gson.annotations.SerializedName

/**
 * Pachetul de curățare web: CSS și script injectate, plus domeniile blocate.
 */
data class ElneRexBundle(
    @SerializedName("version") val version: String? = null,
    @SerializedName("css") val css: String? = null,
    @SerializedName("script") val script: String? = null,
    @SerializedName("blocked_hosts") val blockedHosts: List<String>? = null,
)
