/*
 * Holds a country's name, code and phone code, plus two latitude/longitude pairs kept as strings.
 */
package com.obtevex.beans;

public class Country {

	String countryName;
	String countryCode;
	String phoneCode;
	String lat1;
	String lat2;
	String lng1;
	String lng2;

	/**
	 * Arguments come as code, phone code, name, then lat1, lng1, lat2, lng2, which is not the
	 * order the fields are declared in.
	 */
	public Country(String code, String phoneCode, String name, String lat1, String lng1, String lat2, String lng2) {
		this.countryCode = code;
		this.phoneCode = phoneCode;
		this.countryName = name;
		this.lat1 = lat1;
		this.lng1 = lng1;
		this.lat2 = lat2;
		this.lng2 = lng2;
	}

	public String getName() {
		return countryName;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getPhoneCode() {
		return phoneCode;
	}

	public String getLat1() {
		return lat1;
	}

	public String getLng1() {
		return lng1;
	}

	public String getLat2() {
		return lat2;
	}

	public String getLng2() {
		return lng2;
	}

}
