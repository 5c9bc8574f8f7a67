/*
 * Parcelable creator that rebuilds a FaultSysBean through its Parcel constructor and allocates
 * typed FaultSysBean arrays of the requested size.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.renvenix.golo.inspection.model.FaultSysBean;

public final class FaultSysBeanCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel parcel) {
        return new FaultSysBean(parcel);
    }

    public final Object[] newArray(int size) {
        return new FaultSysBean[size];
    }
}
