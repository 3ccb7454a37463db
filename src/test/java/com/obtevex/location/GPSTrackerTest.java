/*
 * Robolectric tests that drive HomeAct's location handling through ShadowLocationManager. They
 * check that HomeAct reads the device position, sends a new position to StubServer and takes the
 * reply, and that it offers the location settings when every provider is off. homePosition reads
 * HomeAct's own fields by reflection, because the position is not exposed any other way.
 */
package com.obtevex.location;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.obtevex.AppTestCase;
import com.obtevex.act.HomeAct;
import com.obtevex.act.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import stubserver.StubServer;

public class GPSTrackerTest extends AppTestCase {

    /** HomeAct reads the device's position; a new one is uploaded and the reply reaches HomeAct. */
    @Test
    public void homeReadsThePositionAndUploadsNewOnes() throws Exception {
        StubServer.User me = logIn("Ann", "5550101");
        // The provider is enabled and a fix simulated before startHome, so HomeAct's first read
        // finds that position.
        locations().setProviderEnabled(GPS_PROVIDER, true);
        locations().simulateLocation(fix(52.52, 13.40));
        HomeAct home = startHome();
        assertArrayEquals(new double[] {52.52, 13.40}, homePosition(home), 1e-9);

        locations().simulateLocation(fix(48.85, 2.35));
        // The later fix reaches HomeAct's listener, and idling lets the upload and its reply run.
        idle();
        assertEquals(48.85, server.users.get(me.id).lat, 1e-9);
        assertEquals(2.35, server.users.get(me.id).lng, 1e-9);
        // After the reply, HomeAct's fields hold the new fix.
        assertArrayEquals(new double[] {48.85, 2.35}, homePosition(home), 1e-9);
    }

    /** With every provider off, HomeAct offers the location settings. */
    @Test
    public void locationOffPromptsForTheSettings() {
        locations().setProviderEnabled(GPS_PROVIDER, false);
        locations().setProviderEnabled(NETWORK_PROVIDER, false);
        HomeAct home = startHome();
        // Exactly one dialog is shown, so the prompt appears only once.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.gps_settings_message), shadowOf(prompt).getMessage().toString());
        // The positive button starts the system's location-source settings screen.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
    }

    private ShadowLocationManager locations() {
        return shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    private static Location fix(double lat, double lng) {
        // The fixes use GPS_PROVIDER, the provider the first test enables.
        Location location = new Location(GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** HomeAct keeps the position it read in fields of its own. */
    private static double[] homePosition(HomeAct home) throws Exception {
        // The field names must match HomeAct's declared fields; after a rename getDeclaredField
        // throws NoSuchFieldException, and getDouble needs primitive numeric fields.
        Field lat = HomeAct.class.getDeclaredField("latitude"), lng = HomeAct.class.getDeclaredField("longitude");
        lat.setAccessible(true);
        lng.setAccessible(true);
        return new double[] {lat.getDouble(home), lng.getDouble(home)};
    }
}
