package com.obtevex.beans;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A local group. The database keeps its members as the comma list of their user ids
 * (getContactsIds), for example "12,15".
 */
public class Group implements Parcelable {

	int id;
	String name;
	ArrayList<Contact> contacts = new ArrayList<Contact>();

	public Group(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int val) {
		this.id = val;
	}

	public String getName() {
		return name;
	}

	public ArrayList<Contact> getContacts() {
		return contacts;
	}

	// A member the database could not find (null) is left out.
	public void addContact(Contact contact) {
		if (contact != null)
			contacts.add(contact);
	}

	public String getContactsIds() {
		String ids = "";
		for (int i = 0; i < contacts.size(); i++) {
			if (i > 0)
				ids = ids + ",";
			ids = ids + contacts.get(i).getUserId();
		}
		return ids;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	// Contact does not parcel itself, so its fields are written here.
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeInt(contacts.size());
		for (int i = 0; i < contacts.size(); i++) {
			Contact c = contacts.get(i);
			dest.writeString(c.getName());
			dest.writeString(c.getNumber());
			dest.writeString(c.getEmail());
			dest.writeString(c.getImg());
			dest.writeInt(c.isChecked() ? 1 : 0);
			dest.writeString(c.getUserId());
			dest.writeLong(c.getId());
			dest.writeLong(c.getGroupId());
		}
	}

	public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
		public Group createFromParcel(Parcel in) {
			int id = in.readInt();
			Group group = new Group(in.readString());
			group.setId(id);
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				Contact c = new Contact(in.readString(), in.readString(),
						in.readString(), in.readString(), in.readInt() == 1,
						in.readString());
				c.setId(in.readLong());
				c.setGroupId(in.readLong());
				group.addContact(c);
			}
			return group;
		}

		public Group[] newArray(int size) {
			return new Group[size];
		}
	};
}
