/*
 * Parcelable creator that rebuilds a FaultModel through its Parcel constructor and allocates typed
 * FaultModel arrays of the requested size.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.renvenix.golo.inspection.model.FaultModel;

public final class FaultModelCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel parcel) {
        return new FaultModel(parcel);
    }

    public final Object[] newArray(int size) {
        return new FaultModel[size];
    }
}
