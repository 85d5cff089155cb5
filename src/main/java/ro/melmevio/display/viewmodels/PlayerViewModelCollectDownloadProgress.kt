/*
 * Collects download progress until the caller cancels it.
 */
package ro.melmevio.display.viewmodels

/**
 * Suspends while collecting and returns only when the flow completes or is cancelled.
 */
internal suspend fun PlayerViewModel.collectDownloadProgress(showProgress: Boolean) {
    // Every emission goes to the collector, which receives showProgress.
    repository.downloadProgress.collect(PlayerViewModelCheckScreenStatusProgressCollector(showProgress, this))
}
