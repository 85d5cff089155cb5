/*
 * Progress callback for one file of a download batch. It combines the file's fraction done with
 * the shared count of finished files into an overall percentage, and writes that into the
 * repository's progress flow.
 */
package ro.melmevio.display.data

import kotlin.jvm.internal.Ref

internal class DownloadProgressPublisher(
    private val downloadedCount: Ref.IntRef,
    private val totalFiles: Int,
    private val repository: PlaylistRepository,
    private val maxPercent: () -> Int,
    private val playlistName: String
) : (Float) -> Unit {
    /**
     * totalFiles is above zero here, because handleMediaFileSync returns before creating any
     * publisher when nothing needs downloading.
     */
    override fun invoke(fileFraction: Float) {
        // Example: 2 files done, current at 0.5, 5 total gives 50%; maxPercent caps the result.
        val percentage = ((downloadedCount.element + fileFraction) / totalFiles) * 100
        repository._downloadProgress.value = DownloadProgress(
            percentage.toInt().coerceIn(0, maxPercent()),
            downloadedCount.element,
            totalFiles,
            playlistName
        )
    }
}
