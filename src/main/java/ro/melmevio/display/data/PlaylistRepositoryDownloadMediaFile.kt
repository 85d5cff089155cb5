/*
 * Downloads one playlist item's media into the given file by delegating to
 * downloadFileWithProgress, forwarding progress.
 */
package ro.melmevio.display.data

import java.io.File
import ro.melmevio.display.network.ClientPlaylistItem

internal suspend fun PlaylistRepository.downloadMediaFile(
    item: ClientPlaylistItem,
    file: File,
    onProgress: (Float) -> Unit
): DownloadOutcome = downloadFileWithProgress(item, file, onProgress)
