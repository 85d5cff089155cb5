/*
 * Stand-in for the TV (the Android host): runs the real MainActivity under Robolectric the way a
 * TV would, in real time, until standard input closes. It prints the app's log and reads lines
 * from standard input:
 *   MENU, BACK, DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT, DPAD_CENTER   a remote-control key
 *   shot NAME      a PNG of the screen into the folder of -Dtv.shots (default target/tv-shots)
 *   net off | net on   the device's network goes away / comes back
 *   boot           the boot-completed broadcast
 * Run by stubs/start.sh (JUnitCore, outside surefire, so standard input reaches it).
 */
package stubs.host

import android.app.LocaleManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.PixelCopy
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowUiAutomation
import org.robolectric.shadows.ShadowView
import ro.melmevio.display.MainActivity
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import javax.imageio.ImageIO
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-land-television-xhdpi")
class TvHost {

    private val app = RuntimeEnvironment.getApplication()
    private val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
    private val capabilities: NetworkCapabilities = ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }
    private val ethernet: NetworkInfo = ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED,
    )
    private var online = true
    private val toldCallbacks = mutableSetOf<ConnectivityManager.NetworkCallback>()
    private val shots = File(System.getProperty("tv.shots") ?: "target/tv-shots")
    private lateinit var controller: ActivityController<MainActivity>
    private var destroyed = false
    private var appliedLocales = ""

    @Test
    fun run() {
        ShadowLog.stream = System.out
        // A TV has no touch screen and is cabled to the network.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        connectivity.setNetworkCallbacksEnabled(false)
        connectivity.setActiveNetworkInfo(ethernet)
        connectivity.setNetworkCapabilities(network(), capabilities)
        // The TV's media player takes any source (Robolectric's wants each one declared first).
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }

        println()
        host("starting MainActivity (server ${System.getProperty("melmevio.server.url")})")
        launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))

        val lines = LinkedBlockingQueue<String>()
        val input = thread(isDaemon = true, name = "stdin") { System.`in`.bufferedReader().forEachLine { lines.put(it) } }
        var last = System.nanoTime()
        while (input.isAlive || lines.isNotEmpty()) {
            lines.poll()?.trim()?.takeIf { it.isNotEmpty() }?.let { command(it) }
            val now = System.nanoTime()
            runApp(Duration.ofNanos(now - last))
            last = now
            Thread.sleep(20)
        }
        host("standard input closed: stopping")
        if (!destroyed) controller.pause().stop().destroy()
    }

    /** The main looper follows the real clock; what Android does between frames happens here. */
    private fun runApp(elapsed: Duration) {
        try {
            shadowOf(Looper.getMainLooper()).idleFor(elapsed)
        } catch (t: Throwable) {
            // An uncaught exception on the main thread ends the app's process, after its handler.
            Thread.getDefaultUncaughtExceptionHandler()?.uncaughtException(Thread.currentThread(), t)
            throw t
        }
        // The display draws each frame (with legacy graphics nothing else lays out new Compose content).
        if (!ShadowView.useRealGraphics()) WindowManagerGlobal.getInstance().windowViews.forEach { it.draw(Canvas()) }
        tellNewNetworkCallbacks()
        applyAppLocales()
        if (!destroyed && controller.get().isFinishing) {
            controller.pause().stop().destroy()
            destroyed = true
            host("MainActivity finished")
        }
        val started = shadowOf(app).nextStartedActivity ?: return
        when {
            started.component?.className != MainActivity::class.java.name -> host("no such activity on this TV: $started")
            destroyed -> launch(started)
            else -> host("MainActivity is already running: brought to front")
        }
    }

    /** Android applies the app's chosen language (per-app locales) to its resources and recreates it. */
    private fun applyAppLocales() {
        val locales = app.getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags()
        if (locales == appliedLocales) return
        appliedLocales = locales
        // Only the first tag of the app's locale list is applied, and an empty list means en;
        // Android instead resolves resources across the whole list and, with no app locales,
        // follows the system locales.
        RuntimeEnvironment.setQualifiers(if (locales.isEmpty()) "+en" else "+" + locales.substringBefore(','))
        if (!destroyed) controller.recreate()
        host("app language: ${locales.ifEmpty { "default" }}")
    }

    private fun launch(intent: Intent) {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        destroyed = false
    }

    private fun command(line: String) {
        host("> $line")
        val words = line.split(Regex("\\s+"))
        when {
            words[0] in KEYS -> key(KEYS.getValue(words[0]))
            words[0] == "shot" && words.size == 2 -> shot(words[1])
            line == "net off" -> network(false)
            line == "net on" -> network(true)
            line == "boot" -> app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            else -> host("unknown command; use ${KEYS.keys.joinToString(", ")}, shot NAME, net off, net on, boot")
        }
    }

    /** A remote-control key: down and up, to the window that has the focus. */
    private fun key(code: Int) {
        val down = SystemClock.uptimeMillis()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            ShadowUiAutomation.injectInputEvent(KeyEvent(
                down, SystemClock.uptimeMillis(), action, code, 0, 0, 0, 0, 0, InputDevice.SOURCE_DPAD or InputDevice.SOURCE_KEYBOARD,
            ))
        }
    }

    /** Every window of the screen, bottom to top, drawn into one PNG. */
    private fun shot(name: String) {
        val size = Point().also { app.getSystemService(WindowManager::class.java)!!.defaultDisplay.getRealSize(it) }
        val bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.BLACK)
        for (root in WindowManagerGlobal.getInstance().windowViews.filter { it.visibility == View.VISIBLE }) {
            val at = IntArray(2).also { root.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            if (ShadowView.useRealGraphics()) {
                // PixelCopy renders the window as the display would (hardware bitmaps included)
                val window = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                PixelCopy.request(root.viewRootImpl.mSurface, window, {}, Handler(Looper.getMainLooper()))
                canvas.drawBitmap(window, 0f, 0f, null)
            } else {
                root.draw(canvas)
            }
            canvas.restore()
        }
        val pixels = IntArray(size.x * size.y)
        bitmap.getPixels(pixels, 0, size.x, 0, 0, size.x, size.y)
        val image = BufferedImage(size.x, size.y, BufferedImage.TYPE_INT_ARGB)
        image.setRGB(0, 0, size.x, size.y, pixels, 0, size.x)
        shots.mkdirs()
        val file = File(shots, "$name.png")
        ImageIO.write(image, "png", file)
        host("screen written to ${file.absolutePath}")
    }

    private fun network(): Network? = app.getSystemService(ConnectivityManager::class.java)!!.activeNetwork

    /** The network goes away or comes back; the app's network callbacks are told, as Android tells them. */
    private fun network(up: Boolean) {
        if (up == online) return
        if (up) {
            connectivity.setActiveNetworkInfo(ethernet)
            online = true
            toldCallbacks.clear()
            tellNewNetworkCallbacks()
        } else {
            val network = network()!!
            connectivity.setActiveNetworkInfo(null)
            online = false
            connectivity.networkCallbacks.forEach { it.onLost(network) }
        }
        host("network ${if (up) "on" else "off"}")
    }

    /** Android tells a callback of the network at hand as soon as it is registered. */
    private fun tellNewNetworkCallbacks() {
        val registered = connectivity.networkCallbacks
        toldCallbacks.retainAll(registered)
        // Every registered callback is told of the ethernet network whatever its NetworkRequest
        // asks for, whereas Android only calls back requests that the network satisfies.
        for (callback in registered - toldCallbacks) {
            toldCallbacks += callback
            if (online) available(callback, network()!!)
        }
    }

    private fun available(callback: ConnectivityManager.NetworkCallback, network: Network) {
        callback.onAvailable(network)
        // Android follows onAvailable with onLinkPropertiesChanged and onBlockedStatusChanged as
        // well; here the calls stop at onCapabilitiesChanged.
        callback.onCapabilitiesChanged(network, capabilities)
    }

    private fun host(message: String) = println("[tv] $message")

    private companion object {
        val KEYS = mapOf(
            "MENU" to KeyEvent.KEYCODE_MENU,
            "BACK" to KeyEvent.KEYCODE_BACK,
            "DPAD_UP" to KeyEvent.KEYCODE_DPAD_UP,
            "DPAD_DOWN" to KeyEvent.KEYCODE_DPAD_DOWN,
            "DPAD_LEFT" to KeyEvent.KEYCODE_DPAD_LEFT,
            "DPAD_RIGHT" to KeyEvent.KEYCODE_DPAD_RIGHT,
            "DPAD_CENTER" to KeyEvent.KEYCODE_DPAD_CENTER,
        )
    }
}
