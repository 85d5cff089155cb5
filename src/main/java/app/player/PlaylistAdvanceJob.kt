/*
 * Polls the player every 250 ms while the coroutine is active. Once the current item has played
 * for its duration in seconds, it seeks to the next item, or on the last item it sets the end flag
 * and reports once. It returns after one advance, and returns at once with no player, an
 * out-of-range index or a duration of zero or less.
 */
package app.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import app.playback.MainActivityCallbacks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import ro.melmevio.display.viewmodels.LocalMediaItem

/**
 * Job care avanseaza automat prin playlist pe baza duratei setate
 */
suspend fun CoroutineScope.advancePlaylist(
    mediaItems: List<LocalMediaItem>,
    onIndexChanged: MainActivityCallbacks,
    startOffset: Int,
    playerRef: MutableState<ExoPlayer?>,
    indexRef: MutableIntState,
    endReachedRef: MutableState<Boolean>
) {
    val player = playerRef.value ?: return
    val item = mediaItems.getOrNull(indexRef.intValue) ?: return
    val durationSeconds = item.duration
    
    // Skip advance daca item-ul nu are durata
    if (durationSeconds <= 0) {
        return
    }
    
    // Loop de monitorizare
    while (isActive) {
        val positionMs = player.currentPosition
        val currentIndex = indexRef.intValue
        val action = when {
            durationSeconds <= 0 -> PlaybackAdvanceAction.CONTINUE
            // Example: a duration of 10 gives a 10000 ms threshold; at 10050 ms item 1 of 3
            // advances, while item 2 ends the sequence.
            positionMs >= durationSeconds * 1000L -> if (currentIndex < mediaItems.size - 1) PlaybackAdvanceAction.ADVANCE_TO_NEXT else PlaybackAdvanceAction.END_SEQUENCE
            else -> PlaybackAdvanceAction.CONTINUE
        }

        when (action) {
            PlaybackAdvanceAction.CONTINUE -> {
                delay(250)
            }

            PlaybackAdvanceAction.ADVANCE_TO_NEXT -> {
                player.seekToNextMediaItem()
                return
            }

            PlaybackAdvanceAction.END_SEQUENCE -> {
                if (!endReachedRef.value) {
                    endReachedRef.value = true
                    // Sfarsit de secventa
                    val targetCollections = mediaItems.size + startOffset - 1
                    onIndexChanged(targetCollections)
                }
                return
            }
        }
    }
}
