/*
 * Measures the window size as a "WIDTHxHEIGHT" string and hands it to ScreenResolutionHandler on
 * the main dispatcher.
 */
package app.playback

import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ro.melmevio.display.MainActivity

class WindowSizeReporter(private val activity: MainActivity, continuation: Continuation<Unit>?) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val windowManager = activity.getSystemService("window") as WindowManager
        val resolution: String
        // API 30 and later read the current window bounds; older versions read the default
        // display's real metrics, which include system bar areas. Either path yields a string such
        // as "1920x1080".
        if (Build.VERSION.SDK_INT >= 30) {
            val bounds: Rect = windowManager.getCurrentWindowMetrics().getBounds()
            resolution = bounds.width().toString() + "x" + bounds.height()
        } else {
            val displayMetrics = DisplayMetrics()
            windowManager.getDefaultDisplay().getRealMetrics(displayMetrics)
            resolution = displayMetrics.widthPixels.toString() + "x" + displayMetrics.heightPixels
        }
        // The resolution is handed over on the main thread.
        withContext(Dispatchers.Main, ScreenResolutionHandler(activity, resolution, null))
    }
}
