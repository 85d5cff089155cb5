/*
 * Shrinks a captured bitmap when scale is below 1, compresses it to JPEG at quality 70 and passes
 * the bytes to the view model for upload. The source bitmap is recycled in every case, so callers
 * must not use it afterwards.
 */
package app.playback

import android.graphics.Bitmap
import android.util.Log
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import ro.melmevio.display.MainActivity
import java.io.ByteArrayOutputStream

class ScreenshotUploader(
    private val scale: Float,
    private val bitmap: Bitmap,
    private val activity: MainActivity,
    continuation: Continuation<Unit?>?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val original = bitmap
        try {
            // E.g. a scale of 0.5 on a 1920x1080 bitmap gives 960x540, with fractions truncated; a
            // scale of 1 or more keeps the original.
            val scaled = if (scale < 1.0f) {
                Bitmap.createScaledBitmap(
                    original,
                    (original.width * scale).toInt(),
                    (original.height * scale).toInt(),
                    true
                )
            } else {
                original
            }
            val byteArrayOutputStream = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream)
            activity.playerViewModel.uploadScreenshot(byteArrayOutputStream.toByteArray())
        } catch (e: Exception) {
            // Errors are logged and not rethrown, so a failed screenshot is dropped.
            Log.e("MainActivity", "Eroare la procesarea screenshot-ului", e)
        } finally {
            original.recycle()
        }
    }
}
