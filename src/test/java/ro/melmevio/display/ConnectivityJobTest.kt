/*
 * Simulates the network dropping and coming back through Robolectric's ConnectivityManager shadow.
 * Each time, it checks three results: the view model's connection status, the Internet row on
 * screen, and the audio engine switching between the server URL and the cached offline-fallback
 * file. The same track sits in both the playlist and the fallback, so its cache file for id 11
 * must exist while the device is still online.
 */
package ro.melmevio.display

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

class ConnectivityJobTest : TvTest() {
    @Before
    fun wakeCompose() = restartComposeDispatcher()

    private val manager get() = app.getSystemService(ConnectivityManager::class.java)!!

    /** The host's part: the network goes away or comes back, and the registered callbacks are told. */
    private fun network(up: Boolean) {
        // Read before the change so that onLost can be given the network that was active.
        val lost = manager.activeNetwork
        shadowOf(manager).setActiveNetworkInfo(if (up) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED) else null)
        shadowOf(manager).networkCallbacks.forEach { if (up) it.onAvailable(manager.activeNetwork!!) else it.onLost(lost!!) }
    }

    /**
     * The value is the text that follows the label in semantic order. With no Internet label,
     * indexOf gives -1 and the text at index 0 is read; a label at the very end gives null.
     */
    private fun internetRow() = screenTexts().let { it.getOrNull(it.indexOf("Internet") + 1) }

    private fun playing() = activity.audioPlayer.player!!.currentMediaItem!!.localConfiguration!!.uri.toString()

    @Test
    fun losingTheNetworkShowsAndSwitchesAudioToItsOfflineFallback() {
        start()
        val code = pairingCode()
        val tone = """{"id": 11, "source_type": "FILE", "url": "media/tone.m4a"}"""
        operator("activate", code, playlist("", """"audio": {"enabled": true, "audio_version": "a1",
            "playlist": {"id": 1, "kind": "PLAYLIST", "items": [$tone]}, "offline_fallback": {"items": [$tone]}},"""))
        val engine = activity.audioPlayer
        await("online audio, the fallback cached") { engine.audioBlock != null && engine.cacheFile(11).isFile && internetRow() == "Connected" }
        assertEquals("${base}media/tone.m4a", playing())

        network(false)
        await("offline") { !vm.connectionStatus.value.hasInternet && internetRow() == "Disconnected" && engine.usingOfflineFallback }
        assertEquals(Uri.fromFile(engine.cacheFile(11)), Uri.parse(playing()))

        network(true)
        await("online again") { vm.connectionStatus.value.hasInternet && internetRow() == "Connected" && !engine.usingOfflineFallback }
        assertEquals("${base}media/tone.m4a", playing())
    }
}
