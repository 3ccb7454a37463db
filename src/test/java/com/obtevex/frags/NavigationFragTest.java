/*
 * Robolectric tests drive NavigationFrag through HomeAct. Events are created on StubServer as
 * their users would create them. One event is copied into the local database and the home screen
 * is started. The tests then read the map's markers, the chat list and NavigationFrag's static
 * fields. Setup fixes the simulated location, logs Ann in on the device, registers Bob only on the
 * server and opens the database. Helpers push chat messages through GCMIntentService, type and
 * send chat text, and advance the main looper by one refresh period. Server-side calls must come
 * before openMap, because openMap copies the server's event as it is at that moment.
 */
package com.obtevex.frags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.obtevex.AppTestCase;
import com.obtevex.act.GCMIntentService;
import com.obtevex.act.R;
import com.obtevex.beans.Chat;
import com.obtevex.beans.Event;
import com.obtevex.utils.DatabaseHandler;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** An event's map (venue, sharing members) and chat. */
public class NavigationFragTest extends AppTestCase {
    /**
     * me is logged in on the device; bob exists only on the server, so his actions reach the app
     * only through server replies or pushes.
     */
    StubServer.User me, bob;
    DatabaseHandler db;

    @Before
    public void atTrafalgarSquare() {
        simulateLocation(51.508, -0.128);
        me = logIn("Ann", "447700900001");
        bob = server.login("Bob", "447700900002", "");
        db = new DatabaseHandler(context);
    }

    @Test
    public void mapOfAStoredEventShowsItAndASharingMember() throws Exception {
        String picnic = event(me, "Picnic", "on", bob);
        // Bob turns sharing on and reports a position before the map opens, so the first load
        // already finds him.
        call(bob, "visibleUser", "eventId", picnic, "duration", "on");
        call(bob, "updateLocation", "latitude", "51.51", "longitude", "-0.13");
        startHome().findViewById(R.id.invite_tab_tv).performClick();
        ListView invites = (ListView) shown().getView().findViewById(R.id.invite_list);
        // Clicking the first invite row is what opens the event's map here, instead of going
        // through openMap.
        invites.performItemClick(invites.getAdapter().getView(0, null, invites), 0, 0);

        NavigationFrag nav = (NavigationFrag) shown();
        assertEquals("Picnic", text(nav.getView(), R.id.header_tv));
        List<String> markers = markers(nav);
        // The venue marker uses the coordinates event() sends as text; "51.507268" prints back
        // unchanged as a double.
        assertTrue(markers.toString(), markers.contains("Hyde Park@51.507268,-0.16573"));
        assertTrue(markers.toString(), markers.contains("Bob@51.51,-0.13"));
        assertTrue(markers.toString(), markers.contains("Me@51.508,-0.128"));
    }

    /** Members are kept fresh while the map shows: moved, dropped when they stop, not asked when paused. */
    @Test
    public void sharingMembersAreRefreshedWhileShown() throws Exception {
        String picnic = event(me, "Picnic", "on", bob);
        call(bob, "visibleUser", "eventId", picnic, "duration", "on");
        call(bob, "updateLocation", "latitude", "51.51", "longitude", "-0.13");
        // "sent" stores the event as one Ann organised.
        NavigationFrag nav = openMap(picnic, "sent");
        call(bob, "updateLocation", "latitude", "51.52", "longitude", "-0.14");
        // Each refresh() advances the clock by one REFRESH_MILLIS, so one scheduled refresh runs
        // and picks up Bob's new position.
        refresh();
        assertTrue(markers(nav).contains("Bob@51.52,-0.14"));
        call(bob, "visibleUser", "eventId", picnic, "duration", "off");
        refresh();
        // Once sharing is off, the next refresh removes Bob's marker.
        assertFalse(markers(nav).toString().contains("Bob"));
        // While paused, turning sharing back on and waiting a period still shows no Bob, so
        // refreshes stop while paused.
        controller.pause();
        call(bob, "visibleUser", "eventId", picnic, "duration", "on");
        refresh();
        assertFalse(markers(nav).toString().contains("Bob"));
    }

    @Test
    public void chatPushForTheShownEventIsListedAnotherIsOnlyStored() throws Exception {
        // Two events with Bob let a push for the other one (dinner) be told apart from the shown
        // one.
        String picnic = event(me, "Picnic", "on", bob), dinner = event(me, "Dinner", "on", bob);
        NavigationFrag nav = openMap(picnic, "sent");
        nav.getView().findViewById(R.id.chat_tv).performClick();
        // Both chat controls must use the light text colour.
        int light = context.getColor(R.color.text_light); // readable on the blue buttons
        assertEquals(light, ((TextView) nav.getView().findViewById(R.id.chat_tv)).getCurrentTextColor());
        assertEquals(light, ((TextView) nav.getView().findViewById(R.id.send_btn)).getCurrentTextColor());
        push(picnic, "On my way");
        push(dinner, "Table booked");

        ListView chat = (ListView) nav.getView().findViewById(R.id.chat_lv);
        // Only the picnic push reaches the list; the dinner message is only in the database
        // (checked below).
        assertEquals(1, chat.getCount());
        View row = chat.getAdapter().getView(0, null, chat);
        assertEquals("Bob", text(row, R.id.name_tv));
        assertEquals("On my way", text(row, R.id.msg_tv));
        assertEquals("Table booked", db.getAllChats(dinner).get(0).getMessage());

        // A push that arrives while paused marks the stored event as having unread messages.
        controller.pause();
        push(picnic, "Where are you?");
        assertTrue(db.getEvent(picnic, true).hasUnreadMsg());
        controller.resume();
        // After resuming, two clicks on the chat tab leave the unread flag cleared.
        nav.getView().findViewById(R.id.chat_tv).performClick();
        nav.getView().findViewById(R.id.chat_tv).performClick();
        assertFalse(db.getEvent(picnic, true).hasUnreadMsg());
    }

    @Test
    public void sentMessageIsStoredAndShownAsMe() throws Exception {
        String picnic = event(me, "Picnic", "on", bob);
        NavigationFrag nav = openMap(picnic, "sent");
        nav.getView().findViewById(R.id.chat_tv).performClick();
        send(nav, "Hello all");

        // The server records each chat with its text and the sender's userId.
        assertEquals("Hello all", server.chats.get(0).get("message"));
        assertEquals(me.id, server.chats.get(0).get("userId"));
        Chat stored = db.getAllChats(picnic).get(0);
        assertEquals("Hello all", stored.getMessage());
        // An own message is stored with an empty sender name but shown as "me", and the input box
        // is emptied after sending.
        assertEquals("", stored.getFromName());
        ListView chat = (ListView) nav.getView().findViewById(R.id.chat_lv);
        View row = chat.getAdapter().getView(0, null, chat);
        assertEquals("me", text(row, R.id.name_tv));
        assertEquals("Hello all", text(row, R.id.msg_tv));
        assertEquals("", text(nav.getView(), R.id.msg_et));
    }

    /** An empty message sends nothing; one the server refuses is not stored; chat off hides the chat. */
    @Test
    public void emptyOrRefusedMessagesAreNotStored() throws Exception {
        // Bob organises and Ann is a guest, so the event is stored as "received".
        String lunch = event(bob, "Lunch", "on", me);
        NavigationFrag nav = openMap(lunch, "received");
        nav.getView().findViewById(R.id.chat_tv).performClick();
        // Whitespace-only text counts as empty: a toast is shown and the server gets no chat.
        send(nav, "   ");
        assertEquals(context.getString(R.string.toast_no_message), ShadowToast.getTextOfLatestToast());
        assertTrue(server.chats.isEmpty());

        // Once Bob removes Ann on the server, her next send is refused with an alert and nothing
        // is stored locally.
        call(bob, "removeUserfromevent", "eventId", lunch, "friendId", me.id);
        send(nav, "Still on?");
        assertEquals("You are not in this event.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(db.getAllChats(lunch).isEmpty());

        // An event created with chat "off" hides the chat tab.
        nav = openMap(event(bob, "Walk", "off", me), "received");
        assertEquals(View.GONE, nav.getView().findViewById(R.id.chat_tv).getVisibility());
    }

    @Test
    public void detailsOpenTheOrganisersOrGuestsScreenAndVisibleFollowsTheMap() throws Exception {
        String picnic = event(me, "Picnic", "on", bob);
        NavigationFrag nav = openMap(picnic, "sent");
        // The static visible flag and selectedEventId are set while the map shows; visible goes
        // false under EventDetailsFrag and true again after popping back.
        assertTrue(NavigationFrag.visible);
        assertEquals(picnic, NavigationFrag.selectedEventId);
        nav.getView().findViewById(R.id.details_tv).performClick();
        assertTrue(shown() instanceof EventDetailsFrag);
        assertFalse(NavigationFrag.visible);
        controller.get().getSupportFragmentManager().popBackStack();
        assertTrue(shown() instanceof NavigationFrag);
        assertTrue(NavigationFrag.visible);

        // For a received event, details opens GuestEventDetailFrag with the "pop" argument set.
        nav = openMap(event(bob, "Lunch", "on", me), "received");
        nav.getView().findViewById(R.id.details_tv).performClick();
        assertTrue(shown() instanceof GuestEventDetailFrag);
        assertTrue(shown().getArguments().getBoolean("pop"));
    }

    /** Makes the event on the server as its organiser would, chat as given, starting in an hour. */
    private String event(StubServer.User owner, String name, String chat, StubServer.User... guests)
            throws Exception {
        // 3600000 ms is one hour, so the event always lies in the future.
        long start = System.currentTimeMillis() + 3600000;
        StringBuilder ids = new StringBuilder();
        // Guest ids are joined with commas, e.g. "2" and "3" give "2,3"; a comma is only added
        // once the builder is non-empty.
        for (StubServer.User guest : guests) ids.append(ids.length() > 0 ? "," : "").append(guest.id);
        // The code is the upper-cased name (e.g. "PICNIC"); date and time use the default time
        // zone, "timezone" carries the start millis, and the new id is read from eventInfo.
        return call(owner, "createEvent", "name", name, "code", name.toUpperCase(), "venue", "Hyde Park",
                "latitude", "51.507268", "longitude", "-0.16573", "chatStatus", chat, "friend", ids.toString(),
                "date", new SimpleDateFormat("dd/MM/yyyy").format(new Date(start)),
                "time", new SimpleDateFormat("HH:mm").format(new Date(start)), "timezone", "" + start)
                .getJSONObject("eventInfo").getString("id");
    }

    /** Stores the server's event as the only local one; HomeAct's recent-event route opens its map. */
    private NavigationFrag openMap(String serverId, String type) {
        StubServer.Event e = server.events.get(serverId);
        // Emptying the table first makes the copied event the only local one.
        db.emptyEventTable();
        // The organiser's name comes from the server's user record, and the coordinates are parsed
        // from the server's strings.
        db.createEvent(new Event(e.id, e.code, e.userId, server.users.get(e.userId).name,
                Double.parseDouble(e.latitude), Double.parseDouble(e.longitude), e.name, e.date, e.time,
                e.chatStatus, e.venue, "", type, "0", "", "", System.currentTimeMillis(),
                Long.parseLong(e.timezone), false, "no"));
        startHome();
        return (NavigationFrag) shown();
    }

    /** A chatMessage push from Bob, handled by GCMIntentService. */
    private void push(String eventId, String message) {
        // Every push claims to come from "Bob"; GCMIntentService reads the type, message, friend
        // and EventId extras.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "chatMessage")
                .putExtra("message", message).putExtra("friend", "Bob").putExtra("EventId", eventId)
                .putExtra("Eventcreatedon", "2030-01-01 12:00:00");
        // The service is built and handleIntent called directly; idle() then runs whatever it
        // posted to the main thread.
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
        idle();
    }

    private void send(NavigationFrag nav, String message) {
        ((EditText) nav.getView().findViewById(R.id.msg_et)).setText(message);
        nav.getView().findViewById(R.id.send_btn).performClick();
        idle();
    }

    private static void refresh() {
        // idleFor moves the main looper's clock, firing callbacks due within one refresh period.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(NavigationFrag.REFRESH_MILLIS));
    }

    /** Each marker on the event's map as "title@lat,lng". */
    @SuppressWarnings("unchecked")
    static List<String> markers(NavigationFrag nav) throws Exception {
        Field field = GoogleMap.class.getDeclaredField("markers");
        field.setAccessible(true);
        List<String> out = new ArrayList<>();
        for (Marker m : (List<Marker>) field.get(nav.map))
            out.add(m.getTitle() + "@" + m.getPosition().latitude + "," + m.getPosition().longitude);
        return out;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
