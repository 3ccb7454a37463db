/*
 * Turns a place-search JSON response into TextSearchPlace objects. parse pulls out the "results"
 * array, and getPlaces reads each entry's id, name, trimmed address, place id, reference, location
 * and types. It also measures each place's straight-line distance in metres from the LatLng given
 * at construction. Entries typed "country" are dropped, and an entry missing any required key is
 * skipped with its stack trace printed.
 */
package com.obtevex.beans;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.obtevex.sharedpreference.SharedPreferenceWriter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceJSONParser {

	Context mContext;
	LatLng loc;
	String country;

	public PlaceJSONParser(Context context, LatLng loc) {
		this.mContext = context;
		this.loc = loc;
		country = SharedPreferenceWriter.getInstance(mContext).getString(
				"country");
	}

	/** Receives a JSONObject and returns a list */
	public List<TextSearchPlace> parse(JSONObject jObject) {

		// Starting with an empty array means a response without "results" gives an empty list
		// instead of an exception.
		JSONArray jPlaces = new JSONArray();
		try {
			/** Retrieves all the elements in the 'results' array */
			jPlaces = jObject.getJSONArray("results");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		/** Invoking getPlaces with the array of json object
		 * where each json object represent a place
		 */
		return getPlaces(jPlaces);
	}

	private List<TextSearchPlace> getPlaces(JSONArray jPlaces) {
		int placesCount = jPlaces.length();
		List<TextSearchPlace> placesList = new ArrayList<TextSearchPlace>();
		TextSearchPlace place = null;

		/** Taking each place, parses and adds to list object */
		for (int i = 0; i < placesCount; i++) {
			// Each entry has its own try, so one malformed entry skips only that entry and the
			// rest are still parsed.
			try {
				JSONObject obj = jPlaces.getJSONObject(i);

				String id = obj.getString("id");
				String name = obj.getString("name");
				String address = obj.getString("formatted_address");

				// Two trims, each cutting at the last comma. For example, "12 Main St,
				// Springfield, IL, USA" becomes "12 Main St, Springfield, IL" and then "12 Main
				// St, Springfield". "Park, City" becomes just "Park", and an address with no comma
				// is kept whole.
				if (address.contains(",")) {

					address = obj.getString("formatted_address").substring(0,
							obj.getString("formatted_address").lastIndexOf(","));

				}

				if (address.contains(",")) {

					address = address.substring(0, address.lastIndexOf(","));
				}

				String placeId = obj.getString("place_id");
				String reference = obj.getString("reference");

				JSONObject geomObj = obj.getJSONObject("geometry");
				JSONObject locObj = geomObj.getJSONObject("location");
				double latitude = locObj.getDouble("lat");
				double longitude = locObj.getDouble("lng");

				// Every type is kept, and a single "country" entry among them marks the whole
				// result as a country.
				JSONArray arr = obj.getJSONArray("types");
				boolean isCountry = false;
				ArrayList<String> types = new ArrayList<String>();
				for (int j = 0; j < arr.length(); j++) {
					String type = arr.getString(j);

					if (type.equals("country")) {
						isCountry = true;
					}
					types.add(type);

				}

				// The provider strings only label the two points; distanceTo then returns the
				// distance between them in metres.
				Location locA = new Location("A");
				locA.setLatitude(loc.latitude);
				locA.setLongitude(loc.longitude);
				Location locB = new Location("B");
				locB.setLatitude(latitude);
				locB.setLongitude(longitude);

				float distance = locA.distanceTo(locB);

				// Country results are measured but never added to the list.
				if (!isCountry) {

					place = new TextSearchPlace(id, latitude, longitude, name,
							address, placeId, reference, types, distance);

					placesList.add(place);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return placesList;
	}
}
