/*
 * Walks the TV menu with D-pad keys. Opening the menu shows the pairing code, screen and playlist
 * names and the Internet status. The language list switches the app to Hungarian, two toggles are
 * flipped and stored, and the exit dialog finishes the activity. Each key is injected through
 * ShadowUiAutomation as a DPAD-sourced down and up pair, after a settle and a draw. The locale
 * change is completed by hand, by setting Robolectric qualifiers and recreating the activity.
 */
package ro.melmevio.display

import android.app.LocaleManager
import android.graphics.Canvas
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.KeyEvent.KEYCODE_DPAD_CENTER as CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN as DOWN
import android.view.KeyEvent.KEYCODE_MENU as MENU
import android.view.WindowManagerGlobal
import androidx.test.platform.app.InstrumentationRegistry
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowUiAutomation
import ro.melmevio.display.viewmodels.PlayerUiState

class MenuJobTest : TvTest() {
    @Before
    fun wakeCompose() = restartComposeDispatcher()

    /** Remote-control keys as the TV host sends them, each to a drawn frame with the focus in place. */
    private fun keys(vararg codes: Int) = codes.forEach { code ->
        settle() // the app gives the focus 200 ms after a screen opens
        WindowManagerGlobal.getInstance().windowViews.forEach { it.draw(Canvas()) } // the display draws the frame
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            // Both events carry the current uptime as their down and event time, so each pair
            // reads as a fresh key press.
            val now = SystemClock.uptimeMillis()
            ShadowUiAutomation.injectInputEvent(KeyEvent(now, now, action, code, 0, 0, 0, 0, 0, InputDevice.SOURCE_DPAD))
        }
    }

    /**
     * Waits 400 ms of wall time while await keeps the looper advancing, which is longer than the
     * app's 200 ms focus delay.
     */
    private fun settle() = (System.currentTimeMillis() + 400).let { end -> await("a moment") { System.currentTimeMillis() > end } }

    private fun shown(vararg texts: String) = await(texts.joinToString()) { screenTexts().containsAll(texts.toList()) }

    @Test
    fun menuShowsTheScreenSwitchesLanguageStoresTogglesAndExits() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false) // a TV has no touch screen
        start()
        val code = pairingCode()
        operator("activate", code, playlist(IMAGE))
        await("playing") { vm.uiState.value is PlayerUiState.Success }

        keys(MENU)
        shown("Pairing code: $code", "Screen name: Hall", "Playlist: Test playlist", "Internet: Connected")
        keys(CENTER) // Language
        shown("Română", "Magyar", "English")
        keys(DOWN, CENTER)
        val locales = app.getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags()
        assertEquals("hu", locales)
        // The host's part: Android applies the app's language to its resources and recreates the activity.
        RuntimeEnvironment.setQualifiers("+$locales")
        controller.recreate()

        keys(MENU)
        shown("Menü", "Internet: Csatlakozva")
        keys(DOWN, CENTER, DOWN, CENTER) // both toggles
        val prefs = activity.userPreferencesRepository
        // The preferences are written asynchronously, so the stored values are polled rather than
        // asserted once.
        await("toggles stored") { runBlocking { !prefs.autoRelaunchOnCrashFlow.first() && prefs.autoStartOnBootFlow.first() } }

        keys(DOWN, CENTER) // Exit
        shown("Kilép az alkalmazásból?", "Mégse", "Kilépés")
        keys(DOWN, CENTER)
        await("the app closed") { activity.isFinishing }
    }
}
