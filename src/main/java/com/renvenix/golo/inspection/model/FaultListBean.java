/*
 * Top level of a fault report: a version string, a report type taken from the constants below, a
 * language and a list of per-system groups. Parcelling writes these four values in a fixed order.
 * On reading, the nested groups are rebuilt through FaultSysBean.CREATOR, which in turn rebuilds
 * the FaultBean entries.
 */
package com.renvenix.golo.inspection.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class FaultListBean implements Parcelable{
	//当前服务器最新版本处理
	public static final String CURR_VERSION="1";
	//体检
	public static final String EXAMINATION="1";
	//本地诊断故障
	public static final String LOCAL_DIAGNOSE= "2";
	///单独消除故障
	public static final String CLEAN_FAULT="3";

	public String versionCode = CURR_VERSION;
	public String type = "";
	/**
	 * This is a raw List, so nothing at compile time limits what is added to it.
	 */
	public List fault_sys_list = new ArrayList();
	public String language = "";

	public FaultListBean(String versionCode, String type, String language, List fault_sys_list) {
		this.versionCode = versionCode;
		this.type = type;
		this.language = language;
		this.fault_sys_list = fault_sys_list;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(versionCode);
		dest.writeString(type);
		dest.writeString(language);
		// Written last and read last; the Parcel constructor reads the three strings in the same
		// order as they are written here.
		dest.writeTypedList(fault_sys_list);
	}
	
	public FaultListBean(Parcel in) {
		this.versionCode = in.readString();
		this.type = in.readString();
		this.language= in.readString();
		// Fills the list created by the field initializer. Because reading uses
		// FaultSysBean.CREATOR, the written list must hold FaultSysBean items for a round trip to
		// return the same types.
		in.readTypedList(fault_sys_list, FaultSysBean.CREATOR);
	}
	
	public static final Parcelable.Creator<FaultListBean> CREATOR = new Parcelable.Creator<FaultListBean>() {

		public FaultListBean createFromParcel(Parcel source) {

			return new FaultListBean(source);
		}

		public FaultListBean[] newArray(int size) {
			return new FaultListBean[size];
		}
	};

	public String getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List getFault_sys_list() {
		return fault_sys_list;
	}

	public void setFault_sys_list(List fault_sys_list) {
		this.fault_sys_list = fault_sys_list;
	}

	public String getLanguage() {
		return language;
	}


	public void setLanguage(String language) {
		this.language = language;
	}

	@Override
	public int describeContents() {
		return 0;
	}

}
