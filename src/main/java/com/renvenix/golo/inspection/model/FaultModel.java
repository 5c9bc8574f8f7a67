/*
 * Holds one fault as five strings (ID, code, detail, system and fault state) and parcels them
 * field by field in declaration order.
 */
package com.renvenix.golo.inspection.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FaultModel  implements Parcelable {

	public String id;
	public String code;
	public String detail;
	public String sys = "";
	public String fault_state = "-100" ;

    public FaultModel(String id, String code, String detail,String sys, String fault_state) {
		this.id = id;
		this.code = code;
		this.detail = detail;
		this.sys = sys;
		this.fault_state = fault_state;
    }
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match the reads in the Parcel constructor, or values land in the wrong
		// fields.
		dest.writeString(id);
		dest.writeString(code);
		dest.writeString(detail);
		dest.writeString(sys);
		dest.writeString(fault_state);
	}
	
	public FaultModel(Parcel in) {
		this.id = in.readString();
		this.code = in.readString();
		this.detail = in.readString();
		this.sys = in.readString();
		this.fault_state= in.readString();
	}
	
	/**
	 * Parcel rebuilds instances through CREATOR, which calls the Parcel constructor so the read
	 * order is kept in one place.
	 */
	public static final Parcelable.Creator<FaultModel> CREATOR = new Parcelable.Creator<FaultModel>() {

		@Override
		public FaultModel createFromParcel(Parcel source) {

			return new FaultModel(source);
		}

		@Override
		public FaultModel[] newArray(int size) {
			return new FaultModel[size];
		}
	};
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
	
	public String getSys() {
		return sys;
	}

	public void setSys(String sys) {
		this.sys = sys;
	}
	public String getFault_state() {
		return fault_state;
	}

	public void setFault_state(String fault_state) {
		this.fault_state = fault_state;
	}

}
