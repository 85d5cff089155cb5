/*
 * Collects the view model's player commands for as long as the coroutine runs, and hands each
 * command to a PlayerCommandCollector bound to the activity.
 */
package app.playback

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import ro.melmevio.display.MainActivity

class PlayerCommandObserver(private val activity: MainActivity, continuation: Continuation<Unit?>?) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.playerViewModel.playerCommands.collect(PlayerCommandCollector(activity))
    }
}
