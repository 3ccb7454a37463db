/*
 * Tests push handling from end to end. Each test sends a GCM intent as a broadcast and then runs
 * the service that the receiver started. It then checks the local event database, the badge count
 * saved in preferences, local broadcasts, the posted notification, and for chats the open screen.
 */
package com.obtevex.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMBaseIntentService;
import com.obtevex.AppTestCase;
import com.obtevex.beans.Chat;
import com.obtevex.beans.Event;
import com.obtevex.frags.InviteFrag;
import com.obtevex.frags.NavigationFrag;
import com.obtevex.sharedpreference.SharedPreferenceWriter;
import com.obtevex.utils.DatabaseHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;

/**
 * Every test begins with the push setting on and an empty record of local broadcasts.
 */
public class GCMIntentServiceTest extends AppTestCase {
    /**
     * The id under which the tests look up the app's single notification.
     */
    private static final int NOTIFICATION_ID = 34245532;
    /**
     * Local broadcasts of the two push actions, kept in arrival order. Tests clear it when earlier
     * pushes should not count.
     */
    private final List<Intent> local = new ArrayList<>();
    /**
     * A new handler is made per test on the test's context, so it reads the same database the
     * service writes.
     */
    private DatabaseHandler db;

    @Before
    public void listen() {
        // Screens left open by earlier tests must not count as showing.
        NavigationFrag.visible = false;
        InviteFrag.visible = false;
        db = new DatabaseHandler(context);
        // Turned on so that notifications are posted. pushSettingGatesTheNotification turns it off
        // again.
        prefs().writeBooleanValue("push", true);
        // Listens for both push actions, so actions() shows which pushes were broadcast inside the
        // app and in what order.
        IntentFilter filter = new IntentFilter(GCMIntentService.INVITE_PUSH);
        filter.addAction(GCMIntentService.MESSAGE_PUSH);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                local.add(intent);
            }
        }, filter);
    }

    /** The device registers, then an invite is pushed, shown, stored and opens the invites. */
    @Test
    public void registersAndTakesAnInvitePush() {
        deliver(new Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK)
                .putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, "reg-1"));
        // The registration id from the callback is saved under reg_key.
        assertEquals("reg-1", prefs().getString("reg_key"));

        deliver(push("create", "7", null));
        Event event = db.getEvent("7", true);
        assertEquals("Party", event.getName());
        // The push time 18:30 is stored in 12-hour form as 06:30 PM.
        assertEquals("06:30 PM", event.getTime());
        assertEquals("received", event.getType());
        assertTrue(event.isUnread());
        assertEquals(1, prefs().getInt("badge_count"));
        List<Intent> sent = shadowOf((Application) context).getBroadcastIntents();
        // The last system broadcast is the badge update, which carries the same count of 1.
        assertEquals(1, sent.get(sent.size() - 1).getIntExtra("badge_count", 0));
        assertEquals(Arrays.asList(GCMIntentService.INVITE_PUSH), actions());
        Notification shown = notification();
        // The notification text is the invite string followed by the friend field, Ann.
        assertEquals(context.getString(R.string.toast_invitation_received) + " Ann", text(shown));

        // Launching the notification's saved intent must open the invites screen.
        startHome(shadowOf(shown.contentIntent).getSavedIntent());
        assertTrue(shown() instanceof InviteFrag);
    }

    /** A delete push counts and notifies; only "has been cancelled by" removes the stored event. */
    @Test
    public void deleteRemovesTheEventOnlyWhenCancelled() {
        deliver(push("create", "7", null));
        // This delete message lacks the phrase "has been cancelled by", so event 7 stays stored.
        deliver(push("delete", "7", "You have been removed from Party"));
        assertTrue(db.hasEvent("7"));
        deliver(push("delete", "7", "Party has been cancelled by Ann"));
        assertFalse(db.hasEvent("7"));
        // The create and both deletes each add one to the badge, giving 3, and each sends a local
        // broadcast.
        assertEquals(3, prefs().getInt("badge_count"));
        assertEquals(3, actions().size());
        // The lines run oldest first, so index 2 is the third push, the cancel message.
        assertEquals("Party has been cancelled by Ann", lines(notification())[2]);
    }

    /** update rewrites the stored row; a reminder only notifies; a broken payload is not stored. */
    @Test
    public void updateRewritesTheEventAndReminderOnlyNotifies() {
        deliver(push("create", "7", null));
        Bundle update = push("update", "7", "Party has been updated");
        update.putString("Eventname", "Dinner");
        update.putString("Eventtime", "20:15");
        deliver(update);
        // Still one row, so an update rewrites event 7 and does not add a second one.
        assertEquals(1, db.getAllEvents().size());
        assertEquals("Dinner", db.getEvent("7", true).getName());
        // The new time 20:15 is stored as 08:15 PM.
        assertEquals("08:15 PM", db.getEvent("7", true).getTime());

        deliver(push("reminder", "7", "Dinner starts in 30 minutes"));
        assertEquals(2, prefs().getInt("badge_count"));
        assertEquals(2, actions().size());
        assertEquals("Dinner starts in 30 minutes", lines(notification())[2]);

        Bundle broken = push("create", "8", null);
        broken.putString("Eventlatitude", "");
        deliver(broken);
        // An empty latitude keeps event 8 out of the database. Even so, the badge and the
        // broadcasts below still count this push, going from 2 to 3.
        assertFalse(db.hasEvent("8"));
        assertEquals(3, prefs().getInt("badge_count"));
        assertEquals(3, actions().size());
    }

    /** With the "push" setting off nothing is shown; once on, messages pile up in one notification. */
    @Test
    public void pushSettingGatesTheNotification() {
        prefs().writeBooleanValue("push", false);
        deliver(push("apppush", "7", "Welcome"));
        // With the setting off, no notification exists, but the event is still stored.
        assertNull(notification());
        assertTrue(db.hasEvent("7"));

        prefs().writeBooleanValue("push", true);
        deliver(push("apppush", "8", "New features"));
        // A single message is shown as plain text. It is not yet in lines.
        assertEquals("New features", text(notification()));
        deliver(push("update", "8", "Party has been updated"));
        // A second message turns it into lines, oldest first.
        assertEquals(Arrays.asList("New features", "Party has been updated"),
                Arrays.asList(lines(notification())));
        // Three pushes arrived, yet the badge ends at 1.
        assertEquals(1, prefs().getInt("badge_count"));
    }

    /** A chat for a screen not showing is stored once, flags its event unread and notifies. */
    @Test
    public void chatPushIsStoredOnceAndFlagsItsEvent() {
        deliver(push("create", "7", null));
        // Drops the broadcast from the create, so only the chat push counts below.
        local.clear();
        deliver(push("chatMessage", "7", "See you there"));
        List<Chat> chats = db.getAllChats("7");
        assertEquals(1, chats.size());
        assertEquals("Ann", chats.get(0).getFromName());
        // The stored date is the server's creation time turned into the local display form, which
        // chatTime works out.
        assertEquals(chatTime(), chats.get(0).getDate());
        assertTrue(db.getEvent("7", true).hasUnreadMsg());
        assertEquals("Message received from Ann", lines(notification())[1]);
        assertEquals(2, prefs().getInt("badge_count"));
        // No event screen is showing, so the chat is not broadcast inside the app.
        assertEquals(0, local.size());

        // The same push sent again must not add a second chat row.
        deliver(push("chatMessage", "7", "See you there"));
        assertEquals(1, db.getAllChats("7").size());
    }

    /** With the event's map and chat showing, its chat push goes to the screen, not the badge. */
    @Test
    public void chatPushReachesTheOpenEventScreen() {
        deliver(push("create", "7", null));
        deliver(push("create", "8", null));
        // With an event an hour ahead, the start opens the event screen for one of the two events.
        // The test reads which one from selectedEventId.
        HomeAct home = startHome();
        assertTrue(shown() instanceof NavigationFrag);
        String showing = NavigationFrag.selectedEventId, other = showing.equals("7") ? "8" : "7";
        local.clear();

        deliver(push("chatMessage", showing, "See you there"));
        deliver(push("chatMessage", other, "Running late"));
        ListView list = home.findViewById(R.id.chat_lv);
        // Only the shown event's message appears in its chat list. The other event's message is
        // stored instead.
        assertEquals(1, list.getAdapter().getCount());
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.msg_tv);
        assertEquals("See you there", row.getText().toString());
        assertEquals(1, db.getAllChats(other).size());
        // Exactly one local broadcast, carrying the message action and the converted time, goes
        // out for the showing event.
        assertEquals(1, local.size());
        assertEquals(GCMIntentService.MESSAGE_PUSH, local.get(0).getAction());
        assertEquals(chatTime(), local.get(0).getStringExtra("Eventcreatedon"));
        assertEquals(2, prefs().getInt("badge_count"));
    }

    private SharedPreferenceWriter prefs() {
        return SharedPreferenceWriter.getInstance(context);
    }

    /** A GCM push's extras: an event an hour from now, sent by Ann. */
    private static Bundle push(String type, String eventId, String message) {
        Bundle b = new Bundle();
        b.putString("type", type);
        b.putString("EventId", eventId);
        if (message != null)
            b.putString("message", message);
        String[] fields = {"EventuserId", "2", "Eventname", "Party", "Eventdate", "05/01/2030",
                "code", "PARTY" + eventId, "Eventtime", "18:30", "Eventlatitude", "52.5",
                "Eventlongitude", "13.4", "EventChatstatus", "on", "Eventvenue", "Club",
                "EventImage", "", "Eventsetreminder", "30", "friend", "Ann",
                "Eventcreatedon", "2030-01-01 10:20:00",
                "Eventtimezone", String.valueOf(System.currentTimeMillis() + 3600000)};
        // The array holds keys and values in turn, so it is read two entries at a time.
        for (int i = 0; i < fields.length; i += 2)
            b.putString(fields[i], fields[i + 1]);
        return b;
    }

    /**
     * Reads the push's creation time as GMT and formats it in the JVM's default time zone. For
     * example, in a GMT zone it gives "01 Jan 10:20 AM".
     */
    private static String chatTime() {
        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        server.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            Date d = server.parse("2030-01-01 10:20:00");
            return new SimpleDateFormat("dd MMM hh:mm a").format(d);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void deliver(Bundle extras) {
        deliver(new Intent(GCMBaseIntentService.INTENT_FROM_GCM_MESSAGE).putExtras(extras));
    }

    /** As the device does: the GCM receiver starts the service, which handles the intent on its thread. */
    private void deliver(Intent gcm) {
        // The GCM receiver matches on the package-name category, so the broadcast must carry it to
        // be received.
        context.sendBroadcast(gcm.addCategory(context.getPackageName()));
        runStartedServices();
    }

    private List<String> actions() {
        List<String> out = new ArrayList<>();
        for (Intent i : local)
            out.add(i.getAction());
        return out;
    }

    /**
     * Returns null when no notification with that id is posted.
     */
    private Notification notification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(NOTIFICATION_ID);
    }

    private static String text(Notification n) {
        // String.valueOf turns missing text into "null", so the check fails on the value instead
        // of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static String[] lines(Notification n) {
        // Reads the inbox lines. The notification must be showing lines, or the loop below throws.
        CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        String[] out = new String[lines.length];
        for (int i = 0; i < lines.length; i++)
            out[i] = lines[i].toString();
        return out;
    }
}
