/*
 * Robolectric tests cover the home map screen's place search, event-code box and instant invite.
 * Each test simulates a location and logs Ann in, then sets up other users, events, contacts or
 * groups on StubServer or in the local database. It clicks through HomeAct's first screen and
 * checks the shown fragment, toasts, dialogs and the server's records. befriend makes a user a
 * friend by having them invite Ann to an event. openFriendsDialog opens the instant-invite picker
 * through the instant button.
 */
package com.obtevex.frags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obtevex.AppTestCase;
import com.obtevex.act.R;
import com.obtevex.beans.Contact;
import com.obtevex.beans.Group;
import com.obtevex.utils.DatabaseHandler;
import com.obtevex.utils.MyConstants;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubcalendar.CalendarProvider;
import stubserver.StubServer;

/** The home map's place search, invite code box and instant invite. */
public class ObteVexFragTest extends AppTestCase {
    StubServer.User me;

    @Before
    public void atTrafalgarSquare() {
        simulateLocation(51.508, -0.128);
        me = logIn("Ann", "447700900001");
    }

    @Test
    public void searchListsPlacesAndAChoiceOpensTheEventForm() {
        startHome();
        // "market" yields three places; each row is the name and address joined by a newline.
        ListView places = search("market");
        assertEquals(3, places.getCount());
        assertEquals("Covent Garden Market\nThe Market Building, Covent Garden", places.getItemAtPosition(0));

        places.performItemClick(places.getAdapter().getView(0, null, places), 0, 0);
        assertTrue(shown() instanceof InvitationFrag);
        // After a choice, 400 ms lets InvitationFrag fill the venue, which joins name and address
        // with ", ".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("Covent Garden Market, The Market Building, Covent Garden",
                text(shown().getView(), R.id.venue_et));
    }

    @Test
    public void searchWithoutPlacesOrReplyShowsAToast() throws Exception {
        startHome();
        // With no places found, the list is hidden and a toast explains why.
        assertEquals(View.GONE, search("atlantis").getVisibility());
        assertEquals(context.getString(R.string.toast_no_places_found), ShadowToast.getTextOfLatestToast());
        // With the server stopped, the search fails with network_error; it is then restarted on
        // the same port for the rest of the run.
        server.stop();
        search("market");
        assertEquals(context.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        server = StubServer.start(server.port());
    }

    @Test
    public void codeFromTheBoxIsRedeemedOnTheInvitesScreen() throws Exception {
        StubServer.User bob = logInElsewhere("Bob", "447700900002");
        // On a fresh server this is the first event, so its id is "1", as the assertions below
        // expect.
        call(bob, "createEvent", "name", "Picnic", "code", "PICNIC", "date", "01/01/2030", "time", "12:00",
                "latitude", "51.5", "longitude", "-0.1", "venue", "Hyde Park", "timezone", "1893499200000");
        // The stub calendar provider receives the event because the calendar switch is clicked
        // before redeeming the code.
        CalendarProvider calendar = registerCalendar();
        startHome();
        View home = shown().getView();
        ((EditText) home.findViewById(R.id.code_et)).setText("PICNIC");
        home.findViewById(R.id.cal_switch_iv).performClick();
        home.findViewById(R.id.code_btn).performClick();

        assertTrue(shown() instanceof InviteFrag);
        assertTrue(server.events.get("1").members.containsKey(me.id));
        // A redeemed code stores the event locally as "received", and Ann becomes a member on the
        // server.
        assertEquals("received", new DatabaseHandler(context).getEvent("1", true).getType());
        assertEquals(1, calendar.query(CalendarContract.Events.CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void anEmptyCodeShowsAToast() {
        startHome();
        // An empty box only shows a toast; the screen stays on ObteVexFrag.
        shown().getView().findViewById(R.id.code_btn).performClick();
        assertEquals(context.getString(R.string.toast_no_event_code), ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof ObteVexFrag);
    }

    @Test
    public void instantInviteReachesThePickedFriendsInvites() throws Exception {
        StubServer.User bob = befriend("Bob", "447700900002");
        startHome();
        ListView friends = openFriendsDialog();
        assertEquals("Bob", rowName(friends, 0));
        // Clicking Bob's row picks him, and Done sends the instant invite and opens its map.
        friends.getAdapter().getView(0, null, friends).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.done_btn).performClick();

        NavigationFrag nav = (NavigationFrag) shown();
        assertEquals(context.getString(R.string.instant_event_name), text(nav.getView(), R.id.header_tv));
        // The instant event's own marker is "My location" at the simulated position.
        assertTrue(NavigationFragTest.markers(nav).contains("My location@51.508,-0.128"));
        // Bob's invite is read from the first entry of "Recieveinvite" in element 1 of "Invites";
        // the field names are the server's own spelling.
        JSONObject received = call(bob, "invitation").getJSONArray("Invites").getJSONObject(1)
                .getJSONArray("Recieveinvite").getJSONObject(0);
        assertEquals(nav.selectedEvent.getEventId(), received.getString("id"));
        // The venue is prefixed with TYPE_INSTANT, and the latitude is the simulated position as
        // text.
        assertTrue(received.getString("venue").startsWith(MyConstants.TYPE_INSTANT));
        assertEquals("51.508", received.getString("latitude"));
    }

    /** Groups (database) come first and send their members; no pick sends nothing; failures show. */
    @Test
    public void instantInviteRules() throws Exception {
        startHome();
        // Without any friends, the instant button only shows a toast.
        shown().getView().findViewById(R.id.instant_btn).performClick();
        idle();
        assertEquals(context.getString(R.string.toast_no_friends_found), ShadowToast.getTextOfLatestToast());

        StubServer.User bob = befriend("Bob", "447700900002");
        // Cy shares no event with Ann, so he is reachable only through the local contact and the
        // group.
        StubServer.User cy = logInElsewhere("Cy", "447700900003");
        DatabaseHandler db = new DatabaseHandler(context);
        db.addContact(new Contact("Cy", "", "", "", false, cy.id));
        db.addContact(new Contact("Bob", "", "", "", false, bob.id));
        Group group = new Group("Team");
        // getContact takes the numeric form of the server's string id.
        group.addContact(db.getContact(Integer.parseInt(cy.id)));
        group.addContact(db.getContact(Integer.parseInt(bob.id)));
        db.addGroup(group);

        ListView friends = openFriendsDialog();
        // Done with nothing picked sends nothing: only befriend's event exists, and the screen
        // stays on ObteVexFrag.
        ShadowDialog.getLatestDialog().findViewById(R.id.done_btn).performClick();
        idle();
        assertEquals(1, server.events.size());
        assertTrue(shown() instanceof ObteVexFrag);

        friends = openFriendsDialog();
        // Groups come before friends, so row 0 is "Team".
        assertEquals("Team", rowName(friends, 0));
        friends.getAdapter().getView(0, null, friends).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.done_btn).performClick();
        assertTrue(shown() instanceof NavigationFrag);
        // The expected text assumes the members map keeps Ann first and then the group's contacts
        // in the order they were added.
        assertEquals("[" + me.id + ", " + cy.id + ", " + bob.id + "]",
                server.events.get("2").members.keySet().toString());

        // Changing the token on the server's user record makes the next request fail with the
        // session-expired alert; back_tv first returns to the home screen.
        me.token = "expired";
        shown().getView().findViewById(R.id.back_tv).performClick();
        shown().getView().findViewById(R.id.instant_btn).performClick();
        idle();
        assertEquals("Your session has expired. Please log in again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private StubServer.User logInElsewhere(String name, String phone) {
        return server.login(name, phone, "");
    }

    /** A friend is a user who shares an event with you: this one invited you to one. */
    private StubServer.User befriend(String name, String phone) throws Exception {
        StubServer.User friend = logInElsewhere(name, phone);
        // The code includes the phone so each friend's event code differs; the past date keeps it
        // out of the way of the instant event.
        call(friend, "createEvent", "name", "Lunch", "code", "LUNCH" + phone, "friend", me.id, "date",
                "01/01/2020", "time", "12:00", "timezone", "1577880000000");
        return friend;
    }

    private ListView search(String query) {
        View home = shown().getView();
        ((EditText) home.findViewById(R.id.search_et)).setText(query);
        home.findViewById(R.id.search_btn).performClick();
        idle();
        return (ListView) home.findViewById(R.id.places_lv);
    }

    private ListView openFriendsDialog() {
        shown().getView().findViewById(R.id.instant_btn).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (ListView) dialog.findViewById(R.id.frnd_lv);
    }

    private static String rowName(ListView list, int position) {
        return text(list.getAdapter().getView(position, null, list), R.id.name_tv);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
