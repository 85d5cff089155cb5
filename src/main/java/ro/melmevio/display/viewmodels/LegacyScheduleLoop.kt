/*
 * Once a minute, compares the current time with an optional start and end instant. It then
 * switches the player between playing the given local items and an out-of-schedule state. Each
 * switch runs once per transition: inside the window, playback restarts only when nothing is
 * shown, and outside it, the stop runs only if the state is not already OutOfSchedule.
 */
package ro.melmevio.display.viewmodels

import android.util.Log
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import ro.melmevio.display.network.ClientPlaylistResponse

internal class LegacyScheduleLoop(
    private val start: Instant?,
    private val end: Instant?,
    private val viewModel: PlayerViewModel,
    private val localItems: List<LocalMediaItem>,
    private val playlist: ClientPlaylistResponse
) {
    suspend fun invokeSuspend(scope: CoroutineScope) {
        while (scope.isActive) {
            val now = Instant.now()
            // A null bound leaves that side open. The end is exclusive, so with end at 20:00 the
            // instant 20:00 itself counts as outside.
            val outsideWindow = (start != null && now.isBefore(start)) || (end != null && !now.isBefore(end))

            if (!outsideWindow) {
                val currentState = viewModel._uiState.value
                // Checking both the state and the current item lets a stopped or emptied player
                // resume without restarting one that is already running.
                if (currentState !is PlayerUiState.Success || viewModel._currentItem.value == null) {
                    Log.i("ViewModel", "\uD83D\uDDD3\uFE0F În fereastra de programare — pornesc redarea.")
                    viewModel._uiState.value = PlayerUiState.Success(localItems)
                    viewModel.startPlaybackAnchored(localItems, playlist.cycle)
                }
            } else if (viewModel._uiState.value !is PlayerUiState.OutOfSchedule) {
                Log.i("ViewModel", "\uD83D\uDDD3\uFE0F În afara ferestrei de programare — opresc redarea.")
                viewModel.playbackJob?.cancel(null)
                viewModel.logEvent(viewModel.activeItemForLogging, "END")
                viewModel.activeItemForLogging = null
                viewModel._currentItem.value = null
                viewModel._uiState.value = PlayerUiState.OutOfSchedule(
                    playlist.name,
                    playlist.scheduleStart,
                    playlist.scheduleEnd
                )
            }

            delay(60000L)
        }
    }
}
