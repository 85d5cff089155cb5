/*
 * Mirrors the alert-active flag onto the audio controller's pause state. It refreshes playback
 * only when that state actually changes.
 */
package ro.melmevio.display.viewmodels

import kotlinx.coroutines.flow.FlowCollector

internal class AlertCollector(private val viewModel: PlayerViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val audio = viewModel.audioController
        if (audio.paused != value) {
            audio.paused = value
            audio.updatePlayback()
        }
    }
}
