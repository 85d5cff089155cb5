/*
 * A suspending block that turns a visibility flag on 300 ms after progress reaches 100.
 */
package app.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class DelayedStateSetter(
    private val progress: Int,
    private val showVisibility: MutableState<Boolean>) : suspend (CoroutineScope) -> Unit { override suspend fun invoke(scope: CoroutineScope) {
                    // Values above 100 also count, and a flag that is already visible is left
                    // alone with no wait.
                    if (progress >= 100 && !showVisibility.value) {
                        delay(300)
                        showVisibility.value = true
                    } } }
