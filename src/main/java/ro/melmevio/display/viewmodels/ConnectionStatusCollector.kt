/*
 * Writes each connectivity value into the connection status. Audio is reconfigured only when the
 * value differs from playlistEnabled.
 */
package ro.melmevio.display.viewmodels

import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionStatusCollector(private val viewModel: PlayerViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val flow = viewModel._connectionStatus
        flow.value = viewModel._connectionStatus.value.copy(value)

        val audio = viewModel.audioController
        if (audio.playlistEnabled != value) {
            audio.playlistEnabled = value
            // Regaining the connection clears ducking before the playlist is reloaded and playback
            // is refreshed.
            if (value) {
                audio.ducked = false
            }
            audio.loadPlaylist()
            audio.updatePlayback()
        }
    }
}
