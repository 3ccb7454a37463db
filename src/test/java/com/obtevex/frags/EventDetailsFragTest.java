/*
 * Exercises the organiser's EventDetailsFrag against the stub server. organiseEvent logs the
 * organiser in on the device, registers a guest only on the server and creates an event through
 * the server API. openDetails then walks from the Invites tab through NavigationFrag's details
 * button. Tests act on the screen and read back the server member's sharing duration, the member
 * list or the DatabaseHandler copy. The helpers set the home, organiser and guest fields for the
 * helpers after them, so openDetails needs home already started.
 */
package com.obtevex.frags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obtevex.AppTestCase;
import com.obtevex.act.HomeAct;
import com.obtevex.act.R;
import com.obtevex.beans.Event;
import com.obtevex.utils.DatabaseHandler;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The organiser's event details, reached from the Invites tab through the event's map. */
public class EventDetailsFragTest extends AppTestCase {
    /**
     * Milliseconds in one day, used to place the event two days ahead.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;

    StubServer.User organiser, guest;
    HomeAct home;

    /** Olga (logged in here) organises "Picnic" in two days with Gus as guest; returns the server event id. */
    private String organiseEvent() throws Exception {
        organiser = logIn("Olga", "5550001");
        guest = server.login("Gus", "5550002", "");
        // "timezone" carries the current time plus two days in milliseconds. "friend" holds the
        // invitees' server ids, comma-separated.
        return call(organiser, "createEvent", "name", "Picnic", "code", "PIC1", "venue", "City Park", "latitude", "52.5",
                "longitude", "13.4", "date", "01/06/2030", "time", "18:30", "setreminder", "15", "chatStatus", "on",
                "timezone", "" + (System.currentTimeMillis() + 2 * DAY), "syn", "off", "friend", guest.id)
                .getJSONObject("eventInfo").getString("id");
    }

    /** Opens the Invites tab (its "invitation" refresh stores the event), taps the event's row, then the map's details button. */
    private void openDetailsFromMap() {
        home = startHome();
        openDetails();
    }

    private void openDetails() {
        home.findViewById(R.id.invite_tab_tv).performClick();
        idle();
        ListView list = (ListView) home.findViewById(R.id.invite_list);
        // The first idle lets the tab switch and its refresh finish. The second lays out the list
        // so that getChildAt(0) has a row to tap.
        idle();
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(shown() instanceof NavigationFrag);
        home.findViewById(R.id.details_tv).performClick();
        assertTrue(shown() instanceof EventDetailsFrag);
    }

    /** Screens left earlier must not fight the one shown over the footer: the details hide it, the home map shows it. */
    @Test(timeout = 120000)
    public void footerFollowsTheScreenShown() throws Exception {
        organiseEvent();
        home = startHome();
        // Visiting settings and then the report screen leaves earlier screens behind, which is the
        // case this test needs.
        click(R.id.setting_tab_tv);
        click(R.id.report_tv);
        assertTrue(shown() instanceof ReportFrag);
        openDetails();
        assertEquals(View.GONE, home.findViewById(R.id.footer).getVisibility());
        click(R.id.home_tab_tv);
        assertTrue(shown() instanceof ObteVexFrag);
        // Forces a layout pass, so anything that reacts to layout has run before the footer's
        // visibility is read.
        home.findViewById(R.id.frame_container).requestLayout();
        idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.footer).getVisibility());
    }

    private void click(int id) {
        home.findViewById(id).performClick();
        idle();
    }

    private String sharing(String eventId, StubServer.User user) {
        // The sharing value the server stores on that user's member entry for the event.
        return server.events.get(eventId).members.get(user.id).duration;
    }

    /** The invitees dialog's list, laid out, after tapping the invitees field. */
    private ListView openInvitees() {
        click(R.id.invite_et);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = (ListView) dialog.findViewById(R.id.invites_lv);
        // The dialog's list has no child rows until it is laid out, so it idles before the caller
        // uses getChildAt.
        idle();
        return list;
    }

    /** Long-presses the row, taps its Remove button and confirms. */
    private void removeRow(ListView list, int position) {
        // The long-press listener is called directly with the row view. That press is what reveals
        // the row's delete button checked next.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, 0);
        idle();
        View remove = list.getChildAt(position).findViewById(R.id.btn_delete);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.yes_btn).performClick();
        // Idling after yes lets the removal request and its reply finish before the caller checks
        // the server.
        idle();
    }

    @Test
    public void organiserRemovesAnInviteeFromTheEvent() throws Exception {
        String eventId = organiseEvent();
        openDetailsFromMap();
        assertEquals("Picnic", ((EditText) home.findViewById(R.id.event_name_et)).getText().toString());
        assertEquals("PIC1", ((EditText) home.findViewById(R.id.invite_code_et)).getText().toString());

        ListView invitees = openInvitees();
        // The organiser is not listed among the invitees, so the single guest is the only row.
        assertEquals(1, invitees.getAdapter().getCount());
        assertEquals("Gus", ((TextView) invitees.getChildAt(0).findViewById(R.id.name_tv)).getText().toString());
        removeRow(invitees, 0);

        assertFalse(server.events.get(eventId).members.containsKey(guest.id));
        // Removal touches only the guest's entry, and the organiser stays a member.
        assertTrue(server.events.get(eventId).members.containsKey(organiser.id));
    }

    /** Each radio sends its duration, the switch sends "30" on and "off" off; a stored duration is shown without sending. */
    @Test
    public void sharingChoicesReachTheServer() throws Exception {
        String eventId = organiseEvent();
        // Stored on the server before the screen opens, so the screen must show 45 without sending
        // it.
        server.events.get(eventId).members.get(organiser.id).duration = "45";
        openDetailsFromMap();
        RadioGroup group = (RadioGroup) home.findViewById(R.id.visibility_group);
        assertTrue(home.findViewById(R.id.location_switch_iv).isSelected());
        assertEquals(R.id.visible_for_fortyfiveminute, group.getCheckedRadioButtonId());
        // setAt still at 0 shows that displaying the stored duration sent nothing.
        assertEquals(0, server.events.get(eventId).members.get(organiser.id).setAt);

        click(R.id.location_switch_iv);
        assertEquals("off", sharing(eventId, organiser));
        assertFalse(home.findViewById(R.id.location_switch_iv).isSelected());
        // Switching off clears the radio group, so no button is checked.
        assertEquals(-1, group.getCheckedRadioButtonId());
        click(R.id.location_switch_iv);
        // Switching back on sends "30" and checks visible_for_fifteenminute, the radio that stands
        // for that value.
        assertEquals("30", sharing(eventId, organiser));
        assertEquals(R.id.visible_for_fifteenminute, group.getCheckedRadioButtonId());
        click(R.id.visible_till_reach_the_location);
        assertEquals("reach", sharing(eventId, organiser));
        click(R.id.visible_till_the_app_on);
        assertEquals("on", sharing(eventId, organiser));
        click(R.id.visible_for_fortyfiveminute);
        assertEquals("45", sharing(eventId, organiser));
        assertTrue(home.findViewById(R.id.location_switch_iv).isSelected());

        // Switched off, the server hears "off" while the stored event keeps its last duration.
        click(R.id.location_switch_iv);
        assertEquals("off", sharing(eventId, organiser));
        // The local event stores the off state as visibility "0" and keeps "45" as its duration.
        Event stored = new DatabaseHandler(context).getEvent(eventId, true);
        assertEquals("0", stored.getVisibility());
        assertEquals("45", stored.getVisibilityDuration());
    }

    /** A row recycled for another invitee keeps that invitee's picture when the earlier invitee's download ends last. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    public void recycledInviteeRowKeepsItsOwnPicture() throws Exception {
        organiser = logIn("Olga", "5550001");
        guest = server.login("Gus", "5550002", "");
        StubServer.User hana = server.login("Hana", "5550003", "");
        uploadPicture(guest, "src/main/res/drawable/take_a_tour_0.png"); // 90 px wide
        // Two guests are invited so the invitees list has two rows, and one row can be recycled
        // into the other.
        call(organiser, "createEvent", "name", "Picnic", "code", "PIC1", "venue", "City Park", "latitude", "52.5",
                "longitude", "13.4", "date", "01/06/2030", "time", "18:30", "setreminder", "15", "chatStatus", "on",
                "timezone", "" + (System.currentTimeMillis() + 2 * DAY), "syn", "off", "friend", guest.id + "," + hana.id);
        openDetailsFromMap();

        ListAdapter adapter = openInvitees().getAdapter();
        // Row 0 is built for the first guest, whose picture download starts here.
        View row = adapter.getView(0, null, null);
        assertEquals("Gus", ((TextView) row.findViewById(R.id.name_tv)).getText().toString());
        // The same view is rebound to the second guest before that download ends, as a scrolling
        // list would recycle it.
        adapter.getView(1, row, null);
        assertEquals("Hana", ((TextView) row.findViewById(R.id.name_tv)).getText().toString());
        idle(); // Gus's download ends now
        // The late download must not land in the recycled row, so its picture must not be the 90
        // px image.
        assertNotEquals(90, ((ImageView) row.findViewById(R.id.pic_iv)).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void removalFailureReplyIsShown() throws Exception {
        String eventId = organiseEvent();
        openDetailsFromMap();
        ListView invitees = openInvitees();
        // The member is deleted on the server first, so the removal request gets a failure reply.
        server.events.get(eventId).members.remove(guest.id); // removed meanwhile, on another device
        removeRow(invitees, 0);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertEquals("This person is not in the event.", shadowOf(alert).getMessage().toString());
    }

    /** View map opens the event's map; back on the details, Edit opens the event form filled with the event. */
    @Test
    public void viewMapAndEditOpenTheirScreens() throws Exception {
        organiseEvent();
        openDetailsFromMap();
        click(R.id.view_btn);
        assertTrue(shown() instanceof NavigationFrag);
        // The map's header carries the event name, which shows that the right event was opened.
        assertEquals("Picnic", ((TextView) home.findViewById(R.id.header_tv)).getText().toString());

        // Back pops the map and returns to the details screen it came from.
        home.onBackPressed();
        assertTrue(shown() instanceof EventDetailsFrag);
        click(R.id.edit_tv);
        assertTrue(shown() instanceof InvitationFrag);
        // The edit form opens already filled with the event's name.
        assertEquals("Picnic", ((EditText) home.findViewById(R.id.event_name_et)).getText().toString());
    }
}
