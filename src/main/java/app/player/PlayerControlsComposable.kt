package app.player

import androidx.compose.runtime.Composable
import app.playback.MainActivityCallbacks
import ro.melmevio.display.network.ConnectionStatus
import ro.melmevio.display.viewmodels.LocalMediaItem

/**
 * Forwards its constructor arguments unchanged to playerScreen: mode is the playback loop id, idx the
 * rotation and status the connection status; the three callbacks stay separate parameters.
 */
class PlayerControlsComposable(
        private val items: List<LocalMediaItem>,
        private val currentItem: LocalMediaItem,
        private val mode: Int,
        private val idx: Int,
        private val status: ConnectionStatus,
        private val onBack: MainActivityCallbacks,
        private val onNext: MainActivityCallbacks,
        private val onSelect: MainActivityCallbacks
) {

    @Composable
    operator fun invoke() {

        playerScreen(
            playlist = items,
            currentItem = currentItem,
            playbackLoopId = mode,
            rotation = idx,
            connectionStatus = status,
            onVideoSequenceEnded = onBack,
            onVideoItemStarted = onNext,
            onPrimaryAudioTrackPresence = onSelect
        )
    }
}
