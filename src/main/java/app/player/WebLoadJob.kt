package app.player

import android.webkit.WebView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ro.melmevio.display.viewmodels.LocalMediaItem

/**
 * Job care gestioneaza incarcarea continutului WebView
 */
suspend fun loadWebPage(
    item: LocalMediaItem,
    webViewRef: MutableState<WebView?>,
    currentUrlRef: MutableState<String?>,
    isLoadingRef: MutableState<Boolean>,
    loadErrorRef: MutableState<String?>,
    retryCountRef: MutableIntState
) {
    // Without a WebView nothing changes and currentUrlRef keeps its old value, so a later call
    // loads the page.
    val webView = webViewRef.value ?: return
    
    // Verifica daca URL s-a schimbat pentru a reincarca content-ul
    if (currentUrlRef.value != item.url) {
        
        // Reset states inainte de load
        isLoadingRef.value = true
        loadErrorRef.value = null
        retryCountRef.intValue = 0
        
        // Config specific pentru fiecare tip de continut
        webView.settings.apply {
            // Content creator pages load without overview mode; all other URLs are zoomed out to
            // fit the page width.
            if (item.url.contains("/content-creator/serve/")) {
                // ContentCreator: fara overview mode
                loadWithOverviewMode = false
            } else {
                // Content normal: overview mode activ
                loadWithOverviewMode = true
            }
        }
        
        // Load content nou
        item.url
        webView.loadUrl(item.url)
        // Recorded after loadUrl so the same URL is not loaded again on the next call.
        currentUrlRef.value = item.url
    }
}
