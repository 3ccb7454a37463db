/*
 * Parses a hand-built place search reply with PlaceJSONParser and checks small rules of the Event,
 * Invite, Group and Contact beans. The reply uses org.json's lenient syntax, with unquoted and
 * single-quoted keys and values. The parser is given a reference point from which it measures each
 * place's distance.
 */
package com.obtevex.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.obtevex.AppTestCase;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The place search reply as the home map reads it, and the beans' own rules. */
public class PlaceJSONParserTest extends AppTestCase {

    @Test
    public void dropsCountriesAndMalformedPlacesTrimsAddressesAndMeasuresDistance() throws Exception {
        JSONObject reply = new JSONObject("{status:OK,results:["
                + place("British Museum", "Great Russell St, London WC1B 3DG, United Kingdom", 51.519413, "museum")
                + "," + place("United Kingdom", "United Kingdom", 55.0, "country,political")
                + "," + place("Soho", "Soho, UK", 51.5, "neighborhood")
                + ",{id:x,name:Broken}]}");
        // Of four results, two survive: "United Kingdom" is typed country and dropped, and
        // "Broken" has neither address nor geometry. The kept places stay in reply order.
        List<TextSearchPlace> places = new PlaceJSONParser(context, new LatLng(51.5, -0.12)).parse(reply);
        assertEquals(2, places.size());
        // Addresses are cut at the first comma, so "Great Russell St, London ..." becomes "Great
        // Russell St" and "Soho, UK" becomes "Soho".
        assertEquals("Great Russell St", places.get(0).getAddress());
        // From (51.5, -0.12) to (51.519413, -0.126957) the distance must come to 2212, give or
        // take 20.
        assertEquals(2212, places.get(0).distance, 20);
        assertEquals("Soho", places.get(1).getAddress());
    }

    @Test
    public void beanRules() {
        // Here only lower-case "yes" counts as expired; "Yes" does not.
        assertFalse(event("Yes").isExpired());
        Event event = event("yes");
        assertTrue(event.isExpired());
        event.setVisibilty(true);
        assertEquals(Event.VISIBLE, event.getVisibility());
        event.setVisibilty(false);
        assertEquals(Event.INVISIBLE, event.getVisibility());
        assertTrue(new Invite("Family", "7,9", "true").isGroup());
        Group group = new Group("Family");
        group.addContact(contact("7"));
        group.addContact(null); // a member the database no longer holds
        group.addContact(contact("9"));
        // The null member is skipped, so the ids join as "7,9" with no empty entry.
        assertEquals("7,9", group.getContactsIds());
    }

    private static Event event(String expired) {
        return new Event("1", "C", "1", "Ann", 0, 0, "P", "", "", "on", "", "", "sent", "0", "", "", 0, 0, false, expired);
    }

    private static Contact contact(String userId) {
        return new Contact("N" + userId, "", "", "", false, userId);
    }

    /**
     * types is split at commas into a JSON array, so "country,political" becomes
     * ['country','political'].
     */
    private static String place(String name, String address, double lat, String types) {
        return "{id:'" + name + "',name:'" + name + "',formatted_address:'" + address + "',place_id:'place-" + name
                + "',reference:r,geometry:{location:{lat:" + lat + ",lng:-0.126957}},types:['"
                + types.replace(",", "','") + "']}";
    }
}
