/*
 * Holds a contact's name, number, email, image URL, user id and checked flag, plus two pieces of
 * changeable state: a delete-open flag, and numeric ids for the contact and its group. Both ids
 * start at zero until their setters run. writeToParcel writes no fields.
 */
package com.obtevex.beans;

import android.os.Parcel;
import android.os.Parcelable;

public class Contact implements Parcelable {

	String number;
	String name;
	String email;
	String imgUrl;
	String userId;
	boolean deleteOpen;
	boolean checked;
	long groupId;
	long id;

	/**
	 * Arguments come in the order name, number, email, image, checked, userId. The id, groupId and
	 * deleteOpen fields keep their defaults.
	 */
	public Contact(String name, String num, String email, String img,
			boolean checked, String userId) {
		this.name = name;
		this.number = num;
		this.imgUrl = img;
		this.checked = checked;
		this.email = email;
		this.userId = userId;
	}

	public boolean isDeleteOpen() {
		return deleteOpen;
	}

	public void setDeleteOpen(boolean val) {
		this.deleteOpen = val;
	}

	public long getId() {
		return id;
	}

	public void setId(long val) {
		this.id = val;
	}

	public String getUserId() {
		return userId;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long val) {
		this.groupId = val;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public String getImg() {
		return imgUrl;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean val) {
		this.checked = val;
	}

	public String getEmail() {
		return email;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}

}
