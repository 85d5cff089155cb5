/*
 * Recomputes whether the current item is a video, then re-evaluates audio ducking from that flag
 * and primaryHasAudio.
 */
package ro.melmevio.display.viewmodels

import kotlinx.coroutines.flow.FlowCollector

internal class CurrentItemCollector(private val viewModel: PlayerViewModel) : FlowCollector<LocalMediaItem?> {
    override suspend fun emit(value: LocalMediaItem?) {
        val type = value?.type
        // The prefix test is case-sensitive: "video/mp4" gives true, while "Video/mp4" or a null
        // item gives false.
        val isVideo = type != null && type.startsWith("video/", false)
        viewModel.currentVisualIsVideo = isVideo
        val audio = viewModel.audioController
        audio.updateDucking(viewModel.currentVisualIsVideo, viewModel.primaryHasAudio)
    }
}
