/*
 * Base Parcelable that holds an optional parent state, with EMPTY_STATE standing for none.
 * Constructors store null in place of the marker, and the Parcel constructor turns a null it reads
 * back into the marker. writeToParcel writes the parent, or null, which SavedStateCreator kind 0
 * reads back.
 */
package app.state;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class ViewSavedState implements Parcelable 
{
    public static final EmptySavedState EMPTY_STATE = new EmptySavedState();

    /** The parentless marker state. */
    static final class EmptySavedState extends ViewSavedState {}
    
    /**
     * Kind 0 restores only EMPTY_STATE and throws if a non-null parent was written.
     */
    public static final Creator<ViewSavedState> CREATOR = new SavedStateCreator(0);
    
    public final Parcelable superState;

    public ViewSavedState() {
        this.superState = null;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(this.superState, flags);
    }

    public ViewSavedState(Parcelable superState) {
        if (superState == null) {
            throw new IllegalArgumentException("superState must not be null");
        } else {
            // Passing EMPTY_STATE stores null, so the marker is never nested inside another state.
            superState = superState == EMPTY_STATE ? null : superState;
            this.superState = superState;
        }
    }

    public ViewSavedState(Parcel source, ClassLoader loader) {
        Parcelable superState = source.readParcelable(loader);
        this.superState = (Parcelable)(superState != null ? superState : EMPTY_STATE);
    }
}
