/*
 * Base class for the job tests. Before each test the DataStore is cleared and a connected Ethernet
 * network is set. Each test starts MainActivity through Robolectric's ActivityController and
 * drives the app with await, which advances the main looper 200 ms per poll until a condition
 * holds. One MockWebServer with the ContentServer dispatcher starts lazily, once per JVM, on the
 * port of the melmevio.server.url property, and every test shares it. Tests reach the server
 * through operator commands and read what it stored under the temporary data directory.
 */
package ro.melmevio.display

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.datastore.preferences.core.edit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo
import ro.melmevio.display.data.dataStore
import ro.melmevio.display.viewmodels.PlayerUiState
import ro.melmevio.display.viewmodels.PlayerViewModel
import stubs.server.ContentServer
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.nio.file.Files
import java.time.Duration

/**
 * The TV for the job tests: MainActivity started as Android starts it, the stand-in server on the
 * address the build's setting names, and a clock that follows the app while the server answers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
abstract class TvTest {
    /**
     * Set by start or by the test itself; stopTv checks isInitialized because some tests never
     * start the activity.
     */
    lateinit var controller: ActivityController<MainActivity>
    val app get() = RuntimeEnvironment.getApplication()
    val activity: MainActivity get() = controller.get()
    val vm: PlayerViewModel get() = activity.playerViewModel
    /**
     * Captured at construction, before the app installs its own crash handler, and put back in
     * stopTv.
     */
    private val crashHandler = Thread.getDefaultUncaughtExceptionHandler()

    @Before
    fun clearTv() {
        // Touching the lazy server starts it before the app makes any request.
        server
        // The app's DataStore lives as long as the JVM: each test starts from a new TV.
        kotlinx.coroutines.runBlocking { app.dataStore.edit { it.clear() } }
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED))
    }

    @After
    fun stopTv() {
        if (::controller.isInitialized && !activity.isDestroyed) controller.pause().stop().destroy()
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)
        // Pending Compose frames run now: Robolectric resets the main looper between tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    fun start(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return activity
    }

    /** Runs the app (its clock ahead of the real one) until [done] holds. */
    fun await(what: String, seconds: Int = 30, done: () -> Boolean) {
        // The deadline is in wall time. Each poll moves the looper 200 ms but sleeps only 10 ms,
        // so the app's clock runs well ahead of the real one.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            // check throws an IllegalStateException that names what was being awaited.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(10)
        }
    }

    /** The texts and content descriptions on the screen, from the Compose semantics of every window. */
    fun screenTexts(): List<String> {
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            // A Text property can hold several strings, and each one is added.
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.let { texts += it }
            node.children.forEach(::walk)
        }
        fun find(view: View) {
            // The unmerged tree keeps each text as its own entry in tree order, which lets a
            // label's value be read as the entry that follows it.
            if (view is ViewRootForTest) walk(view.semanticsOwner.unmergedRootSemanticsNode)
            else if (view is ViewGroup) (0 until view.childCount).forEach { find(view.getChildAt(it)) }
        }
        WindowManagerGlobal.getInstance().windowViews.forEach(::find)
        return texts
    }

    fun pairingCode(): String {
        // Fails after the default 30 s if the app never reaches NeedsActivation.
        await("the pairing code") { vm.uiState.value is PlayerUiState.NeedsActivation }
        return (vm.uiState.value as PlayerUiState.NeedsActivation).pairingCode
    }

    /** An operator command of the stand-in server (`activate`, `push`, `delete`; no body: the screen list). */
    fun operator(command: String, code: String = "", body: String? = null): String =
        http.newCall(Request.Builder().url("${base}operator/$command?code=$code")
            .apply { body?.let { post(it.toRequestBody("application/json".toMediaType())) } }.build()).execute().use { it.body!!.string() }

    /** What the server stored for a screen (screenshots, playback logs, audio status). */
    fun stored(code: String): File = File(data, "screen-$code")

    companion object {
        // Also gives the port the server binds to. Operator and media URLs are appended directly
        // to it, so the value must end with a slash.
        val base: String = System.getProperty("melmevio.server.url")
        // One temporary directory per JVM, where the server keeps a folder for each screen.
        val data: File = Files.createTempDirectory("stand-in-server").toFile()
        private val http = OkHttpClient()
        // Lazy, so the first access in clearTv starts it once; it is never shut down and serves
        // every test in the JVM.
        val server: MockWebServer by lazy {
            MockWebServer().apply {
                dispatcher = ContentServer(File("stubs/server/example/media"), data, File("stubs/server/example/web-cleanup.json"))
                start(InetAddress.getByName("127.0.0.1"), URI(base).port)
            }
        }

        // extra is spliced in raw before items, so callers pass whole JSON fields ending in a
        // comma. items is the inside of the array, so several items are joined with commas.
        fun playlist(items: String, extra: String = "") =
            """{"id": 7, "name": "Test playlist", "screen_name": "Hall", "playlist_version": "1", $extra "items": [$items]}"""
        // Tests look for media ids 101, 102 and 103 in currentItem. Durations are in seconds,
        // which gives the 10 s and 15 s gaps PlaybackJobTest measures.
        const val IMAGE = """{"id": 1, "media_id": 101, "url": "media/image.png", "type": "image/png", "duration": 10, "web_refresh_interval": null}"""
        const val VIDEO = """{"id": 2, "media_id": 102, "url": "media/clip.mp4", "type": "video/mp4", "duration": 5, "web_refresh_interval": null}"""
        const val WEB = """{"id": 3, "media_id": 103, "url": "media/page.html", "type": "web/html", "duration": 15, "web_refresh_interval": 60, "web_cleanup": true}"""
    }
}
