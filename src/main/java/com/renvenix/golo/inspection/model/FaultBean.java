/*
 * Describes one fault as five strings and implements Parcelable so it can be passed between
 * Android components.
 */
package com.renvenix.golo.inspection.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FaultBean  implements Parcelable {

	/**
	 * The fields start as empty strings, but both constructors overwrite all five, so null can
	 * still reach them.
	 */
	public String id = "";
	public String code = "";
	public String fault_description = "";
	public String status = "";
	public String clean_status = "";
	
	public FaultBean(String id, String code, String fault_description, String status, String clean_status) {
		this.id = id;
		this.code = code;
		this.fault_description = fault_description;
		this.status = status;
		this.clean_status = clean_status;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// The write order id, code, fault_description, status, clean_status must match the reads
		// in the Parcel constructor; changing one without the other shifts values into the wrong
		// fields.
		dest.writeString(id);
		dest.writeString(code);
		dest.writeString(fault_description);
		dest.writeString(status);
		dest.writeString(clean_status);
	}
	
	public FaultBean(Parcel in) {
		this.id = in.readString();
		this.code = in.readString();
		this.fault_description = in.readString();
		this.status = in.readString();
		this.clean_status= in.readString();
	}
	
	/**
	 * Parcel rebuilds instances through CREATOR, and FaultSysBean passes it to readTypedList for
	 * its fault list.
	 */
	public static final Parcelable.Creator<FaultBean> CREATOR = new Parcelable.Creator<FaultBean>() {

		@Override
		public FaultBean createFromParcel(Parcel source) {

			return new FaultBean(source);
		}

		@Override
		public FaultBean[] newArray(int size) {
			return new FaultBean[size];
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

	public String getFault_description() {
		return fault_description;
	}

	public void setFault_description(String fault_description) {
		this.fault_description = fault_description;
	}
	
	/**
	 * The status getters and setters use longer names than the fields they read and write, status
	 * and clean_status.
	 */
	public String getFault_status() {
		return status;
	}

	public void setFault_status(String status) {
		this.status = status;
	}
	public String getClean_fault_status() {
		return clean_status;
	}

	public void setClean_fault_status(String clean_status) {
		this.clean_status = clean_status;
	}
}
