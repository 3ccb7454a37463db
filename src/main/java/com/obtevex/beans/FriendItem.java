package com.obtevex.beans;

/**
 * A row of the invite-friends list. For a group, id is the comma list of its members' user ids
 * and image is null.
 */
public class FriendItem {

	String name;
	String id;
	String image;
	boolean isGroup;
	boolean checked;

	public FriendItem(String name, String id, String image, boolean isGroup) {
		this.name = name;
		this.id = id;
		this.image = image;
		this.isGroup = isGroup;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public String getImage() {
		return image;
	}

	public boolean isGroup() {
		return isGroup;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean val) {
		this.checked = val;
	}
}
