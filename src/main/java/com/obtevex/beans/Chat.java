/*
 * Holds one chat message with its sender, date and event id; the numeric chat id stays zero until
 * setChatId assigns it.
 */
package com.obtevex.beans;

public class Chat {

	String message;
	String from;
	String date;
	String eventId;
	int id;

	public Chat(String msg, String from, String date, String eventId) {
		this.message = msg;
		this.from = from;
		this.date = date;
		this.eventId = eventId;
	} 

	public String getMessage() {
		return this.message;
	}

	public String getFromName() {
		return this.from;
	}

	public String getDate() {
		return this.date;
	}

	public String getEventId() {
		return eventId;
	}

	public int getChatId() {
		return id;
	}

	public void setChatId(int val) {
		this.id = val;
	}

}
