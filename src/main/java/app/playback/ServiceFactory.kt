/*
 * Supplies the activity's zero-argument factories and actions, chosen by kind. Factory kinds build
 * its helper services, repositories, view model factory and update manager, and each call creates
 * a new instance. Other kinds return the view model store or creation extras, toggle dialog and
 * exit prompt state, finish the task, or name the current audio output. Kind 9 reads several
 * activity properties at the moment it runs.
 */
package app.playback

import android.media.AudioManager
import android.util.Log
import app.alert.EmergencyAlertHandler
import app.sound.AudioPlayer
import app.crash.CrashHandlerInstaller
import com.google.gson.Gson
import kotlin.Unit
import kotlin.jvm.internal.Lambda
import ro.melmevio.display.MainActivity
import ro.melmevio.display.data.PlaylistRepository
import ro.melmevio.display.data.UserPreferencesRepository
import ro.melmevio.display.network.NetworkConnectivityMonitor
import ro.melmevio.display.network.RetrofitClient
import ro.melmevio.display.viewmodels.PlayerViewModelFactory
import com.google.android.play.core.appupdate.AppUpdateManagerFactory

class ServiceFactory(private val activity: MainActivity, private val kind: Int) : Lambda<Any?>(0), () -> Any? {

    override fun invoke(): Any {
        // Loop index used only by kind 4.
        var i = 0
        when (kind) {
            0 -> {
                val applicationContext = activity.applicationContext
                return EmergencyAlertHandler(applicationContext)
            }

            1 -> {
                val applicationContext = activity.applicationContext
                return AudioPlayer(applicationContext)
            }

            2 -> return CrashHandlerInstaller(activity)

            3 -> return NetworkConnectivityMonitor(activity)

            4 -> {
                // Classifies the current audio output by AudioDeviceInfo type codes.
                val applicationContext = activity.applicationContext
                try {
                    // "audio" is the audio service name; a missing or non-AudioManager result
                    // falls through to "UNKNOWN".
                    val systemService = applicationContext.getSystemService("audio") as? AudioManager
                    if (systemService != null) {
                        val audioDevices = systemService.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                        if (audioDevices.isEmpty()) {
                            return "NONE"
                        }
                        val deviceTypes = ArrayList<Int>(audioDevices.size)
                        val length = audioDevices.size
                        while (i < length) {
                            deviceTypes.add(audioDevices[i].type)
                            i++
                        }
                        // Duplicate types collapse here. The checks below run in a fixed priority
                        // order, so a device that lists types 2 and 8 reports "BLUETOOTH", because
                        // the built-in check comes last.
                        val activeAudioDeviceTypes = deviceTypes.toSet()
                        if (activeAudioDeviceTypes.any { it == 9 || it == 10 || it == 29 }) {
                            return "HDMI"
                        }
                        if (activeAudioDeviceTypes.any { it == 8 || it == 7 }) {
                            return "BLUETOOTH"
                        }
                        if (activeAudioDeviceTypes.any { it == 11 || it == 22 || it == 12 }) {
                            return "USB"
                        }
                        if (activeAudioDeviceTypes.any { it == 4 || it == 3 || it == 19 }) {
                            return "ANALOG"
                        }
                        if (activeAudioDeviceTypes.isNotEmpty()) {
                            // Type 2 is reported as "BUILTIN" only when none of the earlier groups
                            // matched.
                            if (activeAudioDeviceTypes.any { it == 2 }) {
                                return "BUILTIN"
                            }
                            return "UNKNOWN"
                        }
                    }
                } catch (e: Exception) {
                    // Any failure is logged and ends in "UNKNOWN" rather than propagating.
                    Log.w("AudioSink", "Nu pot determina ieșirea audio: ${e.message}")
                }
                return "UNKNOWN"
            }

            5 -> {
                activity.dialogVisible.value = false
                return Unit
            }

            6 -> {
                activity.dialogVisible.value = false
                activity.setExitPromptVisible(true)
                return Unit
            }

            7 -> {
                // Finishes the activity and also removes its task from the recent tasks list.
                activity.finishAndRemoveTask()
                return Unit
            }

            8 -> {
                activity.setExitPromptVisible(false)
                return Unit
            }

            9 -> {
                // Creates a new PlaylistRepository with a fresh Gson and the app's files
                // directory, and pairs it with the activity's existing shared services.
                return PlayerViewModelFactory(
                    PlaylistRepository(
                        activity.userPreferencesRepository,
                        RetrofitClient.apiService,
                        activity.filesDir,
                        Gson()
                    ), activity.crashHandlerInstaller, activity.networkConnectivityMonitor, activity.emergencyAlertHandler, activity.audioPlayer
                )
            }

            10 -> {
                // Kinds 10 and 11 give a view model provider the activity's store and default
                // creation extras.
                return activity.viewModelStore
            }

            11 -> {
                return activity.defaultViewModelCreationExtras
            }

            12 -> {
                return UserPreferencesRepository(activity)
            }

            else -> {
                // Any kind not listed above, e.g. 13, creates an AppUpdateManager for the
                // activity.
                return AppUpdateManagerFactory.create(activity)
            }
        }
    }
}
