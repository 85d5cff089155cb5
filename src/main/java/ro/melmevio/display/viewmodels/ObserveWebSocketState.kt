package ro.melmevio.display.viewmodels

import kotlin.jvm.internal.Ref
import ro.melmevio.display.network.WebSocketConnectionState

/**
 * Observă starea WebSocket-ului, actualizează statusul conexiunii în ViewModel
 * și, la reconectare, cere resync pentru update-urile pierdute.
 */
internal suspend fun observeWebSocketState(viewModel: PlayerViewModel) {
    // This starts as null, so the first CONNECTED is never treated as a reconnection.
    val previousState = Ref.ObjectRef<WebSocketConnectionState>()
    // With no client, this returns at once.
    viewModel.webSocketClient?.connectionState?.collect(ConnectionStateCollector(viewModel, previousState))
}
