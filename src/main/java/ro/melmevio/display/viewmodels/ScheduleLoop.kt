/*
 * Every minute, asks ScheduleEngine which allocation is active in the playlist's timezone. It then
 * either starts that allocation's items or stops playback and shows an out-of-schedule state. It
 * acts only when the active index changes or no item is current.
 */
package ro.melmevio.display.viewmodels

import android.util.Log
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import ro.melmevio.display.data.ScheduleEngine
import ro.melmevio.display.network.ClientPlaylistResponse

internal class ScheduleLoop(
    private val playlist: ClientPlaylistResponse,
    private val viewModel: PlayerViewModel
) {
    suspend fun invokeSuspend(scope: CoroutineScope) {
        // Int.MIN_VALUE matches neither null nor any list index, so the first pass always acts.
        var lastActiveIndex: Int? = Int.MIN_VALUE
        // The allocations list must be non-null here; a null list throws before the loop starts.
        val allocations = playlist.allocations!!
        val timezone = playlist.timezone ?: "Europe/Bucharest"

        while (scope.isActive) {
            val now = Instant.now()
            val activeIndex = ScheduleEngine.activeAllocationIndex(now, timezone, allocations)

            // While out of schedule the current item stays null, so the stop branch reruns on
            // every pass.
            if (activeIndex != lastActiveIndex || viewModel._currentItem.value == null) {
                if (activeIndex == null) {
                    viewModel.playbackJob?.cancel(null)
                    viewModel.logEvent(viewModel.activeItemForLogging, "END")
                    viewModel.activeItemForLogging = null
                    viewModel._currentItem.value = null
                    viewModel._uiState.value = PlayerUiState.OutOfSchedule(
                        playlist.screenName ?: playlist.name,
                        null,
                        null
                    )
                } else {
                    // activeIndex is used directly as a list position, so ScheduleEngine must
                    // return an index within allocations.
                    val items = viewModel.mapAllocationToLocalItems(allocations[activeIndex])
                    Log.i(
                        "ViewModel",
                        "\uD83D\uDDD3\uFE0F Alocare activă id=${allocations[activeIndex].id} — pornesc redarea."
                    )
                    viewModel._uiState.value = PlayerUiState.Success(items)
                    viewModel.startPlaybackAnchored(
                        items,
                        allocations[activeIndex].playlist.cycle
                    )
                }
            }

            lastActiveIndex = activeIndex
            delay(60000L)
        }
    }
}
