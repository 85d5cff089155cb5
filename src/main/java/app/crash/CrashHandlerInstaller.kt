/*
 * Switches the default uncaught exception handler between a GlobalCrashHandler wrapping the
 * captured handler and that captured handler itself.
 */
package app.crash

import android.content.Context

class CrashHandlerInstaller(val context: Context) {

    fun setCrashHandlerEnabled(enabled: Boolean) {
        if (enabled) {
            Thread.setDefaultUncaughtExceptionHandler(
                GlobalCrashHandler(context.applicationContext, defaultHandler)
            )
        } else {
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler)
        }
    }

    companion object {
        /**
         * Read once, when the companion first initializes, which happens before the first
         * replacement, so disabling restores the handler found then.
         */
        val defaultHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()
    }
}
