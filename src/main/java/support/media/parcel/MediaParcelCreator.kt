/*
 * Rebuilds objects from a Parcel, choosing the type by the integer code given at construction.
 * createFromParcel and newArray switch on the same codes, so one creator reads and allocates one
 * matching type. Any code not listed, 11 included, falls through to ParcelImpl. Codes 7, 14 and 15
 * are read field by field here rather than through a stock CREATOR.
 */
package support.media.parcel

import android.content.Intent
import android.content.IntentSender
import android.media.MediaDescription
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.os.ResultReceiver
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.versionedparcelable.ParcelImpl

/**
 * The same type code must drive both reading single objects and allocating arrays, since both
 * methods branch on it identically.
 */
class MediaParcelCreator(val type: Int) : Parcelable.Creator<Any?> {

    override fun createFromParcel(parcel: Parcel): Any? {
        return when (type) {
            6 -> MediaBrowserCompat.MediaItem.CREATOR.createFromParcel(parcel)
            7 -> {
                var value: Any? = null
                val sdk = Build.VERSION.SDK_INT
                // Code 7 reads a framework MediaDescription and converts it to
                // MediaDescriptionCompat; if the parcel yields null, the result is null.
                val mediaDescription: MediaDescription? = MediaDescription.CREATOR.createFromParcel(parcel)
                if (mediaDescription != null) {
                    val description = mediaDescription
                    var extras: Bundle? = description.extras
                    if (extras != null) {
                        // Extras pass through MediaSessionCompat.unparcelWithClassLoader before
                        // any key is read from them.
                        extras = MediaSessionCompat.unparcelWithClassLoader(extras)
                    }
                    // The media URI may travel inside the extras bundle
                    var mediaUri: Uri? = if (extras != null) {
                        extras.getParcelable<Uri>("android.support.v4.media.description.MEDIA_URI")
                    } else null
                    if (mediaUri != null) {
                        // A non-null URI implies extras exist, so the !! holds. If the bundle held
                        // only the URI and the null-bundle flag, it carried nothing else and
                        // extras become null; otherwise both marker keys are removed so only the
                        // sender's own extras remain.
                        if (extras!!.containsKey("android.support.v4.media.description.NULL_BUNDLE_FLAG") && extras.size() == 2) {
                            extras = null
                        } else {
                            extras.remove("android.support.v4.media.description.MEDIA_URI")
                            extras.remove("android.support.v4.media.description.NULL_BUNDLE_FLAG")
                        }
                    }
                    // With no URI in the extras, API 23 (M) and later fall back to the
                    // description's own mediaUri; below that it stays null.
                    if (mediaUri == null) {
                        if (sdk >= Build.VERSION_CODES.M) {
                            mediaUri = description.mediaUri
                        }
                    }
                    val compat = MediaDescriptionCompat.Builder()
                        .setMediaId(description.mediaId)
                        .setTitle(description.title)
                        .setSubtitle(description.subtitle)
                        .setDescription(description.description)
                        .setIconBitmap(description.iconBitmap)
                        .setIconUri(description.iconUri)
                        .setExtras(extras)
                        .setMediaUri(mediaUri)
                        .build()
                    value = compat
                }
                value
            }
            8 -> MediaMetadataCompat.CREATOR.createFromParcel(parcel)
            9 -> RatingCompat.CREATOR.createFromParcel(parcel)
            10 -> LinearLayoutManager.SavedState.CREATOR.createFromParcel(parcel)
            12 -> StaggeredGridLayoutManager.SavedState.CREATOR.createFromParcel(parcel)
            13 -> ResultReceiver.CREATOR.createFromParcel(parcel)
            14 -> {
                // Code 14 reads the result code, then an int marker: nonzero means an Intent
                // follows, zero leaves data null. Example: 5 then 0 yields ActivityResult(5,
                // null).
                val resultCode = parcel.readInt()
                var data: Intent? = null
                if (parcel.readInt() != 0) {
                    data = Intent.CREATOR.createFromParcel(parcel)
                }
                ActivityResult(resultCode, data)
            }
            15 -> {
                // Code 15 reads in fixed order: the sender (null throws), an optional fill-in
                // intent, the flags mask, then the flag values. setFlags takes values first and
                // mask second, the reverse of the read order.
                val sender = parcel.readParcelable<IntentSender>(IntentSender::class.java.classLoader)!!
                val fillInIntent = parcel.readParcelable<Intent>(Intent::class.java.classLoader)
                val flagsMask = parcel.readInt()
                val flagsValues = parcel.readInt()
                IntentSenderRequest.Builder(sender).setFillInIntent(fillInIntent).setFlags(flagsValues, flagsMask).build()
            }
            else -> ParcelImpl.CREATOR.createFromParcel(parcel)
        }
    }

    /**
     * Allocates a null-filled array whose runtime element type matches the code, then casts it to
     * Array<Any?>; the suppression covers that unchecked cast.
     */
    @Suppress("UNCHECKED_CAST")
    override fun newArray(size: Int): Array<Any?> {
        return when (type) {
            6 -> arrayOfNulls<MediaBrowserCompat.MediaItem?>(size)
            7 -> arrayOfNulls<MediaDescriptionCompat?>(size)
            8 -> arrayOfNulls<MediaMetadataCompat?>(size)
            9 -> arrayOfNulls<RatingCompat?>(size)
            10 -> arrayOfNulls<LinearLayoutManager.SavedState?>(size)
            12 -> arrayOfNulls<StaggeredGridLayoutManager.SavedState?>(size)
            13 -> arrayOfNulls<ResultReceiver?>(size)
            14 -> arrayOfNulls<ActivityResult?>(size)
            15 -> arrayOfNulls<IntentSenderRequest?>(size)
            else -> arrayOfNulls<ParcelImpl?>(size)
        } as Array<Any?>
    }
}
