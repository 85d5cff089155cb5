/*
 * Resets the shared loading, error and retry state, then reloads the page of the stored WebView;
 * with no WebView stored, only the state changes.
 */
package app.player

import android.webkit.WebView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class ReloadAction(
    private val loading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val retryCount: MutableIntState,
    private val webViewState: MutableState<WebView?>
    ): Function0<Unit> {
    // Reload WebView
    override fun invoke() {
        loading.value = true
        errorMessage.value = null
        // Restores the full retry allowance that WebPlayerClient counts main-frame errors against.
        retryCount.intValue = 0
        webViewState.value?.reload()
    }
}
