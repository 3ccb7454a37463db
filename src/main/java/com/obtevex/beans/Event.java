/*
 * Holds one event: server ids and code, creator id and name, name, display date and time strings,
 * venue and coordinates, image, type, visibility settings, timestamps, attached contacts and list
 * flags such as unread and delete-open. The full constructor derives isExpired from a string and
 * starts with an empty contact list. The three-argument constructor sets only coordinates and
 * venue, so its contact list is null and addContact and removeContact need an event built the full
 * way.
 */
package com.obtevex.beans;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Event implements Parcelable {

	/**
	 * Separate from eventId, and set only through setId.
	 */
	String id;
	String userId;
	String name;
	String eventCode;
	String date;
	String time;
	String chatStatus;
	String type;
	String imageUrl;
	String venue;
	String eventId;
	String visibility;
	String visibilityDuration;
	String reminderTime;
	String userName;
	double latitude;
	double longitude;
	/**
	 * Set by setUnread and read by InvitesAdapter to show the unread marker; hasUnreadMsg is a
	 * separate flag set by setMsgStatus.
	 */
	boolean isUnread;
	boolean hasUnreadMsg;
	ArrayList<Contact> contacts;
	boolean openDeleteOption;
	long creationTime;
	long eventTime;
	boolean isExpired;

	/**
	 * The only values setVisibilty writes; the full constructor stores whatever string it is
	 * given.
	 */
	public static final String VISIBLE = "1";
	public static final String INVISIBLE = "0";

	public Event(double latitude, double longitude, String ven) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.venue = ven;
	}

	public Event(String eventId, String eventCode, String userId, String userName, double latitude,
			double longitude, String name, String date, String time, String chatStatus, String venue,
			String imageUrl, String type, String visibility, String visibilityDuration, String reminderTime,
			long serverTime,
			long eventTime, boolean openDeleteOption, String eventExpired) {
		this.eventId = eventId;
		this.eventCode = eventCode;
		this.userId = userId;
		this.userName = userName;
		this.latitude = latitude;
		this.longitude = longitude;
		this.name = name;
		this.date = date;
		this.time = time;
		this.chatStatus = chatStatus;
		this.venue = venue;
		this.imageUrl = imageUrl;
		this.type = type;
		this.visibility = visibility;
		this.visibilityDuration = visibilityDuration;
		this.reminderTime = reminderTime;
		// The serverTime argument is stored as the creation time.
		this.creationTime = serverTime;
		this.eventTime = eventTime;
		this.openDeleteOption = openDeleteOption;
		// Only the exact string "yes" marks the event expired; any other value gives false, and
		// null throws NullPointerException.
		if (eventExpired.equals("yes")) {
			this.isExpired = true;
		} else {
			this.isExpired = false;
		}

		contacts = new ArrayList<Contact>();
	}

	public boolean isUnread() {
		return this.isUnread;
	}

	public void setUnread(boolean val) {
		this.isUnread = val;
	}

	public void setMsgStatus(boolean val) {
		this.hasUnreadMsg = val;
	}

	public boolean hasUnreadMsg() {
		return this.hasUnreadMsg;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * Returns the userName passed to the full constructor.
	 */
	public String getEventAdmin() {
		return userName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return this.name;
	}

	public String getDate() {
		return this.date;
	}

	public String getTime() {
		return this.time;
	}

	public String getChatStatus() {
		return this.chatStatus;
	}

	public String getImageUrl() {
		return this.imageUrl;
	}

	public void setImageUrl(String path) {
		this.imageUrl = path;
	}

	public String getVenue() {
		return this.venue;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String val) {
		this.type = val;
	}

	public String getEventId() {
		return this.eventId;
	}

	public void setEventId(String val) {
		this.eventId = val;
	}

	public double getLatitude() {
		return this.latitude;
	}

	public double getLongitude() {
		return this.longitude;
	}

	/**
	 * Maps true to "1" and false to "0".
	 */
	public void setVisibilty(boolean visibility) {

		if (visibility) {
			this.visibility = VISIBLE;
		} else {
			this.visibility = INVISIBLE;
		}
	}

	/**
	 * Walks backwards so that removing index i does not shift entries not yet checked, and removes
	 * every contact whose user id matches, duplicates included. A contact with a null user id
	 * throws NullPointerException here.
	 */
	public void removeContact(String userId) {
		for (int i = contacts.size() - 1; i >= 0; i--) {

			Contact contact = contacts.get(i);

			if (contact.getUserId().equals(userId)) {

				contacts.remove(i);
			}
		}
	}

	public String getVisibility() {
		return this.visibility;
	}

	public void setDuration(String val) {
		this.visibilityDuration = val;
	}

	public String getVisibilityDuration() {
		return this.visibilityDuration;
	}

	public String getReminderTime() {
		return this.reminderTime;
	}

	public void addContact(Contact con) {
		this.contacts.add(con);
	}

	/**
	 * Returns the event's own list, so changes made by callers change this event.
	 */
	public ArrayList<Contact> getContacts() {
		return this.contacts;
	}

	public long getCreationTime() {
		return this.creationTime;
	}

	public long getEventTime() {
		return this.eventTime;
	}

	/**
	 * InvitesAdapter reads this flag to decide whether to expand the row's delete control.
	 */
	public void openDeleteOption(boolean val) {
		this.openDeleteOption = val;
	}

	public boolean isDeleteOpen() {
		return this.openDeleteOption;
	}

	public String getEventCode() {
		return this.eventCode;
	}

	public boolean isExpired() {
		return this.isExpired;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}
}
