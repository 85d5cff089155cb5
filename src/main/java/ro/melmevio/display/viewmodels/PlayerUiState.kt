package ro.melmevio.display.viewmodels

/**
 * Player UI states
 */
sealed interface PlayerUiState {
    /**
     * Loading state
     */
    object Loading : PlayerUiState
    
    /**
     * Playlist successfully loaded with local file paths
     */
    data class Success(
        val playlist: List<LocalMediaItem>
    ) : PlayerUiState
    
    /**
     * Downloading playlist items
     */
    data class Downloading(
        val progress: Int,
        val filesDownloaded: Int,
        val totalFiles: Int,
        val playlistName: String? = null
    ) : PlayerUiState
    
    /**
     * Error state with message
     */
    data class Error(val message: String) : PlayerUiState
    
    /**
     * Needs activation - show pairing code
     */
    data class NeedsActivation(val pairingCode: String) : PlayerUiState
    
    /**
     * Outside scheduled hours
     */
    data class OutOfSchedule(
        val playlistName: String?,
        val scheduleStart: String?,
        val scheduleEnd: String?
    ) : PlayerUiState
}
