/*
 * Immutable snapshot of download progress: percentage, file counts and optional playlist name,
 * null by default.
 */
package ro.melmevio.display.data

data class DownloadProgress(
    val progressPercentage: Int,
    val filesDownloaded: Int,
    val totalFiles: Int,
    val playlistName: String? = null
)
