/*
 * Groups the faults of one system: a system name and a list of FaultBean entries, parcelled as the
 * name followed by the typed list.
 */
package com.renvenix.golo.inspection.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class FaultSysBean implements Parcelable {

	public String sys = "";
	/**
	 * The Parcel constructor reads into this initial list with FaultBean.CREATOR, so only
	 * FaultBean items come back unchanged in type.
	 */
	public List fault = new ArrayList();
	
	public FaultSysBean(String sys, List fault) {
		this.sys = sys;
		this.fault = fault;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(sys);
		dest.writeTypedList(fault);
	}
	
	public FaultSysBean(Parcel in) {
		this.sys = in.readString();
		in.readTypedList(fault, FaultBean.CREATOR);
	}
	
	public static final Parcelable.Creator<FaultSysBean> CREATOR = new Parcelable.Creator<FaultSysBean>() {

		@Override
		public FaultSysBean createFromParcel(Parcel source) {

			return new FaultSysBean(source);
		}

		@Override
		public FaultSysBean[] newArray(int size) {
			return new FaultSysBean[size];
		}
	};
	
	public String getSys() {
		return sys;
	}

	public void setSys(String sys) {
		this.sys = sys;
	}

	public List getFault_list() {
		return fault;
	}

	/**
	 * Stores the caller's list by reference rather than copying it.
	 */
	public void setFault_list(List fault) {
		this.fault = fault;
	}
}
