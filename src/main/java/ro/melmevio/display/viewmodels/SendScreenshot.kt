/*
 * Uploads the JPEG bytes through the repository, logging the size on success or the error on
 * failure; no outcome is returned.
 */
package ro.melmevio.display.viewmodels

import android.util.Log

/**
 * Trimite screenshot-ul capturat prin repository.
 */
internal suspend fun sendScreenshot(viewModel: PlayerViewModel, jpegBytes: ByteArray) {
    viewModel.repository.uploadScreenshot(jpegBytes)
        .onSuccess { Log.i("ViewModel", "📸 Screenshot trimis cu succes (${jpegBytes.size} bytes)") }
        .onFailure { e -> Log.e("ViewModel", "Eroare la trimiterea screenshot-ului", e) }
}
