package app.playback

import N0.m_2
import android.os.Build
import java.util.Objects
import k.q_2
import kotlin.Unit
import kotlin.jvm.internal.Lambda
import ro.melmevio.display.MainActivity

/**
 * kind picks the callback, and every callback returns Unit.
 */
class MainActivityCallbacks(private val activity: MainActivity, private val kind: Int) : Lambda<Any?>(1), (Any?) -> Any? {

    override fun invoke(argument: Any?): Any {
        when (kind) {
            0 -> {
                // The update flow starts only when field a is 2 and b holds a pending intent.
                val appUpdateInfo = argument as N0.a_2
                val updateAvailable = appUpdateInfo.a == 2
                m_2.a().a()
                val pendingIntent = appUpdateInfo.b
                if (updateAvailable && pendingIntent != null) {
                    N0.e_2.b(appUpdateInfo, activity.appUpdateLauncher, m_2.a().a())
                }
                return Unit
            }

            1 -> {
                // Any Number is accepted and truncated to Int.
                val index = (argument as Number).toInt()
                activity.playerViewModel.onVideoSequenceEnded(index)
                return Unit
            }
            2 -> {
                val index = (argument as Number).toInt()
                activity.playerViewModel.onVideoItemStarted(index)
                return Unit
            }

            3 -> {
                val present = argument as Boolean
                activity.playerViewModel.onPrimaryAudioTrackPresence(present)
                return Unit
            }

            4 -> {
                val langCode = argument as String
                val locales = M.e_2.b(langCode)
                // Throws NullPointerException if no locale list was produced for langCode.
                Objects.requireNonNull(locales)
                // From API 33 the locales go through the platform call. Below that they are stored
                // under the lock on q_2.i, and only when they differ from the current value.
                if (Build.VERSION.SDK_INT >= 33) {
                    val localeManager = q_2.b()
                    if (localeManager != null) {
                        k.o_2.b(localeManager, k.n_2.a(locales.a.a()))
                    }
                } else if (locales != q_2.d) {
                    synchronized(q_2.i) {
                        q_2.d = locales
                        q_2.a()
                    }
                }
                // Recreates the activity even when the stored locales were unchanged.
                activity.recreate()
                return Unit
            }

            5 -> {
                val flag = argument as Boolean
                activity.statusFlag.value = flag
                return Unit
            }

            else -> {
                // The update flow resumes only when field a is 3.
                val appUpdateInfo = argument as N0.a_2
                if (appUpdateInfo.a == 3) {
                    N0.e_2.b(appUpdateInfo, activity.appUpdateLauncher, m_2.a().a())
                }
                return Unit
            }
        }
    }
}
