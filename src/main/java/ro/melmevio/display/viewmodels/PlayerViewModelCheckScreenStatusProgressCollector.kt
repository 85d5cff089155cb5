/*
 * Receives download progress updates from a flow and, when progress display is enabled, writes
 * each non-null update into the view model's UI state as a Downloading state.
 */
package ro.melmevio.display.viewmodels

import kotlinx.coroutines.flow.FlowCollector

import ro.melmevio.display.data.DownloadProgress

internal class PlayerViewModelCheckScreenStatusProgressCollector(
    private val showProgress: Boolean,
    private val viewModel: PlayerViewModel
) : FlowCollector<DownloadProgress?> {
    override suspend fun emit(value: DownloadProgress?) {
        // A null update, or progress display switched off, leaves the current UI state unchanged.
        if (value != null && showProgress) {
            viewModel._uiState.value = PlayerUiState.Downloading(
                value.progressPercentage,
                value.filesDownloaded,
                value.totalFiles,
                value.playlistName
            )
        }
    }
}
