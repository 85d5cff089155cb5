/*
 * Waits 500 ms, then calls startStateMachine only if the given scope is still active.
 */
package ro.melmevio.display.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Suppress("UNUSED")
internal suspend fun PlayerViewModel.startStateMachineAfterDelay(scope: CoroutineScope) {
    delay(500L)
    if (scope.isActive) {
        startStateMachine()
    }
}
