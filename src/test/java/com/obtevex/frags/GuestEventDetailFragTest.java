/*
 * Exercises the guest's GuestEventDetailFrag. openAsGuest registers the organiser on the stub
 * server, logs the guest in on the device and creates an event. It then sets the guest's stored
 * sharing duration and opens the event from the first row of the Invites tab. Tests read the
 * guest's duration and setAt from the server to tell what the screen sent, and check how the
 * event's chat status governs location sharing. The guest, home and eventId fields are set there
 * and used by the click and sharing helpers.
 */
package com.obtevex.frags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obtevex.AppTestCase;
import com.obtevex.act.HomeAct;
import com.obtevex.act.R;


import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The guest's event details, reached from the invites list's received row. */
public class GuestEventDetailFragTest extends AppTestCase {
    StubServer.User guest;
    HomeAct home;
    String eventId;

    /** Olga organises "Picnic" with Gus (logged in here) as guest, then Gus opens it from the Invites tab. */
    private void openAsGuest(String chatStatus, String guestSharing) throws Exception {
        StubServer.User organiser = server.login("Olga", "5550001", "");
        guest = logIn("Gus", "5550002");
        eventId = call(organiser, "createEvent", "name", "Picnic", "code", "PIC1", "venue", "Park", "latitude", "52.5",
                "longitude", "13.4", "date", "01/06/2030", "time", "18:30", "setreminder", "15", "chatStatus", chatStatus,
                "timezone", "" + (System.currentTimeMillis() + 2 * 24 * 3600 * 1000L), "syn", "off", "friend", guest.id)
                .getJSONObject("eventInfo").getString("id");
        // Written on the server before the screen opens, so the screen starts from this value
        // without having sent it.
        server.events.get(eventId).members.get(guest.id).duration = guestSharing;

        home = startHome();
        click(R.id.invite_tab_tv);
        ListView list = (ListView) home.findViewById(R.id.invite_list);
        // For the guest this row opens the details directly; the organiser's row opens the map.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(shown() instanceof GuestEventDetailFrag);
    }

    private void click(int id) {
        home.findViewById(id).performClick();
        idle();
    }

    private String sharing() {
        // The guest's sharing value on this event, as the server stores it.
        return server.events.get(eventId).members.get(guest.id).duration;
    }

    @Test
    public void guestSharesLocationSeesThePictureAndOpensTheMap() throws Exception {
        openAsGuest("on", "");
        assertEquals("Picnic", ((TextView) home.findViewById(R.id.event_name_tv)).getText().toString());
        assertEquals("by: Olga", ((TextView) home.findViewById(R.id.admin_tv)).getText().toString());
        assertEquals("PIC1", ((TextView) home.findViewById(R.id.code_tv)).getText().toString());

        // With nothing stored, turning the switch on sends "30".
        click(R.id.location_switch_iv);
        assertEquals("30", sharing());

        click(R.id.event_pic_iv);
        Dialog full = ShadowDialog.getLatestDialog();
        assertTrue(full.isShowing());
        // The full-size dialog shows the very drawable of the small picture, not a second copy.
        assertSame(((ImageView) home.findViewById(R.id.event_pic_iv)).getDrawable(),
                ((ImageView) full.findViewById(R.id.full_image)).getDrawable());
        full.findViewById(R.id.close_iv).performClick();
        assertFalse(full.isShowing());

        click(R.id.view_btn);
        assertTrue(shown() instanceof NavigationFrag);
    }

    /** Each radio sends its duration and the switch sends "off"; a stored duration shows without sending. */
    @Test
    public void sharingChoicesReachTheServer() throws Exception {
        openAsGuest("on", "on");
        assertTrue(home.findViewById(R.id.location_switch_iv).isSelected());
        assertTrue(((RadioButton) home.findViewById(R.id.visible_till_the_app_on)).isChecked());
        // setAt still at 0 shows the stored "on" was only displayed.
        assertEquals(0, server.events.get(eventId).members.get(guest.id).setAt);

        click(R.id.visible_for_fortyfiveminute);
        assertEquals("45", sharing());
        click(R.id.visible_till_reach_the_location);
        assertEquals("reach", sharing());
        click(R.id.visible_for_fifteenminute);
        // The fifteen-minute radio is the one that sends "30".
        assertEquals("30", sharing());
        click(R.id.visible_till_the_app_on);
        assertEquals("on", sharing());
        click(R.id.location_switch_iv);
        assertEquals("off", sharing());
        assertFalse(home.findViewById(R.id.location_switch_iv).isSelected());
    }

    /** With the event's chat off, sharing shows off, its choices are disabled and the switch sends nothing. */
    @Test
    public void chatOffEventKeepsSharingOff() throws Exception {
        openAsGuest("off", "on");
        // Chat off overrides the stored "on" sharing.
        assertFalse(home.findViewById(R.id.location_switch_iv).isSelected());
        for (int id : new int[] {R.id.visible_for_fifteenminute, R.id.visible_for_fortyfiveminute,
                R.id.visible_till_reach_the_location, R.id.visible_till_the_app_on})
            assertFalse(home.findViewById(id).isEnabled());

        click(R.id.location_switch_iv);
        // The switch click changes nothing on the server: the duration stays "on" and setAt stays
        // 0.
        assertEquals("on", sharing());
        assertEquals(0, server.events.get(eventId).members.get(guest.id).setAt);
        assertFalse(home.findViewById(R.id.location_switch_iv).isSelected());
    }

    /** Opened from the event's map, View map goes back to that map rather than stacking another. */
    @Test
    public void viewMapReturnsToTheMapItCameFrom() throws Exception {
        openAsGuest("on", "");
        click(R.id.view_btn);
        // Kept so the return trip can be checked for this exact fragment.
        NavigationFrag map = (NavigationFrag) shown();
        click(R.id.details_tv);
        assertTrue(shown() instanceof GuestEventDetailFrag);
        click(R.id.view_btn);
        // The same instance, not a new one, shows that the screen returned to the map instead of
        // stacking another.
        assertSame(map, shown());
    }
}
