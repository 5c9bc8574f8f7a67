/*
 * Holds one data stream reading, made up of id, name, value and unit strings, and moves it through
 * a Parcel. The Parcel constructor must read the strings in exactly the order writeToParcel writes
 * them.
 */
package com.renvenix.golo.inspection.model;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.DataStreamModelCreator;

/**
 * One data stream value with its name and unit, carried as a Parcelable.
 */
public class DataStreamModel implements Parcelable {

	public String id;
	public String name;
	public String value;
	public String unit;

	public DataStreamModel(String id, String name, String value, String unit) {
		this.id = id;
		this.name = name;
		this.value = value;
		this.unit = unit;
	}

	/**
	 * Reads in the order writeToParcel writes.
	 */
	public DataStreamModel(Parcel in) {
		this.id = in.readString();
		this.name = in.readString();
		this.value = in.readString();
		this.unit = in.readString();
	}

	/**
	 * Android looks up a static field named CREATOR to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new DataStreamModelCreator();

	@Override
	public int describeContents() {
		// The contents hold no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A new field must go in the same position here and in the Parcel constructor. Otherwise
		// every later string is read into the wrong field.
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(value);
		dest.writeString(unit);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getUnit() {
		return unit;
	}
}
