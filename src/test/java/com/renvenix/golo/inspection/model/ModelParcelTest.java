/*
 * Checks that each parcelable model — FaultBean, FaultSysBean, FaultListBean, FaultModel and
 * DataStreamModel — survives a round trip through an Android Parcel. Each model is read back
 * twice: once with its static CREATOR and once with the matching creator class from the unnamed
 * package. The fields are then compared one by one, including nested systems and their faults.
 */
package com.renvenix.golo.inspection.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.DataStreamModelCreator;
import unnamed.FaultBeanCreator;
import unnamed.FaultListBeanCreator;
import unnamed.FaultModelCreator;
import unnamed.FaultSysBeanCreator;

@RunWith(RobolectricTestRunner.class)
public class ModelParcelTest {

    /**
     * Writes the model, rewinds the parcel to position 0 so reading starts where writing began,
     * and rebuilds the object with the given creator. The parcel is recycled even if reading
     * throws.
     */
    private static Object roundTrip(Parcelable model, Parcelable.Creator creator) {
        Parcel parcel = Parcel.obtain();
        try {
            model.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Compares all five fault fields at once as lists, so a mismatch shows every field together.
     */
    private static void assertFault(FaultBean expected, FaultBean actual) {
        assertEquals(Arrays.asList(expected.id, expected.code, expected.fault_description, expected.status, expected.clean_status),
                Arrays.asList(actual.id, actual.code, actual.fault_description, actual.status, actual.clean_status));
    }

    /**
     * Compares the system name, then each fault in order. A different fault count fails before the
     * loop starts.
     */
    private static void assertSystem(FaultSysBean expected, FaultSysBean actual) {
        assertEquals(expected.sys, actual.sys);
        assertEquals(expected.fault.size(), actual.fault.size());
        for (int i = 0; i < expected.fault.size(); i++) {
            assertFault((FaultBean) expected.fault.get(i), (FaultBean) actual.fault.get(i));
        }
    }

    @Test
    public void everyModelComesBackFromItsParcelThroughBothCreators() {
        FaultBean fault = new FaultBean("00000301", "P0301", "Cylinder 1 misfire", "Current", "0");
        // Its empty clean_status checks that an empty string comes back equal.
        FaultBean other = new FaultBean("00000420", "P0420", "Catalyst efficiency", "History", "");
        FaultSysBean system = new FaultSysBean("Engine", new ArrayList(Arrays.asList(fault, other)));
        // The second system has an empty fault list, to check that an empty list survives the
        // trip.
        FaultListBean list = new FaultListBean("1", FaultListBean.LOCAL_DIAGNOSE, "EN",
                new ArrayList(Arrays.asList(system, new FaultSysBean("Body", new ArrayList()))));
        FaultModel model = new FaultModel("00000301", "P0301", "Current Cylinder 1 misfire", "OBD", "0");
        DataStreamModel stream = new DataStreamModel("0000000C", "Engine speed", "850", "rpm");

        for (Parcelable.Creator creator : new Parcelable.Creator[] { FaultBean.CREATOR, new FaultBeanCreator() }) {
            assertFault(fault, (FaultBean) roundTrip(fault, creator));
        }
        for (Parcelable.Creator creator : new Parcelable.Creator[] { FaultSysBean.CREATOR, new FaultSysBeanCreator() }) {
            assertSystem(system, (FaultSysBean) roundTrip(system, creator));
        }
        for (Parcelable.Creator creator : new Parcelable.Creator[] { FaultListBean.CREATOR, new FaultListBeanCreator() }) {
            FaultListBean back = (FaultListBean) roundTrip(list, creator);
            // The type set with LOCAL_DIAGNOSE reads back as "2".
            assertEquals(Arrays.asList("1", "2", "EN"), Arrays.asList(back.versionCode, back.type, back.language));
            List systems = back.getFault_sys_list();
            assertEquals(2, systems.size());
            assertSystem(system, (FaultSysBean) systems.get(0));
            assertEquals("Body", ((FaultSysBean) systems.get(1)).sys);
        }
        for (Parcelable.Creator creator : new Parcelable.Creator[] { FaultModel.CREATOR, new FaultModelCreator() }) {
            FaultModel back = (FaultModel) roundTrip(model, creator);
            assertEquals(Arrays.asList(model.id, model.code, model.detail, model.sys, model.fault_state),
                    Arrays.asList(back.id, back.code, back.detail, back.sys, back.fault_state));
        }
        for (Parcelable.Creator creator : new Parcelable.Creator[] { DataStreamModel.CREATOR, new DataStreamModelCreator() }) {
            DataStreamModel back = (DataStreamModel) roundTrip(stream, creator);
            assertEquals(Arrays.asList("0000000C", "Engine speed", "850", "rpm"),
                    Arrays.asList(back.getId(), back.getName(), back.getValue(), back.getUnit()));
        }
        // newArray must return an array of the requested length, here 3.
        assertEquals(3, ((Object[]) new DataStreamModelCreator().newArray(3)).length);
    }
}
