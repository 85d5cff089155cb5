/*
 * Keeps one WebView per composition and drives it through remembered states shared by the client
 * built by the factory, the load and refresh effects and the retry button. WebViewFactory creates
 * the view and stores it in webViewState; loadWebPage, refreshWebPage and ReloadAction reach it
 * only through that state, and ViewDisposable deals with it when the composable leaves.
 */
package app.player

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.concurrent.atomic.AtomicReference
import ro.melmevio.display.R
import ro.melmevio.display.data.UserPreferencesRepository
import ro.melmevio.display.viewmodels.LocalMediaItem
import ui.components.DialogButton

/**
 * Shows a web item in one WebView that stays while the items change: a new URL is loaded into it,
 * the page reloads on the item's refresh interval, and a failed page shows an error with a retry
 * button. rotation is in degrees.
 */
@Composable
fun webPlayer(
    item: LocalMediaItem,
    rotation: Float
) {
    val context = LocalContext.current
    val metrics = context.resources.displayMetrics
    // Seeded with the first item; SideEffect runs after each composition that commits, so the
    // reference only holds items that reached the screen.
    val mediaItemRef = remember { AtomicReference(item) }
    // The client is built once, so it reads the current item through the reference
    SideEffect { mediaItemRef.set(item) }
    val loading = remember { mutableStateOf(true) }
    val failed = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val retryCount = remember { mutableIntStateOf(0) }
    val urlState = remember { mutableStateOf<String?>(null) }
    val webViewState = remember { mutableStateOf<WebView?>(null) }
    val fitMode = remember(context) { UserPreferencesRepository(context).getResizeModeFlow() }.collectAsState("FIT")
    // remember without keys builds the factory with the first item only; later items reach it
    // through mediaItemRef and the shared states, not through this argument.
    val factory = remember { WebViewFactory(item, mediaItemRef, loading, failed, errorMessage, retryCount, urlState, webViewState) }

    // Keyed on the URL, so a new item with the same URL does not reload, and one with a new URL
    // loads into the existing view.
    LaunchedEffect(item.url) {
        loadWebPage(item, webViewState, urlState, loading, errorMessage, retryCount)
    }
    // Restarted when the URL or the interval changes, so the reload loop never keeps running on an
    // old interval.
    LaunchedEffect(item.url, item.webRefreshInterval) {
        refreshWebPage(item, webViewState)
    }
    // Keyed on Unit, so disposal runs only when the web player leaves composition, not when the
    // item changes.
    DisposableEffect(Unit) { ViewDisposable(webViewState, 0) }

    // The ratio is width over height, e.g. 1920 by 1080 gives about 1.78, and the flag is true
    // only for exactly 90 or 270, where width and height swap.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer(
                RotationScaleLayer(rotation, rotation == 90f || rotation == 270f, metrics.widthPixels.toFloat() / metrics.heightPixels, fitMode)
            )
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // No update block is given, so after creation the view changes only through the shared
        // states and the effects.
        AndroidView(
            factory = { ctx -> factory(ctx) as WebView },
            modifier = Modifier.fillMaxSize()
        )

        // The overlay is drawn over the WebView, which stays in place, so a retry reloads it
        // without recreating it.
        if (failed.value) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.85f)),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)
            ) {
                Text(
                    text = stringResource(R.string.failed_to_load_content),
                    color = Color.White,
                    fontSize = 20.sp
                )
                errorMessage.value?.let { message ->
                    Text(text = message, color = Color.Gray, fontSize = 14.sp)
                }
                DialogButton(
                    text = stringResource(R.string.button_retry),
                    onClick = ReloadAction(loading, errorMessage, retryCount, webViewState),
                    modifier = Modifier.width(200.dp)
                )
            }
        }
    }
}
