/*
 * Stores the app's groups, contacts, events, drafts, chat messages and FAQs in one local SQLite
 * database through Android's SQLiteOpenHelper, and converts rows to and from the bean objects.
 * Each public method gets the database itself and runs its own insert, update, delete or query,
 * and most write methods close the connection before returning. Every column is text, and the
 * readers take columns by position, so the column order in onCreate is part of the contract.
 * Events and groups keep their contacts as comma-joined strings that the readers split and resolve
 * one at a time through getContact. Reading all events also moves events that are well past their
 * time into the drafts table.
 */
package com.obtevex.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import com.obtevex.beans.Chat;
import com.obtevex.beans.Contact;
import com.obtevex.beans.Event;
import com.obtevex.beans.FAQ;
import com.obtevex.beans.Group;
import com.obtevex.sharedpreference.SharedPreferenceWriter;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * As a SQLiteOpenHelper subclass, the database file is opened lazily. The framework calls onCreate
 * the first time getReadableDatabase or getWritableDatabase finds no database, and calls onUpgrade
 * when the stored version is lower than DATABASE_VERSION.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
    // Database Name
    private static final String DATABASE_NAME = "groupManager";

    // Database Version
    private static final int DATABASE_VERSION = 3;

    // Groups table name
    private static final String TABLE_GROUPS = "groups";

    // Contacts table name
    private static final String TABLE_CONTACTS = "contacts";

    // Events table name
    private static final String TABLE_EVENTS = "events";

    // FAQ table name
    private static final String TABLE_FAQ = "faqs";

    //Drafts table name
    private static final String TABLE_DRAFTS = "drafts";

    //Chats table name
    private static final String TABLE_CHATS = "chats";

    // Group Table Columns names
    private static final String KEY_ID = "id";
    /**
     * Several tables share this column with different meanings: the group name in groups, the
     * contact name in contacts, the comma-joined names of an event's contacts in events and
     * drafts, and the sender name in chats.
     */
    private static final String KEY_NAME = "name";
    /**
     * Holds the group's contacts as a comma-separated list of user ids. getGroup and getAllGroups
     * parse each piece with Integer.parseInt and resolve it through getContact, which matches on
     * user_id.
     */
    private static final String KEY_CONTACTS = "contacts";

    private static final String KEY_VENUE_NAME = "venue";
    /**
     * Latitude and longitude are stored as text built by string concatenation, and getEvent,
     * getAllEvents and getAllDrafts read them back with Double.valueOf, so they must hold numeric
     * text.
     */
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_TIME = "time";
    private static final String KEY_DATE = "date";
    /**
     * Has the same column name as KEY_IMAGE. The events and drafts code uses this constant, while
     * the contacts code uses KEY_IMAGE.
     */
    private static final String KEY_IMG = "image";
    private static final String KEY_EVENT_NAME = "event";
    /**
     * Written on insert and by updateReceivedEvent and updateDraft. Neither updateEvent overload
     * writes it, so those updates keep the stored code.
     */
    private static final String KEY_EVENT_CODE = "event_code";

    // Contacts Table Columns names
    private static final String KEY_NUMBER = "number";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_IMAGE = "image";
    /**
     * Holds the contact's user id, which is separate from the local row id in KEY_ID. getContact,
     * updateContact and hasContact all match on this column.
     */
    private static final String KEY_USER_ID = "user_id";

    //Events Table Columns Names
    private static final String KEY_REMINDER = "reminder";
    /**
     * getAllEvents compares this column with TYPE_DRAFT, and emptyEventTable compares it with
     * TYPE_SENT and TYPE_RECEIVED.
     */
    private static final String KEY_TYPE = "type";
    private static final String KEY_CHAT_STATUS = "chat_status";
    private static final String KEY_VISIBILITY = "visibility";
    private static final String KEY_VISIBILITY_DURATION = "visibility_duration";
    /**
     * Sort key for getAllEvents, in descending order. The readers parse it with Long.parseLong, so
     * it must be stored as decimal digits.
     */
    private static final String KEY_CREATION_TIME = "creation_time";
    /**
     * Event time in milliseconds. Only the events table has this column, so drafts carry no event
     * time. getAllEvents parses it and compares it with the converted current time.
     */
    private static final String KEY_EVENT_TIME = "event_time";
    /**
     * The writers store "yes" or "no" here, and the readers pass the raw string to the Event
     * constructor.
     */
    private static final String KEY_EXPIRED = "expired";
    /**
     * Event read flag, stored as "unread" or "read". The insert methods, both updateEvent
     * overloads and both set...Status methods write it.
     */
    private static final String KEY_STATUS = "status";
    /**
     * Unread-messages flag with the same two values. setEventMsgStatus writes it in the same
     * update as KEY_STATUS.
     */
    private static final String KEY_MSG_STATUS = "msg_status";
    /**
     * Filled from event.getEventAdmin() + "", so a null admin is stored as the four-letter text
     * null.
     */
    private static final String KEY_USER_NAME = "user_name";
    /**
     * Server-side event id, separate from the local row id in KEY_ID. Chats link to events through
     * this column, and several lookups, updates and deletes match on it instead of the row id.
     */
    private static final String KEY_EVENT_ID = "event_id";

    //FAQ Table Columns Names
    private static final String KEY_FAQ_ID = "faq_id";
    /**
     * The FAQ table reuses the column names image and number, so answers go in a column named
     * image and questions in a column named number.
     */
    private static final String KEY_ANS = "image";
    private static final String KEY_QUES = "number";

    //Chats Table Columns Names
    private static final String KEY_MESSAGE = "message";

    //Other Constants
    public static final String TYPE_DRAFT = "draft";
    /**
     * These are the type values written to and compared against KEY_TYPE. emptyEventTable deletes
     * only rows holding TYPE_SENT or TYPE_RECEIVED, and getAllEvents never moves a TYPE_DRAFT row.
     */
    public static final String TYPE_SENT = "sent";
    public static final String TYPE_RECEIVED = "received";
    private static final String KEY_BMP = "bmp";
    /**
     * Used for the Toast messages in addGroup and deleteGroup, and to reach SharedPreferenceWriter
     * in onUpgrade and clearDatabaseAndPrefs.
     */
    Context mContext;

    /**
     * A null CursorFactory selects the default cursor. No database is opened here; that waits for
     * the first getReadableDatabase or getWritableDatabase call.
     */
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every table uses an INTEGER PRIMARY KEY id column, and no insert in this class sets it,
        // so SQLite assigns the next row id on each insert.
        String CREATE_GROUPS_TABLE = "CREATE TABLE "
                + TABLE_GROUPS + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_NAME
                + " TEXT," + KEY_CONTACTS + " TEXT" + ")";

        // Chat columns by position are 0 id, 1 event_id, 2 date, 3 name, 4 message. getAllChats
        // and getChatItem read them in this order.
        String CREATE_CHATS_TABLE = "CREATE TABLE "
                + TABLE_CHATS + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_EVENT_ID
                + " TEXT," + KEY_DATE + " TEXT," + KEY_NAME + " TEXT,"
                + KEY_MESSAGE + " TEXT" + ")";

        // Contact columns by position are 0 id, 1 user_id, 2 name, 3 number, 4 email, 5 image.
        // getAllContacts reads them by these positions, and getContact requests them in the same
        // order.
        String CREATE_CONTACTS_TABLE = "CREATE TABLE "
                + TABLE_CONTACTS + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_USER_ID + " TEXT,"
                + KEY_NAME + " TEXT," + KEY_NUMBER + " TEXT," + KEY_EMAIL + " TEXT," + KEY_IMAGE + " TEXT" + ")";

        // Drafts share the first nineteen event columns in the same order, from id through
        // creation_time. They have no event time, expiry, status, message status or admin name, so
        // getAllDrafts passes fixed values for those.
        String CREATE_DRAFTS_TABLE = "CREATE TABLE "
                + TABLE_DRAFTS + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_EVENT_ID + " TEXT,"
                + KEY_EVENT_CODE + " TEXT,"
                + KEY_USER_ID + " TEXT,"
                + KEY_LATITUDE + " TEXT," + KEY_LONGITUDE + " TEXT," + KEY_VENUE_NAME + " TEXT,"
                + KEY_EVENT_NAME + " TEXT," + KEY_NAME + " TEXT," + KEY_NUMBER + " TEXT,"
                + KEY_IMG + " TEXT," + KEY_DATE + " TEXT," + KEY_TIME + " TEXT,"
                + KEY_REMINDER + " TEXT," + KEY_TYPE + " TEXT," + KEY_CHAT_STATUS + " TEXT,"
                + KEY_VISIBILITY + " TEXT," + KEY_VISIBILITY_DURATION + " TEXT," + KEY_CREATION_TIME + " TEXT" + ")";

        // FAQ columns by position are 0 id, 1 faq_id, 2 question, 3 answer. getAllFaqs reads
        // positions 1 to 3.
        String CREATE_FAQ_TABLE = "CREATE TABLE "
                + TABLE_FAQ + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_FAQ_ID + " TEXT,"
                + KEY_QUES + " TEXT," + KEY_ANS + " TEXT" + ")";

        // getEvent and getAllEvents read these columns by position: 0 id, 1 event_id, 2
        // event_code, 3 user_id, 4 latitude, 5 longitude, 6 venue, 7 event, 8 name, 9 number, 10
        // image, 11 date, 12 time, 13 reminder, 14 type, 15 chat_status, 16 visibility, 17
        // visibility_duration, 18 creation_time, 19 event_time, 20 expired, 21 status, 22
        // msg_status, 23 user_name. Adding or moving a column here shifts every index they use.
        String CREATE_EVENTS_TABLE = "CREATE TABLE "
                + TABLE_EVENTS + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_EVENT_ID + " TEXT,"
                + KEY_EVENT_CODE + " TEXT,"
                + KEY_USER_ID + " TEXT,"
                + KEY_LATITUDE + " TEXT," + KEY_LONGITUDE + " TEXT," + KEY_VENUE_NAME + " TEXT,"
                + KEY_EVENT_NAME + " TEXT," + KEY_NAME + " TEXT," + KEY_NUMBER + " TEXT,"
                + KEY_IMG + " TEXT," + KEY_DATE + " TEXT," + KEY_TIME + " TEXT,"
                + KEY_REMINDER + " TEXT," + KEY_TYPE + " TEXT," + KEY_CHAT_STATUS + " TEXT,"
                + KEY_VISIBILITY + " TEXT," + KEY_VISIBILITY_DURATION + " TEXT," + KEY_CREATION_TIME + " TEXT,"
                + KEY_EVENT_TIME + " TEXT," + KEY_EXPIRED + " TEXT," + KEY_STATUS + " TEXT,"
                + KEY_MSG_STATUS + " TEXT," + KEY_USER_NAME + " TEXT" + ")";

        // SQLiteOpenHelper runs onCreate inside a transaction, so if any of these statements
        // fails, none of the tables is kept.
        db.execSQL(CREATE_GROUPS_TABLE);
        db.execSQL(CREATE_CONTACTS_TABLE);
        db.execSQL(CREATE_EVENTS_TABLE);
        db.execSQL(CREATE_DRAFTS_TABLE);
        db.execSQL(CREATE_CHATS_TABLE);
        db.execSQL(CREATE_FAQ_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUPS);
        // The drops ignore oldVersion and newVersion, so every upgrade discards all local rows
        // instead of migrating them.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DRAFTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAQ);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHATS);
        // Shared preferences are wiped together with the tables, so after a version change the app
        // starts from empty stored state as well as empty tables.
        SharedPreferenceWriter.getInstance(mContext).clearPreferenceValues();
        // Create tables again
        onCreate(db);
    }

    //add new group
    public void addGroup(Group group) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(KEY_NAME, group.getName()); // group name
        // getContactsIds must produce the comma-separated user ids that getGroup later splits and
        // parses as ints, for example "12,40".
        values.put(KEY_CONTACTS, group.getContactsIds()); // group contacts
        db.insert(TABLE_GROUPS, null, values); // Inserting Row
        db.close(); // Closing database connection
        // Toast.makeText needs a thread with a Looper, so calling this method from a background
        // thread without one throws after the row has been inserted.
        Toast.makeText(mContext, "Group added successfully.", Toast.LENGTH_LONG).show();
    }

    //add new contact
    public long addContact(Contact contact) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(KEY_USER_ID, contact.getUserId());//contactID
        values.put(KEY_NAME, contact.getName()); // Contact name
        values.put(KEY_NUMBER, contact.getNumber()); // Contact number
        values.put(KEY_EMAIL, contact.getEmail()); // Contact email
        values.put(KEY_IMAGE, contact.getImg()); // Contact image
        // insert returns the new row id, or -1 when the insert fails, and this method returns that
        // value unchanged.
        long id = db.insert(TABLE_CONTACTS, null, values); // Inserting Row
        db.close(); // Closing database connection
        return id;
    }

    //update Contact
    public void updateContact(Contact contact) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(KEY_USER_ID, contact.getUserId());//contactID
        values.put(KEY_NAME, contact.getName()); // Contact name
        values.put(KEY_NUMBER, contact.getNumber()); // Contact number
        values.put(KEY_EMAIL, contact.getEmail()); // Contact email
        values.put(KEY_IMAGE, contact.getImg()); // Contact image
        // Matches on user_id rather than the row id, so every contact row with that user id gets
        // the same values and keeps its own row id.
        db.update(TABLE_CONTACTS, values, KEY_USER_ID + "=?",
                new String[]{String.valueOf(contact.getUserId())}); // Updating Row
        db.close(); // Closing database connection
    }

    // Getting single group
    public Group getGroup(int id) {
        // Looks the group up by its local row id.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_GROUPS, new String[]{KEY_ID,
                KEY_NAME, KEY_CONTACTS}, KEY_ID + "=?", new String[]{String.valueOf(id)}, null, null, null, null);
        // Only the cursor's move is done here; no row count is checked. With no matching group the
        // cursor has no current row and getInt throws, so callers must pass an existing group id.
        if (cursor != null)
            cursor.moveToFirst();
        int grId = cursor.getInt(0);
        String name = cursor.getString(1);
        String grContacts = cursor.getString(2);

        Group group = new Group(name);
        group.setId(grId);
        // A blank contacts string gives a group with no contacts. Otherwise "12,40" resolves user
        // ids 12 and 40 through getContact, which returns null for an id missing from contacts,
        // and a piece that is not an int makes parseInt throw.
        if (grContacts.trim().length() > 0) {
            String[] ids = grContacts.split(",");
            for (int i = 0; i < ids.length; i++) {
                Contact contact = getContact(Integer.parseInt(ids[i]));
                group.addContact(contact);
            }
        }
        cursor.close();
        return group;
    }

    // update single group
    public void updateGroup(Group group) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(KEY_NAME, group.getName()); // group name
        values.put(KEY_CONTACTS, group.getContactsIds()); // group contacts
        // Finds the row by local id and replaces both the name and the whole contact list, so the
        // caller must pass the complete new list.
        db.update(TABLE_GROUPS, values, KEY_ID + "=" + group.getId(), null); // Updating Row
        db.close(); // Closing database connection
    }

    //Get All groups
    public ArrayList<Group> getAllGroups() {
        ArrayList<Group> groupList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_GROUPS;
        // The query has no ORDER BY, so groups come back in whatever order SQLite returns. Each
        // contact id in each group costs one extra query through getContact.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);// looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                int grId = cursor.getInt(0);
                String name = cursor.getString(1);
                String grContacts = cursor.getString(2);

                Group group = new Group(name);
                group.setId(grId);
                if (grContacts.trim().length() > 0) {
                    String[] ids = grContacts.split(",");
                    for (int i = 0; i < ids.length; i++) {
                        Contact contact = getContact(Integer.parseInt(ids[i]));
                        group.addContact(contact);
                    }
                }
                groupList.add(group);// Adding to group list
            } while (cursor.moveToNext());
        }
        cursor.close();
        return groupList;// return group list
    }

    //create new draft event
    public long createDraft(Event event) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(KEY_EVENT_ID, event.getEventId()); // Event id
        values.put(KEY_EVENT_CODE, event.getEventCode());
        // Coordinates become text by concatenation, so 12.5 is stored as "12.5" and read back with
        // Double.valueOf.
        values.put(KEY_LATITUDE, event.getLatitude() + ""); // Event latitude
        values.put(KEY_LONGITUDE, event.getLongitude() + ""); // Event longitude
        values.put(KEY_VENUE_NAME, event.getVenue());
        values.put(KEY_EVENT_NAME, event.getName());//Event name
        values.put(KEY_IMG, event.getImageUrl());
        values.put(KEY_DATE, event.getDate());
        values.put(KEY_TIME, event.getTime());
        values.put(KEY_REMINDER, event.getReminderTime());
        values.put(KEY_TYPE, event.getType());
        values.put(KEY_CHAT_STATUS, event.getChatStatus());
        values.put(KEY_VISIBILITY, event.getVisibility());
        values.put(KEY_VISIBILITY_DURATION, event.getVisibilityDuration());
        values.put(KEY_CREATION_TIME, event.getCreationTime());
        // A new draft starts with empty contact columns. updateDraft later fills them with
        // comma-joined names and phone numbers.
        values.put(KEY_NAME, "");//Event Contacts Name
        values.put(KEY_NUMBER, "");//Event contacts number
        // Returns the new draft row id, or -1 when the insert fails.
        long id = db.insert(TABLE_DRAFTS, null, values); // Inserting Row
        db.close(); // Closing database connection
        return id;
    }

    //save received event
    public long saveReceivedEvent(Event event) {
        // Adds a new events row. Unlike createEvent, it stores empty contact name and id lists, so
        // readers find no contacts to resolve for this row.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_EVENT_ID, event.getEventId()); // Event id
        values.put(KEY_EVENT_CODE, event.getEventCode());
        values.put(KEY_LATITUDE, event.getLatitude() + ""); // Event latitude
        values.put(KEY_LONGITUDE, event.getLongitude() + ""); // Event longitude
        values.put(KEY_VENUE_NAME, event.getVenue());
        values.put(KEY_EVENT_NAME, event.getName());//Event name
        values.put(KEY_IMG, event.getImageUrl());
        values.put(KEY_DATE, event.getDate());
        values.put(KEY_TIME, event.getTime());
        values.put(KEY_REMINDER, event.getReminderTime());
        values.put(KEY_TYPE, event.getType());
        values.put(KEY_CHAT_STATUS, event.getChatStatus());
        values.put(KEY_VISIBILITY, event.getVisibility());
        values.put(KEY_VISIBILITY_DURATION, event.getVisibilityDuration());
        values.put(KEY_CREATION_TIME, event.getCreationTime());
        values.put(KEY_EVENT_TIME, event.getEventTime() + "");
        values.put(KEY_USER_NAME, event.getEventAdmin() + "");

        // The three boolean flags become the text pairs unread/read and yes/no. getEvent and
        // getAllEvents compare against exactly these strings.
        if (event.isUnread())
            values.put(KEY_STATUS, "unread");
        else
            values.put(KEY_STATUS, "read");

        if (event.hasUnreadMsg()) {
            values.put(KEY_MSG_STATUS, "unread");
        } else {
            values.put(KEY_MSG_STATUS, "read");
        }

        if (event.isExpired()) {
            values.put(KEY_EXPIRED, "yes");
        } else {
            values.put(KEY_EXPIRED, "no");
        }

        values.put(KEY_NAME, "");//Event Contacts Name
        values.put(KEY_NUMBER, "");//Event contacts Id
        long id = db.insert(TABLE_EVENTS, null, values); // Inserting Row
        db.close(); // Closing database connection
        return id;
    }

    /**
     * Updates a row in the events table from the given event. Status, expiry and event time are
     * not written.
     */
    public void updateReceivedEvent(Event event) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The server event id is overwritten as well, so this update can change which event_id the
        // row carries.
        values.put(KEY_EVENT_ID, event.getEventId()); // Event id
        values.put(KEY_EVENT_CODE, event.getEventCode());
        values.put(KEY_LATITUDE, event.getLatitude() + ""); // Event latitude
        values.put(KEY_LONGITUDE, event.getLongitude() + ""); // Event longitude
        values.put(KEY_VENUE_NAME, event.getVenue());
        values.put(KEY_EVENT_NAME, event.getName());//Event name
        values.put(KEY_IMG, event.getImageUrl());
        values.put(KEY_DATE, event.getDate());
        values.put(KEY_TIME, event.getTime());
        values.put(KEY_REMINDER, event.getReminderTime());
        values.put(KEY_TYPE, event.getType());
        values.put(KEY_CHAT_STATUS, event.getChatStatus());
        values.put(KEY_VISIBILITY, event.getVisibility());
        values.put(KEY_VISIBILITY_DURATION, event.getVisibilityDuration());
        values.put(KEY_CREATION_TIME, event.getCreationTime());
        values.put(KEY_NAME, "");//Event Contacts Name
        values.put(KEY_NUMBER, "");//Event contacts Id
        // This writes to the events table, matched by local row id, and blanks the stored contact
        // name and number lists, as saveReceivedEvent stores them.
        db.update(TABLE_EVENTS, values, KEY_ID + "=" + event.getId(), null); // Updating Row
        db.close(); // Closing database connection
    }

    /**
     * Finds the draft by local row id and rewrites every draft column, including the contact lists
     * built below from the event's current contacts.
     */
    public void updateDraft(Event event) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_EVENT_ID, event.getEventId()); // Event id
        values.put(KEY_EVENT_CODE, event.getEventCode());
        values.put(KEY_LATITUDE, event.getLatitude() + ""); // Event latitude
        values.put(KEY_LONGITUDE, event.getLongitude() + ""); // Event longitude
        values.put(KEY_VENUE_NAME, event.getVenue());
        values.put(KEY_EVENT_NAME, event.getName());//Event name
        values.put(KEY_IMG, event.getImageUrl());
        values.put(KEY_DATE, event.getDate());
        values.put(KEY_TIME, event.getTime());
        values.put(KEY_REMINDER, event.getReminderTime());
        values.put(KEY_TYPE, event.getType());
        values.put(KEY_CHAT_STATUS, event.getChatStatus());
        values.put(KEY_VISIBILITY, event.getVisibility());
        values.put(KEY_VISIBILITY_DURATION, event.getVisibilityDuration());
        values.put(KEY_CREATION_TIME, event.getCreationTime());
        ArrayList<Contact> contacts = event.getContacts();
        StringBuilder names = new StringBuilder();
        StringBuilder numbers = new StringBuilder();
        // Joins names and numbers separately. The first piece always gets a comma, and later
        // pieces get one only when they are not last. For names A, B, C this builds "A,", then
        // "A,B,", then "A,B,C". A single contact gives "A,", whose trailing comma String.split
        // drops on read, and no contacts leaves both strings empty.
        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = contacts.get(i);
            // A first name that is empty or whitespace leaves the builder blank after trim, so the
            // next contact also takes this first branch and gets its own comma.
            if (names.toString().trim().length() == 0) {
                names.append(contact.getName());
                names.append(",");
            } else {
                names.append(contact.getName());
                int n = contacts
                        .size() - 1;
                if (i < n)
                    names.append(",");
            }
            if (numbers.toString().trim().length() == 0) {
                // Drafts store each contact's phone number, whereas createEvent and both
                // updateEvent overloads store user ids in the same column.
                numbers.append(contact.getNumber());
                numbers.append(",");
            } else {
                numbers.append(contact.getNumber());
                int n = contacts
                        .size() - 1;
                if (i < n)
                    numbers.append(",");
            }
        }
        values.put(KEY_NAME, names.toString());//Event Contacts Name
        values.put(KEY_NUMBER, numbers.toString());//Event contacts number
        db.update(TABLE_DRAFTS, values, KEY_ID + "=" + event.getId(), null); // Updating Row
        db.close(); // Closing database connection
    }

    //create event
    public long createEvent(Event event) {
        // Inserts a locally created event with its full contact list and returns the new row id,
        // or -1 when the insert fails.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_EVENT_ID, event.getEventId()); // Event id
        values.put(KEY_EVENT_CODE, event.getEventCode());
        values.put(KEY_LATITUDE, event.getLatitude() + ""); // Event latitude
        values.put(KEY_LONGITUDE, event.getLongitude() + ""); // Event longitude
        values.put(KEY_VENUE_NAME, event.getVenue());
        values.put(KEY_EVENT_NAME, event.getName());//Event name
        values.put(KEY_IMG, event.getImageUrl());
        values.put(KEY_DATE, event.getDate());
        values.put(KEY_TIME, event.getTime());
        values.put(KEY_REMINDER, event.getReminderTime());
        values.put(KEY_TYPE, event.getType());
        values.put(KEY_CHAT_STATUS, event.getChatStatus());
        values.put(KEY_VISIBILITY, event.getVisibility());
        values.put(KEY_VISIBILITY_DURATION, event.getVisibilityDuration());
        // The concatenation stores the creation time as decimal text, which getEvent and
        // getAllEvents parse with Long.parseLong.
        values.put(KEY_CREATION_TIME, event.getCreationTime() + "");
        values.put(KEY_EVENT_TIME, event.getEventTime() + "");
        values.put(KEY_USER_NAME, event.getEventAdmin() + "");

        if (event.isUnread())
            values.put(KEY_STATUS, "unread");
        else
            values.put(KEY_STATUS, "read");

        if (event.hasUnreadMsg()) {
            values.put(KEY_MSG_STATUS, "unread");
        } else {
            values.put(KEY_MSG_STATUS, "read");
        }

        if (event.isExpired()) {
            values.put(KEY_EXPIRED, "yes");
        } else {
            values.put(KEY_EXPIRED, "no");
        }

        ArrayList<Contact> contacts = event.getContacts();
        StringBuilder names = new StringBuilder();
        StringBuilder numbers = new StringBuilder();
        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = contacts.get(i);
            if (names.toString().trim().length() == 0) {
                names.append(contact.getName());
                names.append(",");
            } else {
                names.append(contact.getName());
                int n = contacts
                        .size() - 1;
                if (i < n)
                    names.append(",");
            }
            if (numbers.toString().trim().length() == 0) {
                // Stores user ids, which getEvent and getAllEvents later pass to getContact after
                // Integer.parseInt, so each id must be an integer.
                numbers.append(contact.getUserId());
                numbers.append(",");
            } else {
                numbers.append(contact.getUserId());
                int n = contacts
                        .size() - 1;
                if (i < n)
                    numbers.append(",");
            }
        }
        values.put(KEY_NAME, names.toString());//Event Contacts Name
        values.put(KEY_NUMBER, numbers.toString());//Event contacts Id
        long id = db.insert(TABLE_EVENTS, null, values); // Inserting Row
        db.close(); // Closing database connection
        return id;
    }

    //update event
    public void updateEvent(Event event) {
        // Rewrites an events row from the event but leaves event_code and expired untouched, since
        // neither is put into the values.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_EVENT_ID, event.getEventId());
        values.put(KEY_LATITUDE, event.getLatitude() + ""); // Event latitude
        values.put(KEY_LONGITUDE, event.getLongitude() + ""); // Event longitude
        values.put(KEY_VENUE_NAME, event.getVenue());
        values.put(KEY_EVENT_NAME, event.getName());//Event name
        values.put(KEY_IMG, event.getImageUrl());
        values.put(KEY_DATE, event.getDate());
        values.put(KEY_TIME, event.getTime());
        values.put(KEY_REMINDER, event.getReminderTime());
        values.put(KEY_TYPE, event.getType());
        values.put(KEY_CHAT_STATUS, event.getChatStatus());
        values.put(KEY_VISIBILITY, event.getVisibility());
        values.put(KEY_VISIBILITY_DURATION, event.getVisibilityDuration());
        values.put(KEY_CREATION_TIME, event.getCreationTime() + "");
        values.put(KEY_EVENT_TIME, event.getEventTime() + "");
        values.put(KEY_USER_NAME, event.getEventAdmin() + "");

        if (event.isUnread())
            values.put(KEY_STATUS, "unread");
        else
            values.put(KEY_STATUS, "read");

        if (event.hasUnreadMsg()) {
            values.put(KEY_MSG_STATUS, "unread");
        } else {
            values.put(KEY_MSG_STATUS, "read");
        }

        ArrayList<Contact> contacts = event.getContacts();
        StringBuilder names = new StringBuilder();
        StringBuilder numbers = new StringBuilder();
        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = contacts.get(i);
            if (names.toString().trim().length() == 0) {
                names.append(contact.getName());
                names.append(",");
            } else {
                names.append(contact.getName());
                int n = contacts
                        .size() - 1;
                if (i < n)
                    names.append(",");
            }
            if (numbers.toString().trim().length() == 0) {
                // Same joining rule as createEvent, so for user ids 5 and 9 the column becomes
                // "5,9".
                numbers.append(contact.getUserId());
                numbers.append(",");
            } else {
                numbers.append(contact.getUserId());
                int n = contacts
                        .size() - 1;
                if (i < n)
                    numbers.append(",");
            }
        }
        values.put(KEY_NAME, names.toString());//Event Contacts Name
        values.put(KEY_NUMBER, numbers.toString());//Event contacts Id
        // Chooses the key for the update. With no local row id, null or empty, the row is found by
        // server event id. Otherwise it is found by local row id, so getId() "7" updates row 7
        // whatever event_id it holds.
        if (event.getId() == null || event.getId().equals("")) {
            db.update(TABLE_EVENTS, values, KEY_EVENT_ID + "=?",
                    new String[]{String.valueOf(event.getEventId())}); // Updating Row
            db.close(); // Closing database connection
        } else {
            db.update(TABLE_EVENTS, values, KEY_ID + "=?",
                    new String[]{String.valueOf(event.getId())}); // Updating Row
            db.close(); // Closing database connection
        }
    }

    //update event
    public void updateEvent(Event event, String id) {
        // The id argument is the event_id currently stored in the row, and the same update writes
        // event.getEventId(). Passing the old event id therefore moves the row to the event's new
        // id. Like the overload above, it leaves event_code and expired untouched.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_EVENT_ID, event.getEventId());
        values.put(KEY_LATITUDE, event.getLatitude() + ""); // Event latitude
        values.put(KEY_LONGITUDE, event.getLongitude() + ""); // Event longitude
        values.put(KEY_VENUE_NAME, event.getVenue());
        values.put(KEY_EVENT_NAME, event.getName());//Event name
        values.put(KEY_IMG, event.getImageUrl());
        values.put(KEY_DATE, event.getDate());
        values.put(KEY_TIME, event.getTime());
        values.put(KEY_REMINDER, event.getReminderTime());
        values.put(KEY_TYPE, event.getType());
        values.put(KEY_CHAT_STATUS, event.getChatStatus());
        values.put(KEY_VISIBILITY, event.getVisibility());
        values.put(KEY_VISIBILITY_DURATION, event.getVisibilityDuration());
        values.put(KEY_CREATION_TIME, event.getCreationTime() + "");
        values.put(KEY_EVENT_TIME, event.getEventTime() + "");
        values.put(KEY_USER_NAME, event.getEventAdmin() + "");

        if (event.isUnread())
            values.put(KEY_STATUS, "unread");
        else
            values.put(KEY_STATUS, "read");

        if (event.hasUnreadMsg()) {
            values.put(KEY_MSG_STATUS, "unread");
        } else {
            values.put(KEY_MSG_STATUS, "read");
        }

        ArrayList<Contact> contacts = event.getContacts();
        StringBuilder names = new StringBuilder();
        StringBuilder numbers = new StringBuilder();
        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = contacts.get(i);
            if (names.toString().trim().length() == 0) {
                names.append(contact.getName());
                names.append(",");
            } else {
                names.append(contact.getName());
                int n = contacts
                        .size() - 1;
                if (i < n)
                    names.append(",");
            }
            if (numbers.toString().trim().length() == 0) {
                numbers.append(contact.getUserId());
                numbers.append(",");
            } else {
                numbers.append(contact.getUserId());
                int n = contacts
                        .size() - 1;
                if (i < n)
                    numbers.append(",");
            }
        }
        values.put(KEY_NAME, names.toString());//Event Contacts Name
        values.put(KEY_NUMBER, numbers.toString());//Event contacts Id
        db.update(TABLE_EVENTS, values, KEY_EVENT_ID + "=?", new String[]{String.valueOf(id)}); // Updating Row
        db.close(); // Closing database connection
    }

    /**
     * true stores "unread" and false stores "read". The same word goes into both the message flag
     * and the event read flag, so marking messages read also marks the event read, and every
     * events row with that event_id is changed.
     */
    public void setEventMsgStatus(String eId, boolean val) {
        SQLiteDatabase db = this.getWritableDatabase();
        String s = "read";
        if (val)
            s = "unread";
        ContentValues values = new ContentValues();
        values.put(KEY_MSG_STATUS, s);
        values.put(KEY_STATUS, s);
        db.update(TABLE_EVENTS, values, KEY_EVENT_ID + " =?", new String[]{eId});
        db.close();
    }

    /**
     * Changes only the event read flag; msg_status keeps its stored value. Every events row with
     * that event_id is updated.
     */
    public void setEventUnreadStatus(String eId, boolean val) {
        SQLiteDatabase db = this.getWritableDatabase();
        String s = "read";
        if (val)
            s = "unread";
        ContentValues values = new ContentValues();
        values.put(KEY_STATUS, s);
        db.update(TABLE_EVENTS, values, KEY_EVENT_ID + " =?", new String[]{eId});
        db.close();
    }

    // Getting single event
    public Event getEvent(String rowId, boolean serverId) {
        // With serverId false, rowId is matched against the local row id; with true, it is matched
        // against event_id. If several rows match, only the first one returned is used. With no
        // match the method returns null.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        if (!serverId)
            cursor = db.query(TABLE_EVENTS, null, KEY_ID + "=?", new String[]{rowId}, null, null, null, null);
        else
            cursor = db.query(TABLE_EVENTS, null, KEY_EVENT_ID + "=?", new String[]{rowId}, null, null, null, null);
        Event event = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            String id = String.valueOf(cursor.getInt(0));
            String eId = cursor.getString(1);
            String eCode = cursor.getString(2);
            String uId = cursor.getString(3);
            // Double.valueOf throws NumberFormatException if latitude or longitude is not numeric
            // text, and the Long.parseLong calls below do the same for creation and event times.
            double lat = Double.valueOf(cursor.getString(4));
            double lng = Double.valueOf(cursor.getString(5));
            String venue = cursor.getString(6);
            String name = cursor.getString(7);
            // Column 8 holds the comma-joined contact names, and column 9 holds the comma-joined
            // ids written by createEvent and updateEvent.
            String contactsId = cursor.getString(8);
            String contacts = cursor.getString(9);
            String url = cursor.getString(10);
            String date = cursor.getString(11);
            String time = cursor.getString(12);
            String rTime = cursor.getString(13);
            String type = cursor.getString(14);
            String chatStatus = cursor.getString(15);
            String visibility = cursor.getString(16);
            String visibilityDuration = cursor.getString(17);
            String creationTime = cursor.getString(18);
            String eTime = cursor.getString(19);
            String isExpiredVal = cursor.getString(20);
            String isUnreadVal = cursor.getString(21);
            String hasUnreadMsgVal = cursor.getString(22);
            String username = cursor.getString(23);

            event = new Event(eId, eCode, uId, username, lat, lng, name, date, time, chatStatus, venue, url,
                    type, visibility, visibilityDuration, rTime, Long.parseLong(creationTime),
                    Long.parseLong(eTime), false, isExpiredVal);
            // Only the exact string "unread" sets either flag. Any other stored text, including
            // null, which would throw at equals, is not treated as read.
            if (isUnreadVal.equals("unread"))
                event.setUnread(true);
            else
                event.setUnread(false);
            if (hasUnreadMsgVal.equals("unread"))
                event.setMsgStatus(true);
            else
                event.setMsgStatus(false);
            // Contacts are resolved only when the names column is not blank. The ids column is
            // then split and each piece goes through getContact by user id. Rows saved by
            // saveReceivedEvent have both columns empty and get no contacts.
            if (contactsId.trim().length() > 0) {
                String[] ids = contacts.split(",");
                for (int i = 0; i < ids.length; i++) {
                    String eventContactId = ids[i];
                    Contact contact = getContact(Integer.parseInt(eventContactId));
                    event.addContact(contact);
                }
            }
            event.setId(id);
        }
        cursor.close();
        return event;
    }

    //Get All events
    public ArrayList<Event> getAllEvents() {
        ArrayList<Event> eventsList = new ArrayList<>();
        // The order is newest-created first, by the text creation_time column descending.
        String selectQuery = "SELECT  * FROM " + TABLE_EVENTS + " ORDER BY " + KEY_CREATION_TIME + " DESC ";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    String id = String.valueOf(cursor.getInt(0));
                    String eId = cursor.getString(1);
                    String eCode = cursor.getString(2);
                    String uId = cursor.getString(3);
                    double lat = Double.valueOf(cursor.getString(4));
                    double lng = Double.valueOf(cursor.getString(5));
                    String venue = cursor.getString(6);
                    String name = cursor.getString(7);
                    String contactsId = cursor.getString(8);
                    String contacts = cursor.getString(9);
                    String url = cursor.getString(10);
                    String date = cursor.getString(11);
                    String time = cursor.getString(12);
                    String rTime = cursor.getString(13);
                    String type = cursor.getString(14);
                    String chatStatus = cursor.getString(15);
                    String visibility = cursor.getString(16);
                    String visibilityDuration = cursor.getString(17);
                    String creationTime = cursor.getString(18);
                    String eTime = cursor.getString(19);
                    String isExpiredVal = cursor.getString(20);
                    String isUnreadVal = cursor.getString(21);
                    String hasUnreadMsgVal = cursor.getString(22);
                    String username = cursor.getString(23);
                    Event event = new Event(eId, eCode, uId, username, lat, lng, name, date, time, chatStatus,
                            venue, url, type, visibility, visibilityDuration, rTime,
                            Long.parseLong(creationTime), Long.parseLong(eTime), false, isExpiredVal);
                    if (isUnreadVal.equals("unread"))
                        event.setUnread(true);
                    else
                        event.setUnread(false);
                    if (hasUnreadMsgVal.equals("unread"))
                        event.setMsgStatus(true);
                    else
                        event.setMsgStatus(false);
                    if (contactsId.trim().length() > 0) {
                        String[] ids = contacts.split(",");
                        for (int i = 0; i < ids.length; i++) {
                            String eventContactId = ids[i];
                            Contact contact = getContact(Integer.parseInt(eventContactId));
                            event.addContact(contact);
                        }
                    }
                    event.setId(id);
                    // Events more than 7 hours past their time are moved to drafts
                    long cTime = UtilFunction.toServerTime(System.currentTimeMillis());
                    // 25,200,000 is 7 × 60 × 60 × 1000. An event time of 1,000,000,000,000 gives a
                    // cutoff of 1,000,025,200,000, and once the converted current time reaches
                    // that value the event leaves the list.
                    long staleTime = Long.parseLong(eTime) + 25200000;
                    if (staleTime <= cTime && !type.equals(TYPE_DRAFT)) {
                        // Moving an event takes three steps: delete the events row by local id,
                        // delete every chat with its event_id, then insert it into drafts as a
                        // draft. The event is left out of the returned list. Rows already typed
                        // draft are never moved.
                        deleteEvent(event);
                        deleteMessages(event.getEventId());
                        event.setType(TYPE_DRAFT);
                        createDraft(event);
                    } else
                        eventsList.add(event);// Adding event to events list
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        return eventsList;// return event list
    }

    /**
     * True when at least one events row has this event_id.
     */
    public boolean hasEvent(String eId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_EVENTS, null, KEY_EVENT_ID + "=?", new String[]{eId}, null, null, null, null);
        boolean found = cursor != null && cursor.getCount() > 0;
        cursor.close();
        return found;
    }

    /**
     * True when at least one contact row has this user id.
     */
    public boolean hasContact(String uId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_CONTACTS, null, KEY_USER_ID + "=?", new String[]{uId}, null, null, null, null);
        boolean found = cursor != null && cursor.getCount() > 0;
        cursor.close();
        return found;
    }

    //Get All Drafts
    public ArrayList<Event> getAllDrafts() {
        ArrayList<Event> eventsList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_DRAFTS;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                String id = String.valueOf(cursor.getInt(0));
                String eId = cursor.getString(1);
                String eCode = cursor.getString(2);
                String uId = cursor.getString(3);
                double lat = Double.valueOf(cursor.getString(4));
                double lng = Double.valueOf(cursor.getString(5));
                String venue = cursor.getString(6);
                String name = cursor.getString(7);
                // Columns 8 and 9 hold the joined contact names and numbers. They are read but not
                // used, so the returned drafts carry no contacts.
                cursor.getString(8);
                cursor.getString(9);
                String url = cursor.getString(10);
                String date = cursor.getString(11);
                String time = cursor.getString(12);
                String rTime = cursor.getString(13);
                String type = cursor.getString(14);
                String chatStatus = cursor.getString(15);
                String visibility = cursor.getString(16);
                String visibilityDuration = cursor.getString(17);
                String creationTime = cursor.getString(18);
                // Drafts have no admin, event time or expiry columns, so every draft gets an empty
                // admin, an event time of 0 and an expired value of "no".
                Event event = new Event(eId, eCode, uId, "", lat, lng, name, date, time, chatStatus, venue, url, type,
                        visibility, visibilityDuration, rTime, Long.parseLong(creationTime), 0, false,"no");
                event.setId(id);
                // Adding draft to draft list
                eventsList.add(event);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return eventsList;// return drafts list
    }

    //Get All Contacts
    public ArrayList<Contact> getAllContacts() {
        // Reads every contact in the order SQLite returns, builds each with false for the
        // constructor's boolean argument, and sets the local row id on it.
        ArrayList<Contact> contactsList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_CONTACTS;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);// looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(0);
                String uId = cursor.getString(1);
                String name = cursor.getString(2);
                String number = cursor.getString(3);
                String email = cursor.getString(4);
                String image = cursor.getString(5);
                Contact contact = new Contact(name, number, email, image, false, uId);
                contact.setId(id);
                contactsList.add(contact);// Adding to contacts list
            } while (cursor.moveToNext());
        }
        cursor.close();
        return contactsList;// return contacts list
    }

    // Getting single contact by user id
    public Contact getContact(int id) {
        // The int is bound as text and matched against user_id, not the row id. Callers pass the
        // user ids stored in group and event contact lists.
        SQLiteDatabase db = this.getReadableDatabase();
        Contact contact = null;
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_CONTACTS, new String[]{KEY_ID,
                            KEY_USER_ID, KEY_NAME, KEY_NUMBER, KEY_EMAIL, KEY_IMAGE}, KEY_USER_ID + "=?",
                    new String[]{"" + id}, null, null, null, null);
            if (cursor != null)
                cursor.moveToFirst();
            int contactId = cursor.getInt(0);
            String userId = cursor.getString(1);
            String name = cursor.getString(2);
            String connum = cursor.getString(3);
            String conemail = cursor.getString(4);
            String conimg = cursor.getString(5);
            contact = new Contact(name, connum, conemail, conimg, false, userId);
            contact.setId(contactId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null)
            cursor.close();

        return contact;
    }

    // Deleting single group
    public void deleteGroup(Group group) {
        // Deletes the group row by local id, then deletes each of its contacts from the contacts
        // table by row id. Those contacts then vanish from every other group and event that lists
        // their user ids.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_GROUPS, KEY_ID + " = ?",
                new String[]{String.valueOf(group.getId())});
        ArrayList<Contact> contacts = group.getContacts();
        for (int i = 0; i < contacts.size(); i++)
            deleteContact(contacts.get(i));
        db.close();
        Toast.makeText(mContext, "Group deleted successfully.", Toast.LENGTH_LONG).show();
    }

    /**
     * Only rows typed sent or received are removed; rows of any other type, including draft, stay.
     */
    public void emptyEventTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_EVENTS, KEY_TYPE + " = ?" +
                        " OR " + KEY_TYPE + " = ?",
                new String[]{TYPE_SENT, TYPE_RECEIVED});
        db.close();
    }

    /**
     * Matches on the local row id. The String overload below matches on event_id, so choosing the
     * overload chooses the key.
     */
    public void deleteEvent(Event event) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_EVENTS, KEY_ID + " = ?",
                new String[]{String.valueOf(event.getId())});
        db.close();
    }

    /**
     * Removes every chat message linked to this server event id.
     */
    public void deleteMessages(String eId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_CHATS, KEY_EVENT_ID + " = ?",
                new String[]{String.valueOf(eId)});
        db.close();
    }

    /**
     * Removes every events row with this server event id.
     */
    public void deleteEvent(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_EVENTS, KEY_EVENT_ID + " = ?",
                new String[]{id});
        db.close();
    }

    // Deleting single draft
    public void deleteDraft(Event event) {
        // Deletes the draft by its local row id in the drafts table.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_DRAFTS, KEY_ID + " = ?",
                new String[]{String.valueOf(event.getId())});
        db.close();
    }

    /**
     * Failures are printed and swallowed, so the caller cannot tell whether the row was removed.
     */
    public void deleteContact(Contact contact) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(TABLE_CONTACTS, KEY_ID + " = ?",
                    new String[]{String.valueOf(contact.getId())});
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Calls getAllEvents, so stale events are moved to drafts as a side effect. Each qualifying
     * event replaces the previous pick as the loop walks the newest-first list, so the result is
     * the earliest-created qualifying event, or null when none qualify.
     */
    public Event getRecentEvent() {
        Event nearbyEvent = null;
        ArrayList<Event> events = getAllEvents();
        long now = Calendar.getInstance().getTimeInMillis();
        now = UtilFunction.toServerTime(now);
        for (int i = 0; i < events.size(); i++) {
            Event event = events.get(i);
            long aTime = event.getEventTime();
            if (aTime > now)
                nearbyEvent = event;
            else {
                // Future events always qualify, and past ones qualify within 3 × 60 × 60 × 1000 =
                // 10,800,000 ms. With now at 50,000,000, an event at 40,000,000 (10,000,000 ms
                // ago) qualifies, but one at 39,000,000 (11,000,000 ms ago) does not.
                if (now - aTime <= 3 * 60 * 60 * 1000)
                    nearbyEvent = event;
            }
        }
        return nearbyEvent;
    }

    public void addChat(Chat chat) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_EVENT_ID, chat.getEventId());
        values.put(KEY_DATE, chat.getDate());
        values.put(KEY_NAME, chat.getFromName());
        // trim is called on the message, so chat.getMessage() must not be null. The trimmed text
        // is what hasChat compares against.
        values.put(KEY_MESSAGE, chat.getMessage().trim());
        db.insert(TABLE_CHATS, null, values); // Inserting Row
        db.close(); // Closing database connection
    }

    /**
     * Matches on the event id and the trimmed message text exactly, as addChat stores it. Any
     * other column is not compared.
     */
    public boolean hasChat(Chat chat) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_CHATS, null, KEY_EVENT_ID + "=?" +
                        " AND " + KEY_MESSAGE + " =?", new String[]{chat.getEventId(), chat.getMessage().trim()},
                null, null, null, null);
        boolean found = cursor != null && cursor.getCount() > 0;
        cursor.close();
        return found;
    }

    // Get All Chats
    public ArrayList<Chat> getAllChats(String eId) {
        // Binds the event id as a query argument. With no ORDER BY, the chats come back in
        // whatever order SQLite returns.
        ArrayList<Chat> chatsList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_CHATS + " WHERE " + KEY_EVENT_ID + "=?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(eId)});// looping through all rows and adding to list
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(0);
                    String eventId = cursor.getString(1);
                    String date = cursor.getString(2);
                    String from = cursor.getString(3);
                    String msg = cursor.getString(4);
                    // The constructor takes message, sender, date and event id, which is not the
                    // column order.
                    Chat chatItem = new Chat(msg, from, date, eventId);
                    chatItem.setChatId(id);
                    chatsList.add(chatItem);// Adding to chats list
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        return chatsList;// return chats list
    }

    // Getting single Chat
    public Chat getChatItem(String rowId) {
        // Looks the chat up by its local row id and returns null when no row matches.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_CHATS, null, KEY_ID + "=?", new String[]{rowId}, null, null, null, null);
        Chat chat = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int id = cursor.getInt(0);
            String eventId = cursor.getString(1);
            String date = cursor.getString(2);
            String from = cursor.getString(3);
            String msg = cursor.getString(4);
            chat = new Chat(msg, from, date, eventId);
            chat.setChatId(id);
        }
        cursor.close();
        return chat;
    }

    /**
     * No check for an existing faq_id is made here, so calling it twice with the same FAQ stores
     * two rows. hasFaq is the separate check.
     */
    public void addFAQ(FAQ faq) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_FAQ_ID, faq.getId());
        values.put(KEY_QUES, faq.getQues());
        values.put(KEY_ANS, faq.getAns());
        db.insert(TABLE_FAQ, null, values); // Inserting Row
        db.close(); // Closing database connection
    }

    /**
     * True when at least one FAQ row has this faq_id.
     */
    public boolean hasFaq(String id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_FAQ, null, KEY_FAQ_ID + "=?", new String[]{id}, null, null, null, null);
        boolean found = cursor != null && cursor.getCount() > 0;
        cursor.close();
        return found;
    }

    //Get All Faqs
    public ArrayList<FAQ> getAllFaqs() {
        // Column 0, the local row id, is skipped, so each FAQ keeps only its faq_id.
        ArrayList<FAQ> faqList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_FAQ;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);// looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                String id = cursor.getString(1);
                String ques = cursor.getString(2);
                String ans = cursor.getString(3);
                FAQ faq = new FAQ(id, ques, ans);
                faqList.add(faq);// Adding to faq list
            } while (cursor.moveToNext());
        }
        cursor.close();
        return faqList;// return faq list
    }

    /**
     * Deletes every FAQ row but keeps the table itself.
     */
    public void deleteFaqTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_FAQ, null, null);
    }

    /**
     * Clears the shared preferences and every row of five tables, but the faqs table is not
     * emptied. The table definitions remain, so the helper can be used again at once.
     */
    public void clearDatabaseAndPrefs() {
        SQLiteDatabase db = this.getReadableDatabase();
        SharedPreferenceWriter.getInstance(mContext).clearPreferenceValues();
        db.delete(TABLE_GROUPS, null, null);
        db.delete(TABLE_CONTACTS, null, null);
        db.delete(TABLE_EVENTS, null, null);
        db.delete(TABLE_DRAFTS, null, null);
        db.delete(TABLE_CHATS, null, null);
    }
}
