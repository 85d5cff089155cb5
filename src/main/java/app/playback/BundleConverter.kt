/*
 * Uses a fixed integer kind to act as one of several small callbacks. It can be a Guava function
 * that converts media3 types to and from Bundles or checks list contents, a snap position, or an
 * extended sRGB transfer function. It can also be a pass-through visual transformation, a debug
 * view provider, a listener event, or an activity result sink that does nothing. Each method reads
 * only kind, so the kind chosen at construction decides how an instance behaves. The casts in
 * apply assume the input matches the kind, and a mismatched input throws ClassCastException.
 */
package app.playback

import android.os.Bundle
import android.view.SurfaceView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.ui.graphics.colorspace.ColorSpaces
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.media3.common.DebugViewProvider
import androidx.media3.common.Format
import androidx.media3.common.Label
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.StreamKey
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.text.Cue
import androidx.media3.common.util.ListenerSet
import java.lang.reflect.Constructor

class BundleConverter(private val kind: Int) : ActivityResultCallback<ActivityResult>, com.google.common.base.Function<Any?, Any>, SnapPosition, androidx.compose.ui.text.input.VisualTransformation,
    androidx.media3.common.DebugViewProvider, androidx.media3.common.util.ListenerSet.Event<Any> {

    override fun onActivityResult(result: ActivityResult) {
        // The activity result is not used.
    }

    /**
     * Kinds 1 and 2 return a Boolean telling whether the list holds the String or Throwable class
     * object. Kind 3 returns a constructor's parameter types as a list. Any kind without its own
     * branch, such as 0 or 20, falls to else and must receive a Cue.
     */
    override fun apply(o: Any?): Any {
        return when (kind) {
            1 -> (o as List<*>).contains(String::class.java)

            2 -> (o as List<*>).contains(Throwable::class.java)

            3 -> (o as Constructor<*>).parameterTypes.asList()

            13 -> Label.fromBundle(o as Bundle)

            14 -> (o as Label).toBundle()

            // Joins a label's language and value with a colon, e.g. "en: English"; a null language
            // or value prints as "null".
            15 -> "${(o as Label).language}: ${o.value}"

            16 -> (o as StreamKey).toBundle()

            17 -> (o as MediaItem.SubtitleConfiguration).toBundle()

            18 -> StreamKey.fromBundle(o as Bundle)

            19 -> MediaItem.SubtitleConfiguration.fromBundle(o as Bundle)

            21 -> Timeline.Window.fromBundle(o as Bundle)

            22 -> Timeline.Period.fromBundle(o as Bundle)

            23 -> Format.fromBundle(o as Bundle)

            24 -> (o as TrackSelectionOverride).toBundle()

            25 -> TrackSelectionOverride.fromBundle(o as Bundle)

            26 -> (o as Tracks.Group).toBundle()

            27 -> Tracks.Group.fromBundle(o as Bundle)

            28 -> Cue.fromBundle(o as Bundle)

            else -> (o as Cue).toBinderBasedBundle()
        }
    }

    override fun filter(text: AnnotatedString): TransformedText {
        // Returns the text unchanged, with an identity offset mapping.
        return VisualTransformation.None.filter(text)
    }

    override fun getDebugPreviewSurfaceView(width: Int, height: Int): SurfaceView? {
        // Delegates to DebugViewProvider.NONE, so no preview surface is supplied.
        return DebugViewProvider.NONE.getDebugPreviewSurfaceView(width, height)
    }

    /**
     * Kinds 6 and 7 pick an extended sRGB transfer function; every other kind returns d unchanged.
     */
    fun invoke(d: Double): Double {
        return when (kind) {
            // oetf encodes linear values and eotf decodes them; the extended space also accepts
            // values outside 0 to 1.
            6 -> ColorSpaces.ExtendedSrgb.oetf(d)

            7 -> ColorSpaces.ExtendedSrgb.eotf(d)

            else -> d
        }
    }

    /**
     * Only kind 4 snaps to the center; all other kinds snap to the start.
     */
    override fun position(layoutSize: Int, itemSize: Int, beforeContentPadding: Int, afterContentPadding: Int, itemIndex: Int, itemCount: Int): Int {
        return when (kind) {
            4 -> SnapPosition.Center.position(layoutSize, itemSize, beforeContentPadding, afterContentPadding, itemIndex, itemCount)

            else -> SnapPosition.Start.position(layoutSize, itemSize, beforeContentPadding, afterContentPadding, itemIndex, itemCount)
        }
    }

    /**
     * As a ListenerSet event, this tells each listener it is invoked with that the first frame was
     * rendered.
     */
    override fun invoke(o: Any) {
        (o as Player.Listener).onRenderedFirstFrame()
    }
}
