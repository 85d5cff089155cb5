/*
 * Handles an uncaught exception by logging it, scheduling MainActivity to launch again one second
 * later through AlarmManager, passing the exception to the previous handler if there is one, and
 * then ending the process with status 2.
 */
package app.crash

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import ro.melmevio.display.MainActivity
import kotlin.system.exitProcess

class GlobalCrashHandler(
    val context: Context,
    val defaultHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, e: Throwable) {
        Log.e("GlobalExceptionHandler", "Uncaught exception: ", e)

        val restartIntent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        val pendingIntent = PendingIntent.getActivity(
            context.applicationContext, 0, restartIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The alarm is set before delegating, so the restart stays scheduled even if the previous
        // handler ends the process itself.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pendingIntent)

        defaultHandler?.uncaughtException(thread, e)
        exitProcess(2)
    }
}
