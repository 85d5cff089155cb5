/*
 * Reloads the WebView held in the state every webRefreshInterval seconds, and returns at once for
 * a null or non-positive interval.
 */
package app.player

import android.webkit.WebView
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import ro.melmevio.display.viewmodels.LocalMediaItem

/**
 * Job care reincarca automat pagina pe baza intervalului setat
 */
suspend fun refreshWebPage(
    item: LocalMediaItem,
    webViewRef: MutableState<WebView?>
) {
    if (item.webRefreshInterval == null || item.webRefreshInterval <= 0) {
        return
    }


    while (true) {
        delay((item.webRefreshInterval * 1000).toLong())
        // The loop ends only when the coroutine is cancelled; a null view just skips that tick.
        webViewRef.value?.reload()
    }
}
