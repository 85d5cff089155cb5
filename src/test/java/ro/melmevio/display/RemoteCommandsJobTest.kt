/*
 * Exercises the commands the server sends over the WebSocket: playlist updates, volume and mute, a
 * screenshot upload, an OS reboot and an app restart. It also covers a socket the server closes.
 * The playlist is changed while the app is reconnecting, and the app must fetch it once it has
 * reconnected. The server-side socket is found by reflection in ContentServer's private sockets
 * map, which is keyed by the screen's unique key.
 */
package ro.melmevio.display

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.WebSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import ro.melmevio.display.network.WebSocketConnectionState.CONNECTED
import ro.melmevio.display.network.WebSocketConnectionState.RECONNECTING
import ro.melmevio.display.viewmodels.PlayerUiState
import stubs.server.ContentServer

class RemoteCommandsJobTest : TvTest() {
    @Before
    fun wakeCompose() = restartComposeDispatcher()

    /**
     * Null while the state is anything but Success, so waiting on a count also requires playback.
     */
    private fun items() = (vm.uiState.value as? PlayerUiState.Success)?.playlist?.size

    private fun serverRow() = screenTexts().let { it.getOrNull(it.indexOf("Server") + 1) }

    private fun socketIs(state: Any) = vm.connectionStatus.value.webSocketState == state

    @Test
    fun commandsOverTheWebSocketReachTheAppAndAReconnectResyncs() {
        start()
        val code = pairingCode()
        await("the server row connected") { serverRow() == "Connected" && socketIs(CONNECTED) }
        operator("activate", code, playlist(IMAGE))
        await("playing") { items() == 1 }

        operator("activate", code, playlist("$IMAGE, $WEB")) // the server pushes playlist_updated
        await("the updated playlist") { items() == 2 }

        operator("push", code, """{"type": "AUDIO_CONTROL", "action": "set_volume", "value": 40}""")
        await("volume 40") { activity.audioPlayer.volume == 40 }
        operator("push", code, """{"type": "AUDIO_CONTROL", "action": "mute"}""")
        await("muted") { activity.audioPlayer.muted }

        operator("push", code, "request_screenshot")
        // The server stores the uploaded screenshot as a .jpg file in the screen's folder.
        await("a JPEG on the server") { stored(code).list()!!.any { it.endsWith(".jpg") } }

        operator("push", code, "reboot_os")
        await("su ran") { ShadowLog.getLogsForTag("ViewModel").any { "reboot_os" in it.msg } }
        // Gives any later error log time to appear before the check that no log contains that
        // text.
        Thread.sleep(300)
        assertTrue(ShadowLog.getLogsForTag("ViewModel").none { "indisponibil" in it.msg })

        operator("activate", code, playlist("")) // nothing to play: the indicator shows
        await("the server row") { items() == 0 && serverRow() == "Connected" }
        // The server drops the socket; a playlist changed meanwhile comes with the reconnect.
        serverSocket().close(1001, "going away")
        await("the server row reconnecting") { socketIs(RECONNECTING) && serverRow() == "Reconnecting…" }
        operator("activate", code, playlist(IMAGE))
        await("reconnected and resynced") { socketIs(CONNECTED) && items() == 1 }

        operator("push", code, "restart_app")
        await("restart") { activity.isFinishing }
        // restart_app finishes the activity and starts a new MainActivity, which shows as the next
        // started activity.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Suppress("UNCHECKED_CAST")
    private fun serverSocket(): WebSocket {
        val key = runBlocking { activity.userPreferencesRepository.uniqueKeyFlow.first() }
        val sockets = ContentServer::class.java.getDeclaredField("sockets").apply { isAccessible = true }
            .get(server.dispatcher) as Map<String, WebSocket>
        // Read while holding the map's monitor; getValue throws if no socket is registered for the
        // key.
        return synchronized(sockets) { sockets.getValue(key!!) }
    }
}
