/*
 * Turns on auto-relaunch in preferences before start, waits for the app to install its
 * GlobalCrashHandler, then hands it an uncaught exception. It checks that an alarm was scheduled
 * whose PendingIntent starts MainActivity. A security manager refuses the process exit the handler
 * ends with, so the assertion can run afterwards.
 */
package ro.melmevio.display

import android.app.AlarmManager
import app.crash.GlobalCrashHandler
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ro.melmevio.display.data.UserPreferencesRepository
import java.security.Permission

class CrashRelaunchJobTest : TvTest() {
    /** The app's process ends with exitProcess; here the JVM refuses, so the test goes on. */
    private object NoExit : SecurityManager() {
        /**
         * Allows every other permission, so that installing this manager and removing it again
         * with setSecurityManager(null) are not refused.
         */
        override fun checkPermission(perm: Permission) {}
        override fun checkExit(status: Int) = throw SecurityException("exit $status")
    }

    @Test
    @Suppress("DEPRECATION")
    fun anUncaughtCrashSchedulesMainActivityToStartAgain() {
        runBlocking { UserPreferencesRepository(app).saveAutoRelaunchOnCrash(true) }
        start()
        await("the crash handler") { Thread.getDefaultUncaughtExceptionHandler() is GlobalCrashHandler }

        System.setSecurityManager(NoExit)
        try {
            assertThrows(SecurityException::class.java) {
                Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("crash"))
            }
        } finally {
            System.setSecurityManager(null)
        }
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm
        assertEquals(MainActivity::class.java.name, shadowOf(alarm!!.operation).savedIntent.component!!.className)
    }
}
