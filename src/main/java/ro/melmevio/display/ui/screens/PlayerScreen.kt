/*
 * Renders the playlist item chosen by the caller, picking a renderer by the prefix of the item's
 * type: video, image or web, with a "no media" message and connection status when there is no
 * item. Video runs build one ExoPlayer over the consecutive video items starting at the current
 * one. A 100 ms polling loop reports the end of playback through onVideoEnded, then releases the
 * player and clears the state, so a fresh player is built once the caller's index changes. Images
 * load from the local file through Coil at screen size. Web items use a WebView with optional
 * timed reloads and loading and error overlays, and call injectElneRex after each page finishes.
 * EmergencyAlertOverlay shows an escaped message as a CSS marquee, and most renderers rotate their
 * content about its centre with a graphics layer.
 */
package ro.melmevio.display.ui.screens

import android.content.Context
import android.net.Uri
import android.util.DisplayMetrics
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import coil.size.Scale
import app.elnerex.ElneRexManager
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject
import ro.melmevio.display.R
import ro.melmevio.display.data.UserPreferencesRepository
import ro.melmevio.display.network.ConnectionStatus
import ui.components.ConnectionStatusIndicator
import ro.melmevio.display.viewmodels.LocalMediaItem

/**
 * Full-screen black overlay that draws the message in a WebView as a CSS-only marquee that scrolls
 * from the right edge to past the left in 15 seconds. The message is HTML-escaped before it goes
 * into the page. A message shorter than 20 characters also gets the static-text class, which
 * cancels the animation, so it sits centred. The update block loads the same HTML again whenever
 * AndroidView calls it.
 */
@Composable
    fun EmergencyAlertOverlay(
        message: String,
        rotation: Int,
        modifier: Modifier = Modifier
    ) {
        val context = LocalContext.current
        
        // Get screen metrics
        val screenMetrics = remember {
            // Computed once, because remember has no keys, so a later change in window size is not
            // read again. On API 30 (R) and up the current window bounds give width and height.
            // Older versions fill the metrics from the display's real size.
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as android.view.WindowManager
            val metrics = DisplayMetrics()
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                val windowMetrics = windowManager.currentWindowMetrics
                val bounds = windowMetrics.bounds
                metrics.widthPixels = bounds.width()
                metrics.heightPixels = bounds.height()
            } else {
                @Suppress("DEPRECATION")
                windowManager.defaultDisplay.getRealMetrics(metrics)
            }
            metrics
        }
        
        val screenWidth = screenMetrics.widthPixels.toFloat()
        val screenHeight = screenMetrics.heightPixels.toFloat()
        // Width over height, for example 1920 / 1080 ≈ 1.78 on a landscape screen.
        val aspectRatio = screenWidth / screenHeight
        
        // Sits in the composable body, so it logs on every recomposition of the overlay, not only
        // the first time it is shown.
        Log.i("EmergencyAlert", "🚨 === OVERLAY DE ALERTĂ AFIȘAT ===")
        
        // Create HTML content with centered text and scrolling animation
        val htmlContent = """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <style>
                    body {
                        margin: 0;
                        padding: 0;
                        width: 100vw;
                        height: 100vh;
                        background-color: black;
                        overflow: hidden;
                        display: flex;
                        align-items: center;
                        justify-content: center;
                    }
                    
                    .alert-container {
                        width: 100%;
                        height: 100%;
                        display: flex;
                        align-items: center;
                        justify-content: center;
                        flex-direction: column;
                    }
                    
                    .alert-text {
                        color: white;
                        font-size: 48px;
                        font-weight: bold;
                        text-align: center;
                        white-space: nowrap;
                        overflow: hidden;
                        width: 100%;
                    }
                    
                    .scrolling-text {
                        display: inline-block;
                        white-space: nowrap;
                        animation: scroll-text 15s linear infinite;
                    }
                    
                    @keyframes scroll-text {
                        0% { transform: translateX(100vw); }
                        100% { transform: translateX(-100%); }
                    }
                    
                    /* For very short text that doesn't need scrolling */
                    .static-text {
                        animation: none;
                    }
                </style>
            </head>
            <body>
                <div class="alert-container">
                    <div class="alert-text">
                        <span class="scrolling-text ${if (message.length < 20) "static-text" else ""}">
                            ${android.text.TextUtils.htmlEncode(message)}
                        </span>
                    </div>
                </div>
            </body>
            </html>
        """.trimIndent()
        
        Box(
            modifier = modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Degrees clockwise about the box centre. Layout bounds do not change, so at
                    // 90 or 270 the content keeps its unrotated width and height and is only
                    // turned when drawn.
                    rotationZ = rotation.toFloat()
                    transformOrigin = TransformOrigin(0.5f, 0.5f)
                }
                .background(Color.Black)
        ) {
            // WebView for full HTML/CSS animation support
            AndroidView(
                factory = { context ->
                    android.webkit.WebView(context).apply {
                        // MATCH_PARENT makes the WebView take the full size that AndroidView gives
                        // it inside the rotated box.
                        layoutParams = android.view.ViewGroup.LayoutParams(
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        
                        // Configure WebView settings
                        settings.apply {
                            // The marquee is pure CSS keyframes, so the page runs without script.
                            javaScriptEnabled = false // No JS needed for CSS-only animation
                            domStorageEnabled = true
                            // Together with the page's viewport meta (width=device-width), the
                            // page lays out at the device width instead of a zoomed-out desktop
                            // width.
                            loadWithOverviewMode = true
                            useWideViewPort = true
                            setSupportZoom(false)
                            builtInZoomControls = false
                            displayZoomControls = false
                        }
                        
                        // Set background
                        setBackgroundColor(android.graphics.Color.BLACK)
                        
                        // Load HTML content
                        loadDataWithBaseURL(
                            null,
                            htmlContent,
                            "text/html",
                            "UTF-8",
                            null
                        )
                        
                        // Printed when the load is started. The page may still be rendering at
                        // this point.
                        Log.d("EmergencyAlert", "✅ WebView loaded with animated text scrolling")
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { webView ->
                    // Reload the alert HTML
                    webView.loadDataWithBaseURL(
                        null,
                        htmlContent,
                        "text/html",
                        "UTF-8",
                        null
                    )
                }
            )
        }
    }
    
    // Simple image player with proper rotation handling
@Composable
    fun ImagePlayer(
        mediaItem: LocalMediaItem,
        rotation: Float
    ) {
        // Shows mediaItem.file on a black background, decoded through Coil at the screen's pixel
        // size and rotated by the given degrees. The resize mode comes from user preferences and
        // counts as "FIT" until the flow emits. Only "FILL" changes the scaling; every other value
        // acts as "FIT".
        val context = LocalContext.current
        
        // Get resize mode from preferences
        val resizeMode by UserPreferencesRepository(context).getResizeModeFlow().collectAsState(initial = "FIT")
        
        // Get screen dimensions for proper scaling
        val screenMetrics = remember {
            // Same lookup of screen size as in the other renderers: window bounds on API 30 and
            // up, real display metrics before that, computed once.
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as android.view.WindowManager
            val metrics = DisplayMetrics()
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                val windowMetrics = windowManager.currentWindowMetrics
                val bounds = windowMetrics.bounds
                metrics.widthPixels = bounds.width()
                metrics.heightPixels = bounds.height()
            } else {
                @Suppress("DEPRECATION")
                windowManager.defaultDisplay.getRealMetrics(metrics)
            }
            metrics
        }
        
        val screenWidth = screenMetrics.widthPixels.toFloat()
        val screenHeight = screenMetrics.heightPixels.toFloat()
        // Only used in the log line below.
        val screenAspectRatio = screenWidth / screenHeight
        
        // Keyed on mode, URL and rotation, so the log is written once per change rather than on
        // every recomposition.
        LaunchedEffect(resizeMode, mediaItem.url, rotation) {
            Log.d(
                "ImageContent",
                "Displaying ${mediaItem.url} rotation=$rotation screen=${screenWidth}x$screenHeight ratio=$screenAspectRatio mode=$resizeMode"
            )
        }
        
        // Prepare ImageRequest with proper sizing
        val isRotated = rotation == 90f || rotation == 270f
        // Crop scales the image to cover the whole box and may cut its edges. Fit scales it to lie
        // fully inside, leaving black bars.
        val contentScale = when (resizeMode) {
            "FILL" -> ContentScale.Crop    // Span/crop to fill the container, may clip content
            "FIT" -> ContentScale.Fit      // Show whole image inside container, letterbox if needed
            else -> ContentScale.Fit
        }
        
        // Coil's decode scale is matched to the draw scale. For a 4000x3000 image on a 1920x1080
        // target, FIT uses the smaller factor, 0.36, giving about 1440x1080. FILL uses the larger
        // factor, 0.48, giving about 1920x1440, which Crop then trims.
        val resize = when (resizeMode) {
            "FILL" -> Scale.FILL
            "FIT" -> Scale.FIT
            else -> Scale.FIT
        }
        
        // The request uses the unrotated screen size even at 90 or 270 degrees. The rotation is
        // applied afterwards at draw time.
        val targetWidth = screenWidth.toInt()
        val targetHeight = screenHeight.toInt()
        
        // Localised content description for accessibility.
        val description = stringResource(R.string.image)
        
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            // Loads the local file of the item, not its url. The url only appears in the log.
            val imageRequest = ImageRequest.Builder(context)
                .data(mediaItem.file)
                .size(targetWidth, targetHeight)
                .scale(resize)
                // No crossfade: it starts at the first draw, and a screenshot can be that first draw.
                .crossfade(false)
                .build()
            
            // The painter loads asynchronously and draws nothing until the request succeeds. Both
            // callbacks only log, so a failed load leaves the black box showing.
            val imageState = rememberAsyncImagePainter(
                model = imageRequest,
                onSuccess = {
                    Log.d("ImageContent", "Image loaded at ${targetWidth}x$targetHeight")
                },
                onError = {
                    Log.e("ImageContent", "❌ Failed to load image")
                }
            )
            
            // contentScale places the image in the full-size bounds first, then the graphics layer
            // turns that result about its centre without swapping width and height.
            Image(
                painter = imageState,
                contentDescription = description,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // Already a float, so the degrees pass straight through, for example 90f
                        // turns the image a quarter clockwise.
                        rotationZ = rotation
                        transformOrigin = TransformOrigin(0.5f, 0.5f)
                    },
                contentScale = contentScale
            )
        }
    }
    
    // Simple player screen routing
@Composable
    fun PlayerScreen(
        playlist: List<LocalMediaItem>,
        currentItem: LocalMediaItem?,
        currentIndex: Int,
        rotation: Int,
        connectionStatus: ConnectionStatus,
        onVideoEnded: () -> Unit,
        onPreviousVideo: () -> Unit,
        onPlayerError: () -> Unit
    ) {
        // Use currentItem if provided, otherwise fallback to first item in playlist
        val item = currentItem ?: playlist.firstOrNull()
        
        // Routes by type prefix. A "video/" item goes to the video player with its own position in
        // the list, while currentIndex is passed on as playlistIndex. All other items are drawn
        // inside a black box.
        if (item?.type?.startsWith("video/") == true) {
            // indexOf uses equals and returns the first match. It gives -1 when the item is not in
            // the list, for example a currentItem from elsewhere. The video player then gets an
            // empty video run and builds no player.
            val videoIndex = playlist.indexOf(item)
            VideoPlayerWithEffects(
                playlist = playlist,
                currentIndex = videoIndex,
                playlistIndex = currentIndex,
                rotation = rotation,
                onVideoEnded = onVideoEnded,
                onPreviousVideo = onPreviousVideo,
                onPlayerError = onPlayerError
            )
        } else {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black),
                contentAlignment = Alignment.Center
            ) {
                // The when has no else branch. An item whose type starts with neither "image/" nor
                // "web/" leaves only the black box.
                when {
                    // Reached only when currentItem is null and the playlist is empty.
                    item == null -> {
                        Text(
                            text = stringResource(R.string.no_media_available),
                            color = Color.White,
                            fontSize = 24.sp
                        )
                        // Drawn after the text in the same centred box, but aligned separately to
                        // the top-right corner with 16 dp padding.
                        ConnectionStatusIndicator(
                            connectionStatus = connectionStatus,
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(16.dp)
                        )
                    }
                    item.type.startsWith("image/") -> {
                        // Rotation is passed to the image and web renderers as degrees in a float.
                        ImagePlayer(item, rotation.toFloat())
                    }
                    item.type.startsWith("web/") -> {
                        WebPlayer(item, rotation.toFloat())
                    }
                }
            }
        }
    }
    
    // Video player with effects
@Composable
    fun VideoPlayerWithEffects(
        playlist: List<LocalMediaItem>,
        currentIndex: Int,
        playlistIndex: Int,
        rotation: Int,
        onVideoEnded: () -> Unit,
        onPreviousVideo: () -> Unit,
        onPlayerError: () -> Unit
    ) {
        // Plays the run of consecutive video items that starts at currentIndex through one
        // ExoPlayer shown in a PlayerView. A DisposableEffect keyed on the playlist and both
        // indices builds the player. A polling coroutine watches for the end of playback, calls
        // onVideoEnded and drops the player. The next player is built only when that effect runs
        // again with changed keys.
        val context = LocalContext.current
        
        // Get resize mode preference
        val resizeMode by UserPreferencesRepository(context).getResizeModeFlow().collectAsState(initial = "FIT")
        
        // The player in use. A value of null means none exists, which is the case both before the
        // first build and after the end loop drops a finished player.
        var videoPlayerState by remember { mutableStateOf<ExoPlayer?>(null) }
        // Assigned only in the PlayerView factory, and only if a player already exists when the
        // view is created. While it stays null, STATE_READY turns on playWhenReady.
        val playerRef = remember { mutableStateOf<ExoPlayer?>(null) }
        // True from the start of a build until STATE_READY. It also lets a later run of the effect
        // replace a player that is still buffering.
        var isLoading by remember { mutableStateOf(false) }
        // The currentIndex of the last build. The value -1 means no build has happened yet.
        var lastPlayedIndex by remember { mutableIntStateOf(-1) }
        // The millisecond clock cut down to Int, so it keeps only the low 32 bits and wraps. It is
        // only compared for equality with a fresh reading.
        var lastPlayedTimestamp by remember { mutableIntStateOf(-1) }
        // The start position passed to setMediaItems. Nothing here changes it, so playback starts
        // on the first entry of videoItems, which is the current item.
        var playerItemIndex by remember { mutableIntStateOf(0) }
        // A key of the polling effect, so each change of duration restarts that loop.
        var totalDuration by remember { mutableIntStateOf(0) }
        var isPlayerReady by remember { mutableStateOf(false) }
        
        // Example: for the playlist [image, videoA, videoB, web, videoC] with currentIndex 1 this
        // gives [videoA, videoB], and takeWhile stops at the web item. An index of 0 gives an
        // empty list, because the image fails the test at once. An out-of-range index also gives
        // an empty list.
        val videoItems = remember(playlist, currentIndex) {
            if (currentIndex in playlist.indices) {
                playlist.drop(currentIndex)
                    .takeWhile { it.type?.startsWith("video/") == true }
            } else emptyList()
        }
        
        // Logs only. The mode itself is applied in the AndroidView update block.
        LaunchedEffect(resizeMode, rotation) {
            Log.d("VideoPlayer", "Resize mode $resizeMode for rotation $rotation")
        }
        
        // Computed once per composition lifetime, the same way as in the image and web renderers.
        val screenMetrics = remember {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as android.view.WindowManager
            val metrics = DisplayMetrics()
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                val windowMetrics = windowManager.currentWindowMetrics
                val bounds = windowMetrics.bounds
                metrics.widthPixels = bounds.width()
                metrics.heightPixels = bounds.height()
            } else {
                @Suppress("DEPRECATION")
                windowManager.defaultDisplay.getRealMetrics(metrics)
            }
            metrics
        }
        
        val screenWidth = screenMetrics.widthPixels
        val screenHeight = screenMetrics.heightPixels
        
        // Runs after composition and again only when the context, the playlist's content hash,
        // playlistIndex or currentIndex change. A change in videoPlayerState alone does not re-run
        // it.
        DisposableEffect(context, playlist.hashCode(), playlistIndex, currentIndex) {
            Log.d("VideoList", "Video items refreshed: ${videoItems.size}")
            videoItems.forEachIndexed { index, item ->
                Log.d("VideoList", "[$index] - ${item.url}")
            }
            // With no usable screen size nothing is built. It still returns a dispose handler,
            // because DisposableEffect requires one.
            if (screenWidth <= 0 || screenHeight <= 0) return@DisposableEffect onDispose {}
            
            val isValidIndex = currentIndex >= 0 && currentIndex < playlist.size
            val hasValidPlaylist = playlist.isNotEmpty()
            
            if (isValidIndex && hasValidPlaylist && videoItems.isNotEmpty()) {
                // A build is allowed only when there is no player or the current one is still
                // loading.
                val shouldCreatePlayer = videoPlayerState == null || isLoading
                val isDifferentVideo = lastPlayedIndex != currentIndex
                // Differs from the stored value unless the reading falls in the very same
                // millisecond, so when a build is allowed it nearly always goes ahead, even for
                // the same index.
                val isDifferentTimestamp = lastPlayedTimestamp !=  System.currentTimeMillis().toInt()
                
                if (shouldCreatePlayer && (isDifferentVideo || isDifferentTimestamp)) {
                    // Marked loading before the player exists, so a re-run of the effect before
                    // READY may replace it.
                    isLoading = true
                    lastPlayedIndex = currentIndex
                    lastPlayedTimestamp = System.currentTimeMillis().toInt()
                    
                    Log.d("VideoPlayer", "Creating player for video: ${currentIndex} (playlist index $playlistIndex)")
                    // A player still loading is replaced, so it is released first.
                    videoPlayerState?.release()
                    
                    // mapNotNull drops items whose file is null, so the player's list can be
                    // shorter than videoItems. For example [A, B with no file, C] becomes [A, C].
                    // Each start position begins at 0 ms.
                    val player = ExoPlayer.Builder(context).build().apply {
                        setMediaItems(
                            videoItems.mapNotNull { item -> item.file?.let { MediaItem.fromUri(Uri.fromFile(it)) } },
                            playerItemIndex,
                            0L
                        )
                        // Starts loading. playWhenReady is false by default, so playback waits for
                        // the READY branch.
                        prepare()
                    }
                    
                    // Setting the state triggers recomposition. The AndroidView update then
                    // attaches this player, and the polling effect restarts with it as its key.
                    videoPlayerState = player
                    
                    // The listener captures currentIndex and the player from this run of the
                    // effect, so its log lines name the index the player was built for.
                    player.addListener(object : Player.Listener {
                        override fun onPlaybackStateChanged(playbackState: Int) {
                            when (playbackState) {
                                // Buffering also happens mid-video, and it sets isLoading again,
                                // which allows the effect to replace the player if its keys change
                                // at that moment.
                                Player.STATE_BUFFERING -> {
                                    isLoading = true
                                    isPlayerReady = false
                                    Log.d("VideoPlayer", "Buffering...")
                                }
                                Player.STATE_READY -> {
                                    isLoading = false
                                    isPlayerReady = true
                                    Log.d("VideoPlayer", "Ready to play video $currentIndex")
                                    
                                    // Calculate and use actual video duration
                                    val videoDuration = player.duration.toInt().coerceAtLeast(10)
                                    // ExoPlayer's duration is in milliseconds, truncated here to
                                    // Int and raised to at least 10. For example 12,500 stays
                                    // 12500. A changed value restarts the polling loop.
                                    if (totalDuration != videoDuration) {
                                        totalDuration = videoDuration
                                        Log.d("VideoPlayer", "Video duration calculated: ${videoDuration}s")
                                    }
                                    
                                    // Start playing after ready
                                    if (playerRef.value == null) {
                                        // Starts playback only while no player was attached in the
                                        // view factory. See playerRef.
                                        player.playWhenReady = true
                                    }
                                }
                                // Nothing is done here beyond logging, so the end is handled in
                                // one place only.
                                Player.STATE_ENDED -> {
                                    // The polling loop below calls onVideoEnded, once.
                                    Log.d("VideoPlayer", "Video completed")
                                }
                            }
                        }
                        
                        // Reports the error to the caller. The player is not released here and
                        // stays in the state until it is replaced or disposed.
                        override fun onPlayerError(error: PlaybackException) {
                            Log.e("VideoPlayer", "Playback error: ${error.message}")
                            onPlayerError.invoke()
                        }
                    })
                }
            }
            // Changing keys does not release the player here. Release happens when a loading
            // player is replaced, in the end loop, or when the screen leaves composition.
            onDispose { }
        }
        // The player in use is released when the screen leaves composition.
        DisposableEffect(Unit) { onDispose { videoPlayerState?.release() } }
        
        // Auto-advance to next video when ended
        LaunchedEffect(videoPlayerState, totalDuration) {
            // Restarted whenever videoPlayerState or totalDuration changes, which cancels the
            // previous loop at its delay. It checks every 100 ms.
            while (true) {
                // With no player there is nothing to watch, so the loop ends until a new player
                // sets the key.
                val player = videoPlayerState ?: break
                // Fires at most once per player, because the state is cleared and the loop breaks
                // right after.
                if (player.playbackState == Player.STATE_ENDED) {
                    Log.d("VideoPlayer", "Auto-advancing. current=$currentIndex segments=${videoItems.size}")
                    // Move to the next segment regardless; ViewModel will refresh playlist
                    onVideoEnded()
                    // Release and reset state to allow re-creation for next segment
                    player.release()
                    // Clearing the state keeps the dispose-time release from touching this
                    // released player. It also lets the next run of the build effect pass its "no
                    // player" check.
                    videoPlayerState = null
                    totalDuration = 0
                    isPlayerReady = false
                    break
                }
                // The suspension point where a key change or leaving composition cancels the loop.
                kotlinx.coroutines.delay(100)
            }
        }
        
        // zIndex 999 draws the view above its siblings in the same parent.
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    layoutParams = android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // Hide all built-in controls and overlays
                    useController = false
                    // Built-in controls are switched off here and again in update, so the view
                    // never shows playback UI or a buffering spinner.
                    controllerAutoShow = false
                    controllerHideOnTouch = false
                    setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
                    // The factory runs only once per view. If no player exists yet, the update
                    // block attaches it later.
                    videoPlayerState?.let {
                        player = it
                        playerRef.value = it
                    }
                    // Disable click on player area
                    isClickable = false
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // The view is turned about its centre without swapping its layout size, the
                    // same as in the other renderers.
                    rotationZ = rotation.toFloat()
                    transformOrigin = TransformOrigin(0.5f, 0.5f)
                }
                .zIndex(999f),
            update = { playerView ->
                videoPlayerState?.let { player ->
                    playerView.player = player
                    // Runs on each update while a player exists. It re-attaches the player,
                    // re-applies the hidden controls and maps the resize mode. "FILL" stretches
                    // the video to the view without keeping its aspect ratio, and every other
                    // value fits it whole.
                    playerView.useController = false
                    playerView.controllerAutoShow = false
                    playerView.controllerHideOnTouch = false
                    playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
                    playerView.isClickable = false
                    // Apply user's resize mode preference
                    playerView.resizeMode = when (resizeMode) {
                        "FIT" -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                        "FILL" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                        else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                    }
                }
            }
        )
    }
    
@Composable
    fun WebPlayer(
        mediaItem: LocalMediaItem,
        rotation: Float
    ) {
        // Shows a web item in a WebView created once by the factory. Effects load a changed URL,
        // reload on a timer, and clear the view's cache and destroy it when the screen leaves
        // composition. Client callbacks update the loading and error state that drives the
        // overlays. Each finished page also gets injectElneRex, which reads the latest item
        // through an AtomicReference.
        val context = LocalContext.current
        // Set in the factory. The effects and the retry button reach the view through it, and it
        // stays null until the view is created.
        val webViewRef = remember { mutableStateOf<WebView?>(null) }
        // The URL last handed to loadUrl from here. It stops the factory and the URL effect from
        // loading the same address twice. Navigations inside the page do not update it.
        val currentLoadedUrl = remember { mutableStateOf<String?>(null) }
        // Starts true. onPageFinished and onReceivedError set it false, and nothing here sets it
        // back to true, so the spinner shows only until the first result.
        val isLoading = remember { mutableStateOf(true) }
        val hasError = remember { mutableStateOf(false) }
        // The description from the last counted error, shown under the title of the error overlay.
        val hasError_descr = remember { mutableStateOf<String?>(null) }
        // Bumped when the URL changes and when retry is pressed.
        val reloadNonce = remember { mutableIntStateOf(0) }
        
        // Keep mediaItem reference stable for WebView callbacks
        val mediaItemRef = remember { AtomicReference(mediaItem) }
        
        // Update ref whenever mediaItem changes
        SideEffect {
            // Runs after every successful composition. The WebViewClient, built once in the
            // factory, therefore reads the current item through the reference rather than the one
            // captured when it was created.
            mediaItemRef.set(mediaItem)
        }
        
        // Same screen-size lookup as the other renderers, computed once.
        val screenMetrics = remember {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as android.view.WindowManager
            val metrics = DisplayMetrics()
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                val windowMetrics = windowManager.currentWindowMetrics
                val bounds = windowMetrics.bounds
                metrics.widthPixels = bounds.width()
                metrics.heightPixels = bounds.height()
            } else {
                @Suppress("DEPRECATION")
                windowManager.defaultDisplay.getRealMetrics(metrics)
            }
            metrics
        }
        
        val screenWidth = screenMetrics.widthPixels.toFloat()
        val screenHeight = screenMetrics.heightPixels.toFloat()
        // Computed but not passed on to the view.
        val screenAspectRatio = screenWidth / screenHeight
        
        // Load the URL only when it changed
        LaunchedEffect(mediaItem.url) {
            // A new URL clears any earlier error before loading.
            hasError.value = false
            hasError_descr.value = null
            // When no WebView exists yet, nothing is loaded here, and the factory performs the
            // first load instead.
            val wv = webViewRef.value
            // Skips the load when the factory already loaded this URL. This avoids a double
            // request on first display.
            if (wv != null && currentLoadedUrl.value != mediaItem.url) {
                currentLoadedUrl.value = mediaItem.url
                reloadNonce.intValue++
                wv.loadUrl(mediaItem.url)
            }
        }
        
        // Clear cache and destroy the WebView when Composable unmounts
        DisposableEffect(Unit) {
            // Runs when the screen leaves composition. clearCache(false) clears the in-memory
            // cache but keeps disk files, and destroy frees the view. An exception from either
            // call is logged instead of thrown.
            onDispose {
                try {
                    webViewRef.value?.clearCache(false)
                    webViewRef.value?.destroy()
                } catch (e: Exception) {
                    Log.e("WebContent", "Cache clear failed: ${e.message}")
                }
            }
        }
        
        // Web refresh timer - automatically reloads web pages based on webRefreshInterval option
        LaunchedEffect(mediaItem.url, mediaItem.webRefreshInterval) {
            // A null interval counts as 0, which turns automatic refresh off.
            val interval = mediaItem.webRefreshInterval ?: 0 // 0 = no refresh (default behavior)
            
            if (interval > 0) {
                Log.d("WebRefresh", "⏰ Starting automatic web refresh with interval: ${interval}s for URL: ${mediaItem.url}")
                
                while (true) {
                    // The interval is in seconds. For example, 30 waits 30,000 ms. A change of URL
                    // or interval cancels this loop and starts a new one.
                    kotlinx.coroutines.delay(interval * 1000L) // Convert seconds to milliseconds
                    
                    // Only refresh if WebView exists
                    webViewRef.value?.let { webView ->
                        Log.d("WebRefresh", "🔄 Auto-refreshing web page after ${interval}s interval")
                        // reload loads whatever page the view shows now, which may be a page
                        // navigated to from mediaItem.url.
                        webView.reload()
                    }
                }
            } else {
                Log.d("WebRefresh", "⏸️ Web refresh disabled (interval = $interval)")
            }
        }
        
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Determine if we should apply rotation or website rotation
                    val shouldRotateWebsite = rotation == 90f || rotation == 270f
                    // At 90 or 270 no rotation is applied, so the site shows upright. Other values
                    // turn it, for example 180 shows it upside down.
                    rotationZ = if (shouldRotateWebsite) 0f else rotation
                    transformOrigin = TransformOrigin(0.5f, 0.5f)
                }
                .background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            // There is no update block. Changes to mediaItem reach the view only through the
            // effects above.
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        layoutParams = android.view.ViewGroup.LayoutParams(
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        
                        // Configure WebView settings - allow interaction for better website compatibility
                        setBackgroundColor(android.graphics.Color.BLACK)
                        // Settings are applied once in the factory, before the first load.
                        settings.apply {
                            // Core settings for web compatibility with ad blocking support
                            javaScriptEnabled = true // Enable JavaScript for ad blocking
                            domStorageEnabled = true
                            loadWithOverviewMode = true
                            useWideViewPort = true
                            // Pinch zoom works, but no on-screen zoom buttons are shown.
                            setSupportZoom(true)
                            builtInZoomControls = true
                            displayZoomControls = false
                            
                            // Enable content loading
                            loadsImagesAutomatically = true
                            blockNetworkImage = false
                            // Together with DOM storage, this lets pages keep local data across
                            // reloads of the same view.
                            databaseEnabled = true
                            
                            // Fix for proper website scaling - allow natural page zoom
                            textZoom = 100  // Set to 100% for natural scaling
                            
                            // File access for local content
                            allowFileAccess = true
                            allowContentAccess = true
                            
                            // Mixed content handling
                            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                            
                            // Video/media support
                            mediaPlaybackRequiresUserGesture = false
                            
                            // Cache settings for better performance
                            cacheMode = WebSettings.LOAD_DEFAULT
                            
                            userAgentString = "Mozilla/5.0 (Linux; Android 12; AndroidContent Build/SP1A.210812.016) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/94.0.4606.61 Mobile Safari/537.36 SignageAgent/1.0"
                        }

                        // WebView client with proper navigation handling
                        webViewClient = object : WebViewClient() {
                            // Called for each finished load, including timed reloads, retries and
                            // in-page navigations, so the injection runs again each time. The
                            // state is cleared before injecting.
                            override fun onPageFinished(view: WebView?, url: String?) {
                                super.onPageFinished(view, url)
                                isLoading.value = false
                                hasError.value = false
                                hasError_descr.value = null
                                // A failure while injecting is logged and does not affect the
                                // loading or error flags.
                                try {
                                    // Ad blocking for problematic sites
                                    injectElneRex(mediaItemRef, view)
                                    
                                    // Logged whenever the call returns, including when the guard
                                    // inside injectElneRex skipped injection.
                                    Log.d("WebContent", "✅ Ad blocking applied successfully")
                                } catch (e: Exception) {
                                    Log.e("WebContent", "⚠️ Ad blocking injection failed: ${e.message}")
                                }
                            }
                            
                            // Only the listed connection, file, SSL and URL codes count as an
                            // error. Any other code sets hasError to false, which clears an error
                            // shown earlier. The spinner is cleared in both cases.
                            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                                super.onReceivedError(view, errorCode, description, failingUrl)
                                Log.e("WebContent", "❌ WebView error: $description (Code: $errorCode)")                                
                                hasError.value = errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_HOST_LOOKUP ||
                                    errorCode == WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME || errorCode == WebViewClient.ERROR_PROXY_AUTHENTICATION ||
                                    errorCode == WebViewClient.ERROR_IO || errorCode == WebViewClient.ERROR_TIMEOUT ||
                                    errorCode == WebViewClient.ERROR_REDIRECT_LOOP || errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME ||
                                    errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE || errorCode == WebViewClient.ERROR_BAD_URL ||
                                    errorCode == WebViewClient.ERROR_FILE || errorCode == WebViewClient.ERROR_FILE_NOT_FOUND
                                // Kept even when the code does not count as an error. It is shown
                                // only once hasError is true.
                                hasError_descr.value = description
                                isLoading.value = false
                            }
                            
                            // Every navigation is loaded again in this same WebView and then
                            // reported as handled, so links never leave the app. The loading and
                            // error flags are not changed here.
                            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                                val url = request?.url.toString()
                                
                                // Let WebView handle the navigation
                                view?.loadUrl(url)
                                return true
                            }
                        }
                        
                        // Published before the first load, so the effects and the retry button can
                        // reach the view from now on.
                        webViewRef.value = this
                        // Initial load if URL available
                        if (currentLoadedUrl.value != mediaItem.url) {
                            // Recording the URL first makes the URL effect see it as already
                            // loaded and skip it.
                            currentLoadedUrl.value = mediaItem.url
                            loadUrl(mediaItem.url)
                        }
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
            
            // Loading indicator
            if (isLoading.value && !hasError.value) {
                // A 70 percent black overlay with a spinner, shown over the page only while it is
                // loading and no error is flagged.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.7f)),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(
                        color = Color.White
                    )
                }
            }
            
            // Error indicator with retry button
            if (hasError.value) {
                // An 85 percent black overlay that hides the page while hasError is true. Retry
                // clears the flags and calls reload on the view.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.85f)),
                    contentAlignment = Alignment.Center
                ) {
                    // The items are stacked and centred, with 16 dp between each.
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // Error icon
                        Text(
                            text = "⚠️",
                            color = Color.White,
                            fontSize = 48.sp
                        )
                        
                        // Error title
                        Text(
                            text = stringResource(R.string.failed_to_load_content),
                            color = Color.White,
                            fontSize = 20.sp
                        )
                        
                        // Error message
                        hasError_descr.value?.let { errorMsg ->
                            Text(
                                text = errorMsg,
                                color = Color.Gray,
                                fontSize = 14.sp
                            )
                        }
                        
                        // URL
                        Text(
                            text = mediaItem.url,
                            color = Color.Gray.copy(alpha = 0.7f),
                            fontSize = 12.sp,
                            maxLines = 2
                        )
                        
                        // Adds space before the button, on top of the column's 16 dp spacing.
                        Spacer(modifier = Modifier.height(16.dp))
                        
                        // Retry button
                        Button(
                            onClick = {
                                hasError.value = false
                                hasError_descr.value = null
                                reloadNonce.intValue++

                                webViewRef.value?.reload()
                            },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF2196F3)
                            )
                        ) {
                            Text("")
                        }
                    }
                }
            }
        }
    }

/**
 * Runs the current bundle's script in the page, first setting window.__RD_CLEANUP__ to an object
 * that holds the combined CSS. The item is read from the AtomicReference at call time, so a page
 * that finishes after the item changed uses the new item's flag and CSS.
 */
fun injectElneRex(
    mediaItem: AtomicReference<LocalMediaItem>,
    view: WebView?
) {
    // Read when the call happens rather than when the WebViewClient was built.
    val item = mediaItem.get()
    // Also read on every call, so each page load uses whatever bundle is current at that moment.
    val bundle = ElneRexManager.currentBundle
    // Injection needs a loaded bundle, a live view and an item whose elneRex is not explicitly
    // false. A null flag counts as enabled.
    if (bundle != null && item.elneRex != false && view != null) {
        // JSONObject.quote turns the joined CSS into a JSON string literal, with quotes and
        // escapes, so it can be pasted straight into script source. The bundle CSS always comes
        // first, then a newline, then the item's own CSS, or nothing when elneRexCss is null.
        val s = JSONObject.quote(bundle.bundle.css + "\n" + (item.elneRexCss ?: ""))
        // Both statements go into one evaluation, so the bundle script runs after the CSS object
        // is set and can read it. The replace calls escape any raw U+2028 or U+2029 left in the
        // literal, because older JavaScript parsers treat those characters as line breaks inside a
        // string. The result callback is null, so whatever the script returns is ignored.
        view.evaluateJavascript(
            "window.__RD_CLEANUP__ = {\"css\":" + s.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + "};\n" +
                bundle.bundle.script,
            null
        )
    }
}
