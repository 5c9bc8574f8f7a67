/*
 * Parcelable creator that rebuilds a FaultListBean through its Parcel constructor and allocates
 * typed FaultListBean arrays of the requested size.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.renvenix.golo.inspection.model.FaultListBean;

public final class FaultListBeanCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel parcel) {
        return new FaultListBean(parcel);
    }

    public final Object[] newArray(int size) {
        return new FaultListBean[size];
    }
}
