/*
 * Rebuilds saved states from a Parcel. For kind 0, it reads one nested Parcelable, requires it to
 * be null, and returns the shared EMPTY_STATE, so only the parentless marker can be restored.
 * Other kinds delegate to RecyclerView.SavedState.CREATOR. newArray allocates arrays whose element
 * type matches the kind.
 */
package app.state;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One creator serves two saved-state types, chosen by kind: 0 gives ViewSavedState and any other
 * value gives RecyclerView.SavedState.
 */
public final class SavedStateCreator implements Parcelable.ClassLoaderCreator {

    public final int kind;

    public SavedStateCreator(int kind) {
        this.kind = kind;
    }
    
    @Override
    public final Object createFromParcel(Parcel parcel, ClassLoader loader)
    {
        switch (kind) {
            case 0:     {
                // This reads the nested state that ViewSavedState.writeToParcel wrote. A non-null
                // value means a real parent state was saved, which this path cannot rebuild.
                Parcelable superState = parcel.readParcelable(loader);
                if (superState != null) {
                    throw new IllegalStateException("superState must be null");
                }
                return ViewSavedState.EMPTY_STATE;
            }
            // The cast selects the overload that receives the loader, so nested states load
            // through it.
            default: return ((Parcelable.ClassLoaderCreator<?>) RecyclerView.SavedState.CREATOR).createFromParcel(parcel, loader);
        }
    }

    @Override
    public final Object[] newArray(int size) {
        switch (kind) {
            case 0: return new ViewSavedState[size];
            default: return new RecyclerView.SavedState[size];
        }
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        switch (kind) {
            case 0:     {
                Parcelable superState = parcel.readParcelable(null);
                if (superState != null) {
                    throw new IllegalStateException("superState must be null");
                }
                return ViewSavedState.EMPTY_STATE;
            }
            default: return RecyclerView.SavedState.CREATOR.createFromParcel(parcel);
        }
        
    }
}
