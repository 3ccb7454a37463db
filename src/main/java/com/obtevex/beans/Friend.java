package com.obtevex.beans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A friend from the server's friend list. type "phone" entries carry their picture from
 * "imageUrl", others from "image"; both end up in imageUrl.
 */
public class Friend implements Parcelable {

	String id;
	String name;
	String phone;
	String type;
	String email;
	String imageUrl;

	public Friend(String id, String name, String phone, String type,
			String email, String imageUrl) {
		this.id = id;
		this.name = name;
		this.phone = phone;
		this.type = type;
		this.email = email;
		this.imageUrl = imageUrl;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(phone);
		dest.writeString(type);
		dest.writeString(email);
		dest.writeString(imageUrl);
	}

	public static final Parcelable.Creator<Friend> CREATOR = new Parcelable.Creator<Friend>() {
		public Friend createFromParcel(Parcel in) {
			return new Friend(in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), in.readString());
		}

		public Friend[] newArray(int size) {
			return new Friend[size];
		}
	};
}
