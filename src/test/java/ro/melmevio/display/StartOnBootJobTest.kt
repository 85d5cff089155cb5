/*
 * Stores the boot toggle, sends BOOT_COMPLETED and, after 1.5 s with the looper running so the
 * receiver can finish its asynchronous work, reads the next activity the app started. That is
 * MainActivity when the toggle is on and none when it is off.
 */
package ro.melmevio.display

import android.content.Intent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ro.melmevio.display.data.UserPreferencesRepository

class StartOnBootJobTest : TvTest() {
    /** The device boots: the host's broadcast, then the app's receiver works on. */
    private fun boot(autoStart: Boolean): Intent? {
        runBlocking { UserPreferencesRepository(app).saveAutoStartOnBoot(autoStart) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        val end = System.currentTimeMillis() + 1500
        await("the boot receiver") { System.currentTimeMillis() > end }
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun withTheToggleOnTheAppStartsAfterBoot() =
        assertEquals(MainActivity::class.java.name, boot(true)!!.component!!.className)

    @Test
    fun withTheToggleOffItDoesNot() = assertNull(boot(false))
}
