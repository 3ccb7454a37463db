package com.obtevex.beans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The venue picked for an event: its coordinates, name, place id and address.
 */
public class GooglePlace implements Parcelable {

	double lattitude;
	double longitude;
	String name;
	String placeId;
	String address;

	public GooglePlace(double lattitude, double longitude, String name,
			String placeId, String address) {
		this.lattitude = lattitude;
		this.longitude = longitude;
		this.name = name;
		this.placeId = placeId;
		this.address = address;
	}

	public double getLattitude() {
		return lattitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getAddress() {
		return address;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(lattitude);
		dest.writeDouble(longitude);
		dest.writeString(name);
		dest.writeString(placeId);
		dest.writeString(address);
	}

	public static final Parcelable.Creator<GooglePlace> CREATOR = new Parcelable.Creator<GooglePlace>() {
		public GooglePlace createFromParcel(Parcel in) {
			return new GooglePlace(in.readDouble(), in.readDouble(),
					in.readString(), in.readString(), in.readString());
		}

		public GooglePlace[] newArray(int size) {
			return new GooglePlace[size];
		}
	};
}
