/*
 * Tests DatabaseHandler on a new database in each test. They cover events with their contacts and
 * read flags, received events next to drafts, chats kept per event, and the rule that picks the
 * recent event and moves old ones into drafts. Every test builds its events with the event()
 * helper, with times relative to now.
 */
package com.obtevex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obtevex.AppTestCase;
import com.obtevex.beans.Chat;
import com.obtevex.beans.Contact;
import com.obtevex.beans.Event;

import org.junit.Test;

/** The database round trips the screens rest on. */
public class DatabaseHandlerTest extends AppTestCase {
    /**
     * One hour in milliseconds.
     */
    static final long HOUR = 3600000L;
    /**
     * toServerTime rounds down to a whole minute (90500 gives 60000), so now matches how times are
     * stored.
     */
    final long now = UtilFunction.toServerTime(System.currentTimeMillis());
    DatabaseHandler db;

    @Test
    public void eventKeepsItsFieldsContactsAndReadMarks() {
        db = new DatabaseHandler(context);
        Contact bob = new Contact("Bob", "222", "", "", false, "7");
        db.addContact(bob);
        Event event = event("12", "Party", now + HOUR);
        event.addContact(bob);
        event.setUnread(true);
        db.createEvent(event);
        // With true, getEvent looks the event up by its server id ("12"); with false, by its row
        // id (see the lookup after the update below).
        Event back = db.getEvent("12", true);
        assertEquals("Party", back.getName());
        assertEquals(now + HOUR, back.getEventTime());
        assertEquals("7", back.getContacts().get(0).getUserId());
        assertTrue(back.isUnread());
        // The event's unread flag and its unread-messages flag are separate, and each has its own
        // setter.
        assertFalse(back.hasUnreadMsg());

        db.setEventMsgStatus("12", true);
        db.setEventUnreadStatus("12", false);
        assertFalse(db.getEvent("12", true).isUnread());
        assertTrue(db.getEvent("12", true).hasUnreadMsg());

        Event picnic = event("12", "Picnic", now + HOUR);
        // Picnic keeps the server id "12" but takes the stored row id, which is what updateEvent
        // matches on.
        picnic.setId(back.getId());
        db.updateEvent(picnic);
        assertEquals("Picnic", db.getEvent(back.getId(), false).getName());
        db.deleteEvent("12");
        assertFalse(db.hasEvent("12"));
    }

    /** An updated received event changes its own events row, not the draft that shares its row id. */
    @Test
    public void receivedEventUpdatesItsOwnRow() {
        db = new DatabaseHandler(context);
        db.createDraft(event("", "Draft", now + HOUR));
        // saveReceivedEvent returns the row id, which the draft saved just before can also hold in
        // its own table.
        long row = db.saveReceivedEvent(event("5", "Quiz", now + HOUR));
        Event quiz = event("5", "Quiz night", now + HOUR);
        quiz.setId("" + row);
        db.updateReceivedEvent(quiz);
        assertEquals("Quiz night", db.getEvent("5", true).getName());
        assertEquals("Draft", db.getAllDrafts().get(0).getName());
    }

    @Test
    public void chatsAreKeptPerEvent() {
        db = new DatabaseHandler(context);
        db.addChat(new Chat("Hello", "Bob", "25 Dec 10:20 AM", "12"));
        db.addChat(new Chat("Other ", "Ann", "25 Dec 10:22 AM", "13"));
        // getChatItem takes the chat's row id as a String.
        assertEquals("Bob", db.getChatItem("" + db.getAllChats("12").get(0).getChatId()).getFromName());
        // hasChat ignores spaces around the text, compares only text within one event id, and
        // ignores sender and time.
        assertTrue(db.hasChat(new Chat(" Hello ", "", "", "12")));
        assertFalse(db.hasChat(new Chat("Hello", "", "", "13")));
        assertTrue(db.hasChat(new Chat("Other ", "", "", "13"))); // a redelivered push is not stored twice
        db.deleteMessages("12");
        assertTrue(db.getAllChats("12").isEmpty());
        assertEquals(1, db.getAllChats("13").size());
    }

    @Test
    public void recentEventIsUpcomingOrBegunWithinThreeHoursAndStaleOnesBecomeDrafts() {
        db = new DatabaseHandler(context);
        db.createEvent(event("1", "Four hours ago", now - 4 * HOUR));
        db.createEvent(event("2", "Eight hours ago", now - 8 * HOUR));
        // Neither old event counts as recent. The 8-hour-old one moves to drafts while the
        // 4-hour-old one stays an event, so the cut-off for drafting lies between those ages.
        assertNull(db.getRecentEvent());
        assertEquals(1, db.getAllEvents().size());
        assertEquals("Eight hours ago", db.getAllDrafts().get(0).getName());
        db.createEvent(event("3", "Two hours ago", now - 2 * HOUR));
        // An event that began 2 hours ago is still recent.
        assertEquals("3", db.getRecentEvent().getEventId());
        db.deleteEvent("3");
        db.createEvent(event("4", "Tomorrow", now + 24 * HOUR));
        assertEquals("4", db.getRecentEvent().getEventId());
    }

    /**
     * Builds a sent event whose code is derived from its id. Only id, name and time vary, and time
     * is the value getEventTime returns.
     */
    private static Event event(String id, String name, long time) {
        return new Event(id, "Code@" + id, "1", "Ann", 51.5, -0.12, name, "25/12/2030", "07:30 PM", "on",
                "Hyde Park", "", DatabaseHandler.TYPE_SENT, "1", "30", "15", time - HOUR, time, false, "no");
    }
}
