/*
 * Supplies the activity's one-argument callbacks, chosen by kind. They start or resume an
 * immediate in-app update, pass video sequence and item indices and primary audio track presence
 * to the player view model, switch the app locale, and set the language dialog flag. Each branch
 * casts the argument to the type its kind expects and returns Unit.
 */
package app.playback

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import java.util.Objects
import kotlin.Unit
import kotlin.jvm.internal.Lambda
import ro.melmevio.display.MainActivity

class MainActivityCallbacks(private val activity: MainActivity, private val kind: Int) : Lambda<Any?>(1), (Any?) -> Any? {

    override fun invoke(argument: Any?): Any {
        when (kind) {
            0 -> {
                // The update flow starts only when an update is available and the immediate type is
                // allowed.
                val appUpdateInfo = argument as AppUpdateInfo
                val updateAvailable = appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                val options = AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
                val updateAllowed = appUpdateInfo.isUpdateTypeAllowed(options)
                if (updateAvailable && updateAllowed) {
                    // appUpdateLauncher receives the result of the update flow.
                    activity.appUpdateManager.startUpdateFlowForResult(appUpdateInfo, activity.appUpdateLauncher, options)
                }
                return Unit
            }

            1 -> {
                // Any Number is accepted and truncated to Int, e.g. 2.7 becomes 2.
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
                // Takes a comma-separated language tag list such as "ro" or "en,ro"; an empty
                // string gives an empty list, which resets the app to the system locales.
                val locales = LocaleListCompat.forLanguageTags(langCode)
                Objects.requireNonNull(locales)
                AppCompatDelegate.setApplicationLocales(locales)
                // Recreating the activity makes it reload its resources under the new locale.
                activity.recreate()
                return Unit
            }

            5 -> {
                val flag = argument as Boolean
                activity.languageDialogShown.value = flag
                return Unit
            }

            else -> {
                // The update flow resumes only when an immediate update is already in progress.
                val appUpdateInfo = argument as AppUpdateInfo
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    activity.appUpdateManager.startUpdateFlowForResult(appUpdateInfo, activity.appUpdateLauncher, AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build())
                }
                return Unit
            }
        }
    }
}
