/*
 * Exercises the Invites list in HomeAct under Robolectric against the stub server: events are made
 * through createEvent calls in serverEvent, drafts go straight into the DatabaseHandler, and then
 * the Invites tab is opened and its rows read back by name. Rows are built from the list adapter
 * by index, so openRow, longPress and delete all find a row through rows() and index(). Logged-in
 * tests call loggedIn first; logged-out ones add drafts before startHome so the first load
 * includes them. receivers() reads LocalBroadcastManager's private map by reflection to count
 * registered receivers.
 */
package com.obtevex.frags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obtevex.AppTestCase;
import com.obtevex.act.HomeAct;
import com.obtevex.act.R;
import com.obtevex.beans.Event;
import com.obtevex.utils.DatabaseHandler;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The invites list. */
public class InviteFragTest extends AppTestCase {
    /**
     * One hour in milliseconds, for event times relative to now.
     */
    private static final long HOUR = 3_600_000L;
    private HomeAct home;
    private StubServer.User alice, bob;

    /** Alice is invited to Bob's picnic, opens the Invites tab, finds it under Received and opens it. */
    @Test
    public void invitedUserSeesTheEventAndOpensIt() throws Exception {
        loggedIn();
        serverEvent(bob, "Picnic", "Park", System.currentTimeMillis() + 48 * HOUR, alice.id);
        // Counted before the list is first shown, to compare after leaving it.
        int receivers = receivers().size();
        openInvites();
        assertEquals(List.of("Picnic"), rows());
        // getChildAt takes the laid-out row on screen, so its width is real, unlike the
        // adapter-built views of rows().
        View laidOut = list().getChildAt(0); // unread: "New" at the right leaves the name its room
        assertEquals(View.VISIBLE, laidOut.findViewById(R.id.unread_tv).getVisibility());
        assertTrue(laidOut.findViewById(R.id.name_tv).getWidth() > 0);
        click(R.id.received_tv);
        assertEquals(List.of("Picnic"), rows());
        Fragment opened = openRow("Picnic");
        assertTrue(opened instanceof GuestEventDetailFrag);
        // The opened screen receives the event as a parcelable argument under event.
        assertEquals("Picnic", ((Event) opened.getArguments().getParcelable("event")).getName());
        click(R.id.setting_tab_tv); // the list, shown twice, is left: no refresh receiver of it stays
        // Equal counts mean each receiver the list registered was removed again.
        assertEquals(receivers, receivers().size());
    }

    /** parseJson: new and changed received events are unread, sent ones are kept, received ones gone from the server are swept. */
    @Test
    public void invitationMergesRepliesAndSweepsReceivedEventsGone() throws Exception {
        loggedIn();
        long later = System.currentTimeMillis() + 48 * HOUR;
        StubServer.Event picnic = serverEvent(bob, "Picnic", "Park", later, alice.id);
        StubServer.Event quiz = serverEvent(bob, "Quiz", "Pub", later + HOUR, alice.id);
        // Alice's own event with no friends, which the merge files as sent.
        StubServer.Event dinner = serverEvent(alice, "Dinner", "Home", later + 2 * HOUR, "");
        draft("Plan", "Somewhere");
        openInvites();
        DatabaseHandler db = new DatabaseHandler(context);
        // The received event arrives unread, with its owner Bob as the contact.
        assertTrue(db.getEvent(picnic.id, true).isUnread());
        assertEquals("received", db.getEvent(picnic.id, true).getType());
        assertEquals("Bob", db.getEvent(picnic.id, true).getContacts().get(0).getName());
        assertFalse(db.getEvent(dinner.id, true).isUnread());
        click(R.id.sent_tv);
        // Sent holds Alice's own event and the local draft.
        assertEquals(List.of("Dinner", "Plan"), rows());
        click(R.id.received_tv);
        assertEquals(List.of("Picnic", "Quiz"), rows());

        // Both are marked read first, so an unread flag after the next load comes from the
        // server's change.
        db.setEventUnreadStatus(picnic.id, false);
        db.setEventUnreadStatus(quiz.id, false);
        picnic.name = "Big picnic";
        server.events.remove(quiz.id);
        // Quiz was received and Dinner sent; both are now gone from the server.
        server.events.remove(dinner.id);
        openInvites();
        Event merged = db.getEvent(picnic.id, true);
        assertEquals("Big picnic", merged.getName());
        assertTrue(merged.isUnread());
        // The gone received event is deleted locally while the gone sent one is kept.
        assertNull(db.getEvent(quiz.id, true));
        assertNotNull(db.getEvent(dinner.id, true));
        // The All list merges received, sent and draft rows.
        assertEquals(List.of("Big picnic", "Dinner", "Plan"), rows());
    }

    /** Row routing by type and time; a row with its delete option open only closes it. */
    @Test
    public void rowsOpenByTypeAndTime() throws Exception {
        loggedIn();
        long now = System.currentTimeMillis();
        // Received and two hours past: still listed, and opened as details without the map.
        serverEvent(bob, "Lunch", "Cafe", now - 2 * HOUR, alice.id);
        serverEvent(alice, "Brunch", "Cafe", now - 8 * HOUR, bob.id); // over: not listed, so not stored again as a draft
        // The @InStAnT venues mark the rows that route differently below.
        serverEvent(bob, "Meetup", "@InStAnT here", now + HOUR, alice.id);
        serverEvent(alice, "Dinner", "Home", now + 3 * HOUR, bob.id);
        draft("Plan", "Somewhere");
        draft("Quick", "@InStAnT there");
        openInvites();

        Fragment lunch = openRow("Lunch");
        assertTrue(lunch instanceof GuestEventDetailFrag);
        assertTrue(lunch.getArguments().getBoolean("hide_map"));
        // A received event with an @InStAnT venue, an hour ahead, opens the map screen.
        assertTrue(openRow("Meetup") instanceof NavigationFrag);
        Fragment dinner = openRow("Dinner");
        assertTrue(dinner instanceof NavigationFrag);
        // The map screen gets the event id as an argument and the event is found in the database
        // with it.
        assertEquals("Dinner", new DatabaseHandler(context).getEvent(dinner.getArguments().getString("id"), false).getName());
        Fragment plan = openRow("Plan");
        assertTrue(plan instanceof InvitationFrag);
        assertTrue(plan.getArguments().getBoolean("isDraft"));
        // A draft with an @InStAnT venue opens nothing and the list stays shown.
        assertTrue(openRow("Quick") instanceof InviteFrag);
        openInvites();
        click(R.id.sent_tv);
        assertFalse(rows().contains("Brunch"));

        longPress("Dinner");
        assertEquals(View.VISIBLE, row("Dinner").findViewById(R.id.btn_delete).getVisibility());
        // While the delete option is open a tap closes it instead of opening the row.
        assertTrue(openRow("Dinner") instanceof InviteFrag);
        assertEquals(View.GONE, row("Dinner").findViewById(R.id.btn_delete).getVisibility());
    }

    /** addfriend: a good code joins the event (calendar entry while the toggle is on); a wrong one, or one in another case, shows the server's failure. */
    @Test
    public void redeemingACode() throws Exception {
        loggedIn();
        registerCalendar();
        StubServer.Event picnic = serverEvent(bob, "Picnic", "Park", System.currentTimeMillis() + 48 * HOUR, "");
        StubServer.Event quiz = serverEvent(bob, "Quiz", "Pub", System.currentTimeMillis() + 50 * HOUR, "");
        openInvites();
        // Events with no friends aren't Alice's, so the list is empty until a code is redeemed.
        assertEquals(List.of(), rows());

        // The code is the upper-case event name, redeemed with the calendar toggle left on.
        redeem("PICNIC", true);
        assertTrue(picnic.members.containsKey(alice.id));
        assertEquals("received", new DatabaseHandler(context).getEvent(picnic.id, true).getType());
        assertEquals(List.of("Picnic"), rows());
        // The calendar holds only the event redeemed with the toggle on.
        assertEquals(List.of("Picnic"), calendarTitles());

        redeem("QUIZ", false);
        assertTrue(quiz.members.containsKey(alice.id));
        // QUIZ was joined with the toggle off, so no calendar entry was added.
        assertEquals(List.of("Picnic"), calendarTitles());

        // Lower case matches no code, so the alert shows the server's message and the list is
        // unchanged.
        redeem("quiz", true);
        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(failure.isShowing());
        assertEquals("No event found for this code.", shadowOf(failure).getMessage().toString());
        assertEquals(List.of("Picnic", "Quiz"), rows());

        // Blank input is refused with a toast before any request.
        redeem("   ", true);
        assertEquals("Please enter code", ShadowToast.getTextOfLatestToast());
    }

    /** A row whose time was kept as the server sent it ("18:30") is listed with the others, not dropped with the list. */
    @Test
    public void rowWithAnUnconvertedTimeIsListed() {
        draft("Plan", "Somewhere");
        // A second draft whose time is 18:30 rather than the 12-hour form of the other draft.
        new DatabaseHandler(context).createDraft(new Event("", "QUIZ", "", "", 0, 0, "Quiz", "01/01/2099", "18:30",
                "on", "Pub", "", "draft", "0", "", "", System.currentTimeMillis(), 0, false, "no"));
        // Started logged out after both drafts exist, so the first load includes them.
        home = startHome();
        openInvites();
        assertEquals(2, rows().size());
    }

    /** Long-press then delete: a server event through deleteEvent, a draft locally. */
    @Test
    public void deletingRowsWhenLoggedIn() throws Exception {
        loggedIn();
        StubServer.Event dinner = serverEvent(alice, "Dinner", "Home", System.currentTimeMillis() + 48 * HOUR, bob.id);
        StubServer.Event picnic = serverEvent(bob, "Picnic", "Park", System.currentTimeMillis() + 50 * HOUR, alice.id);
        draft("Plan", "Somewhere");
        openInvites();

        delete("Dinner");
        // Alice's own event is deleted on the server and locally, with the removed toast.
        assertFalse(server.events.containsKey(dinner.id));
        assertNull(new DatabaseHandler(context).getEvent(dinner.id, true));
        assertEquals(context.getString(R.string.toast_event_removed), ShadowToast.getTextOfLatestToast());
        delete("Picnic");
        // Deleting a received event takes Alice off its members rather than removing the event.
        assertFalse(picnic.members.containsKey(alice.id));
        delete("Plan");
        // The draft is removed from the local table only.
        assertEquals(0, new DatabaseHandler(context).getAllDrafts().size());
        openInvites();
        // Reloading from the server brings none of the three back.
        assertEquals(List.of(), rows());
    }

    /** Logged out: only the All tab, no code entry, local rows only, deleted locally. */
    @Test
    public void loggedOutShowsLocalRowsAndDeletesLocally() throws Exception {
        draft("Plan", "Somewhere");
        home = startHome();
        openInvites();
        // Sent, Received, code entry and its help icon are all hidden.
        for (int id : new int[] {R.id.sent_tv, R.id.received_tv, R.id.get_event_tv, R.id.q_mark_iv})
            assertEquals(View.GONE, home.findViewById(id).getVisibility());
        assertEquals(List.of("Plan"), rows());
        delete("Plan");
        assertEquals(List.of(), rows());
        // Reopening reads the database again and the draft stays gone.
        openInvites();
        assertEquals(List.of(), rows());
        assertEquals(0, new DatabaseHandler(context).getAllDrafts().size());
    }

    // ---- helpers ----

    private void loggedIn() {
        alice = logIn("Alice", "5550001");
        bob = server.login("Bob", "5550002", "");
        home = startHome();
    }

    private void openInvites() {
        click(R.id.invite_tab_tv);
        assertTrue(shown() instanceof InviteFrag);
    }

    /** The receivers registered with the app's LocalBroadcastManager. */
    private Map<?, ?> receivers() throws ReflectiveOperationException {
        // mReceivers is a private field of the support library's LocalBroadcastManager, so it is
        // read by reflection.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        return (Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(context));
    }

    private void click(int id) {
        home.findViewById(id).performClick();
        idle();
    }

    private ListView list() {
        return (ListView) home.findViewById(R.id.invite_list);
    }

    private int index(String name) {
        int i = rows().indexOf(name);
        // Fails with the current names when the row is missing.
        assertTrue("no row " + name + " in " + rows(), i >= 0);
        return i;
    }

    private View row(String name) {
        // A new row view from the adapter, not the one on screen.
        return list().getAdapter().getView(index(name), null, list());
    }

    private List<String> rows() {
        ListView lv = list();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            names.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.name_tv)).getText().toString());
        return names;
    }

    /** Taps the row and returns the screen then shown, coming back to the list if another opened. */
    private Fragment openRow(String name) {
        // Passing the row view and its index runs the list's item click listener.
        list().performItemClick(row(name), index(name), 0);
        Fragment opened = shown();
        if (!(opened instanceof InviteFrag)) {
            // Pops whatever opened so the next openRow starts from the list again.
            home.getSupportFragmentManager().popBackStackImmediate();
            idle();
        }
        return opened;
    }

    private void longPress(String name) {
        // Calls the long-click listener directly with the row's view and index.
        list().getOnItemLongClickListener().onItemLongClick(list(), row(name), index(name), 0);
        idle();
    }

    private void delete(String name) {
        longPress(name);
        row(name).findViewById(R.id.btn_delete).performClick();
        // The confirmation dialog's yes button completes the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
        idle();
    }

    /** Enters the code in the Get-invite dialog, with its calendar toggle (on at first) left on or turned off. */
    private void redeem(String code, boolean calendar) {
        click(R.id.get_event_tv);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.code_et)).setText(code);
        // The toggle starts on, so one click turns it off.
        if (!calendar)
            dialog.findViewById(R.id.sync_calender_btn).performClick();
        dialog.findViewById(R.id.get_btn).performClick();
        idle();
    }

    private List<String> calendarTitles() {
        List<String> titles = new ArrayList<>();
        // Reads every event title from the calendar provider; try-with-resources closes the
        // cursor.
        try (Cursor c = context.getContentResolver().query(Uri.parse("content://com.android.calendar/events"), null, null, null, null)) {
            while (c.moveToNext())
                titles.add(c.getString(c.getColumnIndex("title")));
        }
        return titles;
    }

    /** A draft as InvitationFrag saves it. */
    private void draft(String name, String venue) {
        // The code is the upper-case name, the date far ahead and the time in 12-hour form, typed
        // as draft.
        new DatabaseHandler(context).createDraft(new Event("", name.toUpperCase(), "", "", 0, 0, name, "01/01/2099", "10:00 AM",
                "on", venue, "", "draft", "0", "", "", System.currentTimeMillis(), 0, false, "no"));
    }

    /** The owner's event made on the server as InvitationFrag's createEvent sends it; friend ids are joined. */
    private StubServer.Event serverEvent(StubServer.User owner, String name, String venue, long at, String friends) throws Exception {
        // Date and time are formatted from at and timezone is at in milliseconds; the code is the
        // upper-case name, which redeem types in.
        String id = call(owner, "createEvent", "name", name, "venue", venue, "latitude", "48.85", "longitude", "2.35",
                "date", new SimpleDateFormat("dd/MM/yyyy").format(new Date(at)), "time", new SimpleDateFormat("HH:mm").format(new Date(at)),
                "setreminder", "", "chatStatus", "on", "timezone", String.valueOf(at), "syn", "off",
                "code", name.toUpperCase(), "friend", friends).getJSONObject("eventInfo").getString("id");
        // Returns the stub server's own record, so tests can change or inspect it directly.
        return server.events.get(id);
    }
}
