/*
 * Reads the auto-relaunch preference once, when the coroutine runs, and turns the crash handler on
 * or off to match it.
 */
package app.playback

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import ro.melmevio.display.MainActivity

class AutoRelaunchObserver(private val activity: MainActivity, continuation: Continuation<Unit?>?) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // first() takes only the current value, so later changes to the preference are not applied
        // by this block.
        val autoRelaunchOnCrash = activity.userPreferencesRepository.autoRelaunchOnCrashFlow.first()
        activity.crashHandlerInstaller.setCrashHandlerEnabled(autoRelaunchOnCrash)
    }
}
