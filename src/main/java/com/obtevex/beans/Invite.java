/*
 * Holds an invite's name, number and group flag as a string; isGroup is true only when that string
 * is "true" in any letter case.
 */
package com.obtevex.beans;

public class Invite {

	String number;
	String name;
	String isGroup;

	public Invite(String name, String num, String isGroup) {
		this.name = name;
		this.number = num;
		this.isGroup = isGroup;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public boolean isGroup() {
		return Boolean.parseBoolean(isGroup);
	}

}
