/*
 * Counts a shared seconds state down once per second, then calls onFinished; a start of zero or
 * below finishes immediately.
 */
package app.player

import androidx.compose.runtime.MutableState

suspend fun Countdown(
    onFinished: () -> Unit,
    secondsLeft: MutableState<Int>
) {
    while (secondsLeft.value > 0) {
        kotlinx.coroutines.delay(1000L)
        secondsLeft.value -= 1
    }
    onFinished.invoke()
}
