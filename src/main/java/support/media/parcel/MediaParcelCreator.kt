package support.media.parcel

import S.i_2
import a0.r_2
import a0.t_2
import a0.w_2
import android.content.Intent
import android.content.IntentSender
import android.media.MediaDescription
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.Parcelable
import android.support.v4.media.`MediaBrowserCompat$MediaItem`
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat
import androidx.recyclerview.widget.g0_2
import androidx.recyclerview.widget.h0_2
import androidx.recyclerview.widget.x
import androidx.versionedparcelable.ParcelImpl
import q.S_2

/**
 * type picks the class that both createFromParcel and newArray build, so both when blocks must use
 * the same numbering. Any other value falls back to ParcelImpl.
 */
class MediaParcelCreator(val type: Int) : Parcelable.Creator<Any?> {

    override fun createFromParcel(parcel: Parcel): Any? {
        return when (type) {
            0 -> {
                val state = i_2(parcel)
                state.b = parcel.readInt()
                state
            }
            1 -> a0.b_2(parcel)
            2 -> a0.c_2(parcel)
            3 -> {
                val info = r_2()
                info.b = parcel.readString()
                info.c = parcel.readInt()
                info
            }
            4 -> {
                // Every read consumes the next value in the parcel, so these fields must be read
                // in exactly the order the writer wrote them.
                val state = t_2()
                state.f = null
                state.g = ArrayList()
                state.h = ArrayList()
                state.b = parcel.createStringArrayList()
                state.c = parcel.createStringArrayList()
                state.d = parcel.createTypedArray(a0.b_2.CREATOR)
                state.e = parcel.readInt()
                state.f = parcel.readString()
                state.g = parcel.createStringArrayList()
                state.h = parcel.createTypedArrayList(a0.c_2.CREATOR)
                state.i = parcel.createTypedArrayList(r_2.CREATOR)
                state
            }
            5 -> w_2(parcel)
            6 -> `MediaBrowserCompat$MediaItem`(parcel)
            7 -> {
                var value: Any? = null
                val sdk = Build.VERSION.SDK_INT
                // The framework description is read first. If it is null, the whole result is
                // null.
                val mediaDescription: MediaDescription? = MediaDescription.CREATOR.createFromParcel(parcel)
                if (mediaDescription != null) {
                    val description = mediaDescription
                    var extras: Bundle? = android.support.v4.media.a_2.d(description)
                    if (extras != null) {
                        extras = android.support.v4.media.session.b_2.N(extras)
                    }
                    // The media URI may travel inside the extras bundle
                    var mediaUri: Uri? = if (extras != null) {
                        extras.getParcelable<Uri>("android.support.v4.media.description.MEDIA_URI")
                    } else null
                    if (mediaUri != null) {
                        // A bundle holding only these two marker keys stands for absent extras, so
                        // it becomes null again. Otherwise both markers are removed, leaving only
                        // the caller's own keys.
                        if (extras!!.containsKey("android.support.v4.media.description.NULL_BUNDLE_FLAG") && extras.size() == 2) {
                            extras = null
                        } else {
                            extras.remove("android.support.v4.media.description.MEDIA_URI")
                            extras.remove("android.support.v4.media.description.NULL_BUNDLE_FLAG")
                        }
                    }
                    // The fallback lookup runs only on API 23 (M) and later. On earlier releases
                    // the URI stays null when the extras lacked it.
                    if (mediaUri == null) {
                        if (sdk >= Build.VERSION_CODES.M) {
                            mediaUri = android.support.v4.media.b_2.a(description)
                        }
                    }
                    val compat = MediaDescriptionCompat(
                        android.support.v4.media.a_2.g(description),
                        android.support.v4.media.a_2.i(description),
                        android.support.v4.media.a_2.h(description),
                        android.support.v4.media.a_2.c(description),
                        android.support.v4.media.a_2.e(description),
                        android.support.v4.media.a_2.f(description),
                        extras,
                        mediaUri
                    )
                    compat.j = description
                    value = compat
                }
                value
            }
            8 -> MediaMetadataCompat(parcel)
            // The style int comes before the float value, matching the constructor's argument
            // order.
            9 -> RatingCompat(parcel.readInt(), parcel.readFloat())
            10 -> {
                val state = x()
                state.b = parcel.readInt()
                state.c = parcel.readInt()
                // Booleans travel as ints, and only exactly 1 reads as true.
                state.d = parcel.readInt() == 1
                state
            }
            11 -> {
                val item = g0_2()
                item.b = parcel.readInt()
                item.c = parcel.readInt()
                item.e = parcel.readInt() == 1
                // readIntArray reads its own length prefix and throws if that length differs from
                // the array size. A count of zero or less leaves d unassigned.
                val count = parcel.readInt()
                if (count > 0) {
                    val gaps = IntArray(count)
                    item.d = gaps
                    parcel.readIntArray(gaps)
                }
                item
            }
            12 -> {
                val state = h0_2()
                state.b = parcel.readInt()
                state.c = parcel.readInt()
                // d keeps the raw count even when it is zero or negative and e is never allocated.
                val firstCount = parcel.readInt()
                state.d = firstCount
                if (firstCount > 0) {
                    val firstValues = IntArray(firstCount)
                    state.e = firstValues
                    parcel.readIntArray(firstValues)
                }
                val secondCount = parcel.readInt()
                state.f = secondCount
                if (secondCount > 0) {
                    val secondValues = IntArray(secondCount)
                    state.g = secondValues
                    parcel.readIntArray(secondValues)
                }
                state.i = parcel.readInt() == 1
                state.j = parcel.readInt() == 1
                state.k = parcel.readInt() == 1
                // Elements are loaded with g0_2's class loader. The cast is unchecked, so a list
                // holding other types only fails later, when its elements are used.
                @Suppress("UNCHECKED_CAST")
                state.h = parcel.readArrayList(g0_2::class.java.classLoader) as List<g0_2>?
                state
            }
            13 -> {
                val receiver = c.d_2()
                val binder: IBinder? = parcel.readStrongBinder()
                // Reading the field initializes the stub class
                c.c_2.f
                var service: c.b_2? = null
                if (binder != null) {
                    // A binder from this same process returns its local object here. A remote
                    // binder gets wrapped in a new proxy instead.
                    val local: IInterface? = binder.queryLocalInterface(c.b_2.b)
                    if (local != null && local is c.b_2) {
                        service = local
                    } else {
                        val proxy = c.a_2()
                        service = proxy
                        proxy.e = binder
                    }
                }
                // A null binder leaves b null.
                receiver.b = service
                receiver
            }
            14 -> {
                val resultCode = parcel.readInt()
                var data: Intent? = null
                // A nonzero int marks that an Intent follows. Zero means no Intent was written, so
                // data stays null.
                if (parcel.readInt() != 0) {
                    data = Intent.CREATOR.createFromParcel(parcel)
                }
                g.a_2(data, resultCode)
            }
            15 -> {
                // A null sender throws NullPointerException here. The fill-in Intent may be null.
                val sender = parcel.readParcelable<IntentSender>(IntentSender::class.java.classLoader)!!
                val fillInIntent = parcel.readParcelable<Intent>(Intent::class.java.classLoader)
                val flagsMask = parcel.readInt()
                val flagsValues = parcel.readInt()
                g.i_2(sender, fillInIntent, flagsMask, flagsValues)
            }
            16 -> {
                val state = S_2(parcel)
                // Stored as a single byte, and any nonzero value reads as true.
                state.b = parcel.readByte().toInt() != 0
                state
            }
            else -> ParcelImpl(parcel)
        }
    }

    /**
     * Each branch must match the same type in createFromParcel. The array keeps its element type
     * at runtime, so storing an object of another type throws ArrayStoreException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun newArray(size: Int): Array<Any?> {
        return when (type) {
            0 -> arrayOfNulls<i_2?>(size)
            1 -> arrayOfNulls<a0.b_2?>(size)
            2 -> arrayOfNulls<a0.c_2?>(size)
            3 -> arrayOfNulls<r_2?>(size)
            4 -> arrayOfNulls<t_2?>(size)
            5 -> arrayOfNulls<w_2?>(size)
            6 -> arrayOfNulls<`MediaBrowserCompat$MediaItem`?>(size)
            7 -> arrayOfNulls<MediaDescriptionCompat?>(size)
            8 -> arrayOfNulls<MediaMetadataCompat?>(size)
            9 -> arrayOfNulls<RatingCompat?>(size)
            10 -> arrayOfNulls<x?>(size)
            11 -> arrayOfNulls<g0_2?>(size)
            12 -> arrayOfNulls<h0_2?>(size)
            13 -> arrayOfNulls<c.d_2?>(size)
            14 -> arrayOfNulls<g.a_2?>(size)
            15 -> arrayOfNulls<g.i_2?>(size)
            16 -> arrayOfNulls<S_2?>(size)
            else -> arrayOfNulls<ParcelImpl?>(size)
        } as Array<Any?>
    }
}
