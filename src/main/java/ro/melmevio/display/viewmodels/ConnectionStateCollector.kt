/*
 * Mirrors each WebSocket connection state into the view model's connection status, reports audio
 * status on every CONNECTED, and triggers a resync only when CONNECTED directly follows
 * RECONNECTING, remembering the last state in a shared Ref between emissions.
 */
package ro.melmevio.display.viewmodels

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref
import ro.melmevio.display.network.WebSocketConnectionState

internal class ConnectionStateCollector(
    private val viewModel: PlayerViewModel,
    private val previousState: Ref.ObjectRef<WebSocketConnectionState>,
) : FlowCollector<WebSocketConnectionState> {
    override suspend fun emit(value: WebSocketConnectionState) {
        viewModel._connectionStatus.value = viewModel._connectionStatus.value.copy(webSocketState = value)
        if (value == WebSocketConnectionState.CONNECTED) {
            viewModel.reportAudioStatus()
        }
        // A null previous state, as on the first emission, does not count as reconnecting.
        val wasReconnecting = previousState.element == WebSocketConnectionState.RECONNECTING
        if (wasReconnecting && value == WebSocketConnectionState.CONNECTED) {
            Log.i("ViewModel", "🔌 WebSocket reconectat — resincronizez pentru update-uri pierdute")
            viewModel.triggerResync("ws_reconnected")
        }
        // This must run after the transition check, or the state would be compared with itself.
        previousState.element = value
    }
}
