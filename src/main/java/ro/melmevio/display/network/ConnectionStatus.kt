package ro.melmevio.display.network

/**
 * Internet state first, so `copy(value)` with one Boolean sets it.
 */
data class ConnectionStatus(
    val hasInternet: Boolean = true,
    val webSocketState: WebSocketConnectionState = WebSocketConnectionState.DISCONNECTED
)
