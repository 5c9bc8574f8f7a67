/*
 * Parcelable creator that rebuilds a DataStreamModel through its Parcel constructor and allocates
 * typed DataStreamModel arrays of the requested size.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.renvenix.golo.inspection.model.DataStreamModel;

public final class DataStreamModelCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel parcel) {
        return new DataStreamModel(parcel);
    }

    public final Object[] newArray(int size) {
        return new DataStreamModel[size];
    }
}
