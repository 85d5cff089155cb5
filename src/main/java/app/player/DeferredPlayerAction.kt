package app.player

import android.app.Activity
import android.os.Build
import android.os.Trace
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import androidx.compose.material.ripple.RippleHostView
import androidx.compose.ui.text.input.TextInputServiceAndroid
import androidx.core.app.ActivityRecreator
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager
import androidx.media3.exoplayer.video.PlaybackVideoGraphWrapper
import app.callbacks.RegistryOwner
import app.callbacks.SelectProviderCommand
import app.emoji.EmojiInitializer
import app.graphics.TypefaceFactory
import app.jobs.CancellableTask
import app.metadata.FontFileUtils
import app.metadata.MetadataRepo
import app.tasks.ActivityRecreatorStep
import app.typeface.TypefaceFactoryImpl

/**
 * One Runnable serves several deferred jobs. kind picks the branch, and target is cast to the type
 * that branch expects. A mismatched target throws when run. A null target also throws, except for
 * kind 1 and the final default branch: their nullable casts let null through, and then they do
 * nothing.
 */
class DeferredPlayerAction(
        private val target: Any?,
        private val kind: Int
) : Runnable {

    /**
     * This is the same tag PlayerEventListener writes its own messages under, so retry failures
     * logged here appear alongside them.
     */
    private companion object {

        // static log tag
        const val TAG: String = "PlayerScreen"
    }

    /**
     * Runs on the thread of whoever schedules it. PlayerEventListener posts kind 0 to the main
     * looper one second after a retryable playback error. In kind 0 the seek comes before
     * prepare() so the retried item restarts from its default position rather than where it
     * failed. Any Exception from those two calls is logged and swallowed, so a failed retry never
     * propagates to the handler.
     */
    override fun run() {

        // Kinds 0 to 7 are handled directly. Kinds 8 to 12 are in the nested when. Any other
        // value, including negatives, is treated as a CancellableTask and cancelled with a null
        // argument. In kind 11 the pending command is cleared only after run() returns normally,
        // so a command that throws stays set on the target.
        when (kind) {

            // retry playback - exoplayer target
            0 -> {

                // cast target object to exoplayer instance
                val newPlayer = target as ExoPlayer

                // try-catch around retry logic
                try {

                    // seek to the default position
                    newPlayer.seekToDefaultPosition()

                    // prepare playback again
                    newPlayer.prepare()

                } catch (e: Exception) {

                    // log caught exception
                    Log.e(
                        TAG,
                        "❌ Retry e\u0219uat: ${e.message}"
                    )
                }
            }

            // reload web view - web view target
            1 -> {

                // cast target object to web view instance
                val webView = target as WebView?

                // reload web view
                webView?.reload()
            }

            // font initialization & meta data loading - emoji initializer target
            2 -> {

                // cast target object to emoji initializer instance
                val initializer = target as EmojiInitializer

                // synchronize on initializers lock
                synchronized (
                    lock = initializer.lock
                ) {

                    // check if callback is not set, else return
                    if (initializer.callback == null) return
                }

                // result initialized to null
                var result: Throwable? = null

                // try-catch around font loading & meta data operations
                try {

                    // fetch fonts
                    val fontsResult = initializer.fetchFonts()

                    // synchronize on initializers lock when the status is 2
                    if (fontsResult.status == 2) {

                        // synchronize on initializers lock
                        synchronized(
                            lock = initializer.lock,
                        ) {}
                    }

                    // check if fetched fonts result is not ok and throw appropriate exception
                    if (fontsResult.status != 0) {

                        // throw runtime exception
                        throw RuntimeException (
                            "fetchFonts result is not OK. ("
                                    + fontsResult.status + ")"
                        )
                    }

                    // build typeface and meta data repository within one trace section
                    val metadataRepo = try {

                        // start trace
                        Trace.beginSection (
                            "EmojiCompat.FontRequestEmojiCompatConfig" +
                                    ".buildTypeface"
                        )

                        // fonts to create the typeface from
                        val fonts = arrayOf (fontsResult)

                        // start trace
                        Trace.beginSection(
                            TypefaceFactoryImpl.traceSectionName(
                                "TypefaceCompat.createFromFontInfo"
                            )
                        )

                        // create new typeface object with initialized context and fetched fonts
                        val typeface = try {

                            // create & return typeface
                            TypefaceFactory.impl.createFromFontInfo(
                                initializer.context,
                                fonts,
                                0
                            )

                        } finally {

                            // end trace
                            Trace.endSection()
                        }

                        // memory-map the font file
                        val fileInputStream = FontFileUtils.mmap(
                            initializer.context,
                            fontsResult.uri
                        )

                        // check if the font file could be memory-mapped and if a
                        // typeface object has been created, and if not, throw
                        // appropriate exception
                        if (
                            fileInputStream == null
                            || typeface == null
                        ) {

                            // throw runtime exception
                            throw  RuntimeException(
                                "Unable to open file."
                            )
                        }

                        // create new meta data repository initialized with a typeface
                        // object and fonts
                        try {

                            // start trace
                            Trace.beginSection(
                                "EmojiCompat.MetadataRepo.create"
                            )

                            // create & return meta data repository initialized with a
                            // typeface object and fonts
                            MetadataRepo(
                                typeface, FontFileUtils
                                    .readMetadata(fileInputStream)
                            )

                        } finally {

                            // end trace
                            Trace.endSection()
                        }

                    } finally {

                        // end trace
                        Trace.endSection()
                    }

                    // synchronized lock on initializer's lock
                    synchronized (
                        lock = initializer.lock
                    ) {

                        // set meta data repository on callback
                        initializer.callback?.onLoaded(metadataRepo)
                    }

                    // clean-up initializer and return
                    initializer.cleanUp()
                    // Only a fetchFonts status of 0 reaches this point. Status 2 briefly takes the
                    // lock and then still throws with the other non-zero statuses. Every
                    // Trace.beginSection above is closed in a finally, so the sections stay
                    // balanced when font creation, mmap or metadata reading throws. Returning here
                    // keeps the onFailed block below from running. A Throwable raised before this
                    // return, including one from onLoaded or cleanUp, reaches the catch and is
                    // reported through onFailed, after which cleanUp is called again.
                    return

                } catch (t: Throwable) {

                    // set result as exception
                    result = t
                }

                // synchronized lock on initializer's lock and set result on
                // callback
                synchronized(
                    lock = initializer.lock
                ) {

                    // set result on callback
                    initializer.callback?.onFailed(result)
                }

                // clean-up initializer
                initializer.cleanUp()
            }

            // ripple host view
            3 -> {

                // cast target as ripple host view instance
                val rippleHostView = target as RippleHostView

                // pass it to the static helper
                RippleHostView.a(rippleHostView)
            }

            // text input service android - text input service android target
            4 -> {

                // cast target as text input service android instance
                val textInputService = target as TextInputServiceAndroid

                // pass it to the static helper
                TextInputServiceAndroid.a(textInputService)
            }

            // activity recreator - activity target
            5 -> {

                // cast target as activity instance
                val activity = target as Activity

                // check if activity is not finishing
                if (
                    !activity.isFinishing
                ) {

                    // use recreate method if sdk is 28 or above
                    if (Build.VERSION.SDK_INT >= 28) {

                        // activity recreate function
                        activity.recreate()

                    } else {

                        // check if build sdk is an oreo version
                        val isOreoFamily = Build.VERSION.SDK_INT == 26
                                || Build.VERSION.SDK_INT == 27

                        // check and use oreo-specified method if applicable
                        if (isOreoFamily
                            && (ActivityRecreator.f == null)
                        ) {

                            // activity recreate function
                            activity.recreate()

                        } else if (
                            ActivityRecreator.e == null
                            && ActivityRecreator.d == null
                        ) {

                            // activity recreate function
                            activity.recreate()

                        } else {

                            // Reached only below API 28, when e or d is set. On API 26 or 27, f
                            // must also be set. Any Throwable from the reflective steps below
                            // falls back to the public recreate(), so a failed field read or
                            // relaunch still ends with the activity being recreated.
                            try {

                                // attempt reflection for activity token extraction
                                // at desired field
                                val activityToken = ActivityRecreator.c
                                    .get(activity)

                                // attempt extraction of the object the relaunch method
                                // is invoked on
                                val activityInstrumentation =
                                    ActivityRecreator.b.get(activity)

                                // check if either value could not be extracted, hence
                                // the rest of the activity recreating process cannot
                                // be performed
                                if (
                                    activityToken == null
                                    || activityInstrumentation == null
                                ) {

                                    // activity recreate function
                                    activity.recreate()
                                    // Returning before the callbacks are registered means nothing
                                    // has been registered with the application and neither step
                                    // has been posted.
                                    return
                                }

                                // application instance extracted from holding activity
                                val activityApplication = activity.application

                                // new lifecycle-check callbacks instance initialized
                                // with holding activity
                                val lifecycleCallbacks = ActivityRecreator
                                    .LifecycleCheckCallbacks(activity)

                                // register new lifecycle-check callbacks instance on
                                // extracted application instance from holding activity
                                activityApplication.registerActivityLifecycleCallbacks(
                                    lifecycleCallbacks
                                )

                                // post the first step with callbacks and token
                                ActivityRecreator.g.post(
                                    ActivityRecreatorStep(
                                        9, lifecycleCallbacks, activityToken
                                    )
                                )

                                // The finally posts step 10 on every exit from this try: the Oreo
                                // return, the plain recreate() and a throwing invoke. The
                                // application and the callbacks registered above are always handed
                                // to step 10. Step 9 is posted before the relaunch and step 10
                                // after it.
                                try {

                                    // on oreo versions use the reflected relaunch method
                                    if (isOreoFamily) {

                                        // oreo version-specified activity relaunch
                                        // method invocation
                                        ActivityRecreator.f
                                            ?.invoke(
                                                activityInstrumentation,
                                                activityToken,
                                                null,
                                                null,
                                                0,
                                                false,
                                                null,
                                                false,
                                                false
                                            )

                                        // f is non-null here, because the earlier Oreo check
                                        // already recreated when it was null. The reflected call
                                        // replaces recreate() on these versions. Returning still
                                        // runs the finally, so step 10 is posted.
                                        return
                                    }

                                    // activity recreate function
                                    activity.recreate()

                                } finally {

                                    // post the second step with application and callbacks
                                    ActivityRecreator.g.post(
                                        ActivityRecreatorStep(
                                            10,
                                            activityApplication, lifecycleCallbacks
                                        )
                                    )
                                }

                            } catch (t: Throwable) {

                                // activity recreate function
                                activity.recreate()
                            }
                        }
                    }
                }
            }

            // input method manager
            6 -> {

                // cast target as view instance
                val view = target as View

                // get input method manager
                val inputMethodManager = view.context
                    .getSystemService("input_method") as InputMethodManager

                // show keyboard
                inputMethodManager.showSoftInput(view, 0)
            }

            // process lifecycle owner - dispatch pause runnable
            7 -> {

                // cast target object to process lifecycle owner instance
                val javaProcessLifecycleOwner = target
                        as ProcessLifecycleOwner

                // check if counter c is 0 and set flagged-pause
                if (
                    javaProcessLifecycleOwner.c == 0
                ) {

                    // set flagged-pause to true
                    javaProcessLifecycleOwner.d = true

                    // lifecycle registry dispatch on event function
                    javaProcessLifecycleOwner.g.c(Lifecycle.Event.ON_PAUSE)
                }

                // check if counter b is 0 and flagged-pause is true and
                // stop lifecycle registry
                if (
                    javaProcessLifecycleOwner.b == 0
                    && javaProcessLifecycleOwner.d
                ) {

                    // lifecycle registry dispatch on event function
                    javaProcessLifecycleOwner.g.c(Lifecycle.Event.ON_STOP)

                    // set flagged-stop to true
                    javaProcessLifecycleOwner.e = true
                }
            }

            else -> {

                // switch structure target retrieval, with cast
                when (kind) {

                    // analytics collector
                    8 -> {

                        // cast object as default analytics collector instance
                        val analyticsCollector = target as DefaultAnalyticsCollector

                        // pass it to the static helper
                        DefaultAnalyticsCollector.Q(analyticsCollector)
                    }

                    // default preload manager
                    9 -> {

                        // cast object as default preload manager instance
                        val preloadManager = target as DefaultPreloadManager

                        // pass it to the static helper
                        DefaultPreloadManager.h(preloadManager)
                    }

                    // playback video graph wrapper
                    10 -> {

                        // cast object as playback video graph wrapper instance
                        val playbackVideoGraphWrapper = target
                                as PlaybackVideoGraphWrapper

                        // pass it to the static helper
                        PlaybackVideoGraphWrapper.b(
                            playbackVideoGraphWrapper
                        )
                    }

                    // select provider command
                    11 -> {

                        // cast object as select provider command instance
                        val selectProviderCommand = target as SelectProviderCommand

                        // pending command of the target
                        var selectionCommand = selectProviderCommand.c

                        // check if a selection command exists and execute it, removing it
                        // afterwards
                        if (selectionCommand != null) {

                            // selection command invocation (can fail)
                            selectionCommand.run()

                            // selection command cleanup
                            selectProviderCommand.c = null
                        }
                    }

                    // registry owner
                    12 -> {

                        // cast object as registry owner instance
                        val registryOwner = target as RegistryOwner

                        // pass it to the static helper
                        RegistryOwner.execute(registryOwner)
                    }

                    // cancellable task target, by default
                    else -> {

                        // cast target as cancellable task instance
                        val textAnnotation = target as CancellableTask?

                        // cancel the task
                        textAnnotation?.cancel(null)
                    }
                }
            }
        }
    }
}
