/*
 * Keeps one OkHttp WebSocket to the server open for a screen key and publishes its state in
 * connectionState. connect opens a socket. Listener callbacks run on OkHttp threads and send
 * closes and failures into scheduleReconnect, which launches a delayed open on its own IO scope.
 * webSocket holds the newest socket, and scheduleReconnect compares against it, so late events
 * from an old socket are ignored. close sets closed, which stops pending and future reconnects.
 */
package ro.melmevio.display.network

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Conexiunea WebSocket a ecranului; după o cădere se reconectează cu pauze crescânde
 * (1 s, 2 s, 4 s … până la 30 s). Mesajele text merg la [onMessage].
 */
class WebSocketClient(private val screenKey: String, private val onMessage: (String) -> Unit) {

    private val _connectionState = MutableStateFlow(WebSocketConnectionState.DISCONNECTED)
    val connectionState: StateFlow<WebSocketConnectionState> = _connectionState.asStateFlow()

    // http -> ws, https -> wss
    private val url = RetrofitClient.baseUrl.replaceFirst("http", "ws") + "ws/screens?key=$screenKey"
    /**
     * Copy of the shared client with no read timeout, since the socket may sit idle for a long
     * time, plus a ping every 20 s to notice a dead link.
     */
    private val client = RetrofitClient.okHttpClient.newBuilder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
    /**
     * With SupervisorJob, a failing reconnect coroutine does not cancel the other jobs in the
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile private var webSocket: WebSocket? = null
    @Volatile private var closed = false
    /**
     * Reconnect attempts since the last successful open; it sets the backoff exponent.
     */
    private var attempt = 0
    private var reconnectJob: Job? = null

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Log.i(TAG, "WebSocket conectat")
            // A successful open resets the backoff, so the next drop waits 1 s again.
            attempt = 0
            _connectionState.value = WebSocketConnectionState.CONNECTED
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Runs on OkHttp's thread; the callback must switch threads itself if it needs to.
            this@WebSocketClient.onMessage.invoke(text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the server's close with a normal 1000 close; onClosed then drives the
            // reconnect.
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Log.w(TAG, "WebSocket închis ($code)")
            scheduleReconnect(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.w(TAG, "WebSocket căzut: ${t.message}")
            scheduleReconnect(webSocket)
        }
    }

    /**
     * Clearing closed lets a client that was closed before connect again; the state stays
     * CONNECTING until onOpen.
     */
    fun connect() {
        closed = false
        _connectionState.value = WebSocketConnectionState.CONNECTING
        open()
    }

    /**
     * Returns false when there is no socket or OkHttp refuses the message; nothing is queued here.
     */
    fun send(text: String): Boolean = webSocket?.send(text) ?: false

    fun close() {
        // Set first, so an onClosed or onFailure caused by the close below returns early in
        // scheduleReconnect.
        closed = true
        reconnectJob?.cancel()
        webSocket?.close(1000, null)
        // Cleared so send returns false and events from the old socket fail the identity check.
        webSocket = null
        _connectionState.value = WebSocketConnectionState.DISCONNECTED
    }

    @Synchronized
    private fun open() {
        // Replaces the current socket, so events from the previous one no longer match it.
        webSocket = client.newWebSocket(Request.Builder().url(url).build(), listener)
    }

    @Synchronized
    private fun scheduleReconnect(socket: WebSocket) {
        // Only the current socket reconnects; a socket replaced or closed by close() stays down.
        if (closed || socket !== webSocket) return
        _connectionState.value = WebSocketConnectionState.RECONNECTING
        // Example: attempt 0 waits 1 s and attempt 3 waits 8 s. Attempt 5 gives 32 s, capped to 30
        // s, and later attempts stay at 30 s because the shift stops at 5.
        val delayMs = (1_000L shl attempt.coerceAtMost(5)).coerceAtMost(30_000L)
        attempt++
        reconnectJob = scope.launch {
            delay(delayMs)
            // Checked again after the delay because close() may have run meanwhile.
            if (!closed) open()
        }
    }

    private companion object {
        const val TAG = "WebSocket"
    }
}
