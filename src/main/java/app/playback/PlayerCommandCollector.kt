/*
 * Collects PlayerCommand values from the view model's flow and acts on each one against the
 * activity it holds. Restart replaces the whole task with a new MainActivity. Screenshot draws the
 * decor view in the coroutine where emit runs, then hands the bitmap to ScreenshotUploader on a
 * background dispatcher.
 */
package app.playback

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Log
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import ro.melmevio.display.MainActivity
import ro.melmevio.display.viewmodels.PlayerCommand

/**
 * Runs the view model's commands on the activity: RESTART_APP starts MainActivity anew in a fresh
 * task, REQUEST_SCREENSHOT draws the window into a bitmap and uploads it at half size.
 */
class PlayerCommandCollector(private val activity: MainActivity) : FlowCollector<PlayerCommand> {

    override suspend fun emit(value: PlayerCommand) {
        when (value) {
            PlayerCommand.RESTART_APP -> {
                Log.i("MainActivity", "Repornesc aplicația la cererea serverului")
                val restartIntent = Intent(activity, MainActivity::class.java).apply {
                    // CLEAR_TASK together with NEW_TASK drops every activity in the task, so the
                    // restarted MainActivity is the only one left.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
                activity.startActivity(restartIntent)
                activity.finish()
            }
            PlayerCommand.REQUEST_SCREENSHOT -> {
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // Only the upload runs on Dispatchers.Default; with the 0.5f scale a 1920x1080
                // capture is sent at 960x540.
                activity.lifecycleScope.launch(Dispatchers.Default, block = ScreenshotUploader(0.5f, bitmap, activity, null))
            }
        }
    }
}
