package app.player

import android.app.Activity
import android.os.Build
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager
import kotlinx.coroutines.Job

/**
 * One Runnable serves several deferred jobs. kind picks the branch, and target is cast to the type
 * that branch expects. A mismatched target throws when run. A null target also throws, except for
 * kind 1 and the final default branch: their nullable casts let null through, and then they do
 * nothing.
 */
class DeferredPlayerAction(
        private val target: Any?,
        private val kind: Int
) : Runnable {

    /**
     * This is the same tag PlayerEventListener writes its own messages under, so retry failures
     * logged here appear alongside them.
     */
    private companion object {

        // static log tag
        const val TAG: String = "PlayerScreen"
    }

    /**
     * Runs on the thread of whoever schedules it. PlayerEventListener posts kind 0 to the main
     * looper one second after a retryable playback error. In kind 0 the seek comes before
     * prepare() so the retried item restarts from its default position rather than where it
     * failed. Any Exception from those two calls is logged and swallowed, so a failed retry never
     * propagates to the handler.
     */
    override fun run() {

        // Kinds 0, 1, 5 and 6 are handled directly. Kinds 8, 9 and 12 are in the nested when. Any
        // other value, including negatives, is treated as a Job and cancelled with a null
        // argument.
        when (kind) {

            // retry playback - exoplayer target
            0 -> {

                // cast target object to exoplayer instance
                val newPlayer = target as ExoPlayer

                // try-catch around retry logic
                try {

                    // seek to the default position
                    newPlayer.seekToDefaultPosition()

                    // prepare playback again
                    newPlayer.prepare()

                } catch (e: Exception) {

                    // log caught exception
                    Log.e(
                        TAG,
                        "❌ Retry e\u0219uat: ${e.message}"
                    )
                }
            }

            // reload web view - web view target
            1 -> {

                // cast target object to web view instance
                val webView = target as WebView?

                // reload web view
                webView?.reload()
            }

            // activity recreator - activity target
            5 -> {

                // cast target as activity instance
                val activity = target as Activity

                // check if activity is not finishing
                if (
                    !activity.isFinishing
                ) {

                    // use recreate method if sdk is 28 or above
                    if (Build.VERSION.SDK_INT >= 28) {

                        // activity recreate function
                        activity.recreate()

                    } else {

                        // below API 28 the support library picks the recreate path
                        ActivityCompat.recreate(activity)
                    }
                }
            }

            // input method manager
            6 -> {

                // cast target as view instance
                val view = target as View

                // get input method manager
                val inputMethodManager = view.context
                    .getSystemService("input_method") as InputMethodManager

                // show keyboard
                inputMethodManager.showSoftInput(view, 0)
            }

            else -> {

                // switch structure target retrieval, with cast
                when (kind) {

                    // analytics collector
                    8 -> {

                        // cast object as default analytics collector instance
                        val analyticsCollector = target as DefaultAnalyticsCollector

                        // release it; the collector posts its own cleanup
                        analyticsCollector.release()
                    }

                    // default preload manager
                    9 -> {

                        // cast object as default preload manager instance
                        val preloadManager = target as DefaultPreloadManager

                        // release it with its preload helpers
                        preloadManager.release()
                    }

                    // registry owner
                    12 -> {

                        // cast object as registry owner instance
                        val activity = target as ComponentActivity

                        // rebuild the options menu
                        activity.invalidateMenu()
                    }

                    // cancellable task target, by default
                    else -> {

                        // cast target as cancellable task instance
                        val job = target as Job?

                        // cancel the task
                        job?.cancel(null)
                    }
                }
            }
        }
    }
}
