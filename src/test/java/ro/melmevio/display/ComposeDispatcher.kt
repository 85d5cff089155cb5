/*
 * Resets the Compose UI dispatcher that all tests share: reflection clears its two private
 * scheduled flags, and an empty task is then dispatched so that the dispatcher posts a fresh
 * callback on the current main looper.
 */
package ro.melmevio.display

import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Compose's UI dispatcher is one per JVM; when a test ends while it waits for its posted callback,
 * Robolectric drops that callback with the main looper's queue and nothing recomposes in later
 * tests. This lets it post again (the tasks it holds then run).
 */
internal fun restartComposeDispatcher() {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
        AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(dispatcher, false)
    }
    dispatcher.dispatch(EmptyCoroutineContext) {}
}
