package com.obtevex.beans;

import java.util.ArrayList;

/**
 * One text search result as PlaceJSONParser builds it. distance is in metres from the search
 * point.
 */
public class TextSearchPlace {

	String id;
	double latitude;
	double longitude;
	String name;
	String address;
	String placeId;
	String reference;
	ArrayList<String> types;
	float distance;

	public TextSearchPlace(String id, double latitude, double longitude,
			String name, String address, String placeId, String reference,
			ArrayList<String> types, float distance) {
		this.id = id;
		this.latitude = latitude;
		this.longitude = longitude;
		this.name = name;
		this.address = address;
		this.placeId = placeId;
		this.reference = reference;
		this.types = types;
		this.distance = distance;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getPlaceId() {
		return placeId;
	}
}
