/*
 * Lifecycle states of the WebSocket link to the server.
 */
package ro.melmevio.display.network

/**
 * Starea conexiunii WebSocket cu serverul.
 */
enum class WebSocketConnectionState {
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    DISCONNECTED
}
