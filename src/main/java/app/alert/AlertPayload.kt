/*
 * Immutable record of one alert message, built by EmergencyAlertHandler.parseAlert.
 */
package app.alert

data class AlertPayload(
    val alertId: Int,
    val action: String,
    val contentType: String?,
    val content: String?,
    val severity: String?,
    val audioUrl: String?,
    val audioLoop: Boolean
)
