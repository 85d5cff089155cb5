/*
 * A suspend block for launch that hands a resolution string to the activity's PlayerViewModel
 * through setScreenResolution.
 */
package app.playback

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import ro.melmevio.display.MainActivity

/**
 * The resolution is captured at construction, so every launch sends the same value.
 */
class ScreenResolutionHandler(
    private val activity: MainActivity,
    private val resolution: String,
    continuation: Continuation<Unit>?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.playerViewModel.setScreenResolution(resolution)
    }
}
