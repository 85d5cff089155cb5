/*
 * Status callback that downloadFileWithProgress hands to downloadResumable; it only logs the
 * messages it gets.
 */
package ro.melmevio.display.data

import android.util.Log

/**
 * Logs each message it receives as a warning under the PlaylistRepository tag.
 */
internal class DownloadStatusLogger : (String) -> Unit {
    override fun invoke(it: String) {
        Log.w("PlaylistRepository", it)
    }
}
