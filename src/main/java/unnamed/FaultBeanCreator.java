/*
 * Parcelable creator that rebuilds a FaultBean through its Parcel constructor and allocates typed
 * FaultBean arrays of the requested size.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.renvenix.golo.inspection.model.FaultBean;

public final class FaultBeanCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel parcel) {
        return new FaultBean(parcel);
    }

    public final Object[] newArray(int size) {
        return new FaultBean[size];
    }
}
