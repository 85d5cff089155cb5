/*
 * Under stateMutex, cancels the current state-machine and schedule-monitor jobs, then launches
 * runStateMachine as the new tracked job.
 */
package ro.melmevio.display.viewmodels

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

@Suppress("UNUSED")
internal suspend fun PlayerViewModel.runStateMachineLocked() {
    stateMutex.withLock {
        stateManagementJob?.cancel()
        scheduleMonitorJob?.cancel()
        stateManagementJob = viewModelScope.launch {
            runStateMachine()
        }
    }
}
