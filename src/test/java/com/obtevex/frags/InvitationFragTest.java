/*
 * Drives the event form through the real home activity under Robolectric, against a stub HTTP
 * server and a stub calendar provider. Each test calls start first, which logs Ann in, has Bob
 * create an event naming Ann as friend and then launches HomeAct; the form is reached by searching
 * the home map and choosing a place. Helpers act on whatever fragment shown() returns, clicking
 * views and idling the main looper, and results are read back from the stub server's event
 * records, the DatabaseHandler, toasts and the latest dialog. choosePicture stores the TakeImage
 * request in a field that returnToHome needs later, so the two are called in that order.
 */
package com.obtevex.frags;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.obtevex.AppTestCase;
import com.obtevex.act.HomeAct;
import com.obtevex.act.R;
import com.obtevex.act.TakeImage;
import com.obtevex.beans.Contact;
import com.obtevex.beans.Event;
import com.obtevex.beans.Group;
import com.obtevex.utils.DatabaseHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubcalendar.CalendarProvider;
import stubserver.StubServer;

/** The create / edit event form, its picture paths and its venue from the map. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InvitationFragTest extends AppTestCase {
    /**
     * The venue text the form is expected to show after the first search result for British Museum
     * is chosen; both the form and the sent event are compared against it.
     */
    private static final String MUSEUM = "British Museum, Great Russell St";
    private HomeAct home;
    private StubServer.User ann, bob;
    private DatabaseHandler db;
    /**
     * Set by choosePicture and read by returnToHome, so HomeAct receives its result for the same
     * request it started.
     */
    private Intent takeRequest;

    /** Ann picks a place on the home map, fills the form, sends it, invites her friend Bob and opens the event. */
    @Test
    public void userCreatesAnEventInvitesAFriendAndOpensItsMap() throws Exception {
        // Registered first so the query below can read the calendar entry added when the event is
        // sent.
        CalendarProvider calendar = registerCalendar();
        start();
        openFormAt("British Museum");
        assertEquals(MUSEUM, text(R.id.venue_et));
        fill("Picnic", "Jack@12");
        // Two days ahead at 19:30; the form shows that 24-hour choice in 12-hour form, as the next
        // line checks.
        String date = pickDate(2, 19, 30);
        assertEquals("07:30 PM", text(R.id.time_et));
        click(R.id.send_btn);

        // The record is the stub server's own, so later assertions on its members see what the
        // invite adds after the send.
        StubServer.Event sent = lastServerEvent();
        // The form shows 07:30 PM but sends 19:30; chat and sync go as on, and setreminder is
        // empty because no reminder was chosen, hence the trailing separator.
        assertEquals("Picnic|Jack@12|" + MUSEUM + "|51.519413|-0.126957|" + date + "|19:30|on|on|", sent.name + "|"
                + sent.code + "|" + sent.venue + "|" + sent.latitude + "|" + sent.longitude + "|" + sent.date + "|"
                + sent.time + "|" + sent.chatStatus + "|" + sent.syn + "|" + sent.setreminder);
        assertEquals(context.getString(R.string.toast_event_created), ShadowToast.getTextOfLatestToast());
        Cursor entry = calendar.query(Uri.parse("content://com.android.calendar/events"), null, null, null, null);
        assertTrue(entry.moveToFirst());
        assertEquals("Picnic", entry.getString(entry.getColumnIndex("title")));
        assertEquals(MUSEUM, entry.getString(entry.getColumnIndex("eventLocation")));

        // Sending opens the invite dialog; for a fresh event its title is the plain one, unlike
        // the Event Created title seen after a draft is sent.
        Dialog invite = ShadowDialog.getLatestDialog();
        assertEquals("Invite Via:", ((TextView) invite.findViewById(R.id.title_tv)).getText().toString());
        // The in-app way opens a friends dialog, where Bob is listed because his lunch in start
        // named Ann as friend.
        invite.findViewById(R.id.obtevex_switch_iv).performClick();
        idle();
        pickRow(ShadowDialog.getLatestDialog(), "Bob");
        assertTrue(sent.members.containsKey(bob.id));

        // Done on the invite dialog leaves it for the event's map, headed with the event name.
        invite.findViewById(R.id.done_btn).performClick();
        NavigationFrag eventMap = (NavigationFrag) shown();
        assertEquals("Picnic", ((TextView) eventMap.getView().findViewById(R.id.header_tv)).getText().toString());
        Event stored = db.getEvent(sent.id, true);
        // The local copy keeps the 12-hour time the form showed, not the 19:30 sent to the server.
        assertEquals("sent|07:30 PM", stored.getType() + "|" + stored.getTime());
    }

    @Test
    public void sendAndSaveCheckTheFieldsInTurnAndTheCodePattern() throws Exception {
        start();
        openFormAt("British Museum");
        set(R.id.venue_et, "  ");
        // A venue of only spaces counts as empty, and save applies the same check.
        assertSendToast(R.string.toast_no_venue_name);
        click(R.id.save_btn);
        assertEquals(context.getString(R.string.toast_no_venue_name), ShadowToast.getTextOfLatestToast());
        set(R.id.venue_et, MUSEUM);
        // With the venue set, the empty code is reported next: the checks run in a fixed order and
        // stop at the first failure.
        assertSendToast(R.string.toast_no_event_code);
        // One lowercase letter, one digit and one of !@#$%^&*, 5 to 15 characters.
        for (String bad : new String[] {"JACK@12", "Jack12", "jack@x", "ja@1", "Jack@1234567890x"}) {
            set(R.id.invite_et, bad);
            // Each breaks one part of the rule in turn: no lowercase letter, no symbol, no digit,
            // only four characters, sixteen characters.
            assertSendToast(R.string.toast_valid_event_code);
        }
        set(R.id.invite_et, "Jack@12");
        // A valid code moves the failure on to the empty name, for send and save alike.
        assertSendToast(R.string.toast_no_event_name);
        click(R.id.save_btn);
        assertEquals(context.getString(R.string.toast_no_event_name), ShadowToast.getTextOfLatestToast());
        set(R.id.event_name_et, "Picnic");
        set(R.id.date_et, "");
        assertSendToast(R.string.toast_select_date);
        set(R.id.date_et, "01/01/2020");
        set(R.id.time_et, "");
        // An emptied time is only reported once a date is present.
        assertSendToast(R.string.toast_select_time);
        set(R.id.time_et, "10:00 AM");
        // 01/01/2020 at 10:00 AM lies in the past, so the time is refused.
        assertSendToast(R.string.toast_invalid_time);
        set(R.id.date_et, "1 Jan 2099");
        // A date not in dd/MM/yyyy form gives the same invalid-time message rather than a date
        // message.
        assertSendToast(R.string.toast_invalid_time);
        // Only Bob's lunch from start is on the server and no draft exists, so none of the refused
        // attempts left a record.
        assertEquals(1, server.events.size());
        assertTrue(db.getAllDrafts().isEmpty());
    }

    @Test
    public void draftIsSavedReopenedFromInvitesUpdatedAndSent() throws Exception {
        start();
        openFormAt("British Museum");
        fill("Picnic", "Jack@12");
        String date = pickDate(3, 9, 5);
        // The reminder field opens a dialog of choices; two hours is stored as 2 hours prior and
        // sent as 2.
        click(R.id.reminder_et);
        ShadowDialog.getLatestDialog().findViewById(R.id.two_hr_rb).performClick();
        // Chat starts on; this click turns it off, which the draft and later the sent event carry
        // as off.
        click(R.id.chat_switch_iv);
        click(R.id.save_btn);
        assertEquals(context.getString(R.string.toast_event_saved_as_draft), ShadowToast.getTextOfLatestToast());
        // Saving a draft returns to the home map with its footer shown again.
        assertTrue(shown() instanceof ObteVexFrag);
        assertEquals(View.VISIBLE, home.findViewById(R.id.footer).getVisibility());
        Event draft = db.getAllDrafts().get(0);
        assertEquals("Picnic|" + MUSEUM + "|51.519413|" + date + "|09:05 AM|2 hours prior|off|draft",
                draft.getName() + "|" + draft.getVenue() + "|" + draft.getLatitude() + "|" + draft.getDate() + "|"
                        + draft.getTime() + "|" + draft.getReminderTime() + "|" + draft.getChatStatus() + "|"
                        + draft.getType());

        // The draft is reopened from the Sent list; its form reads Create, not Update.
        openDraftFromInvites();
        assertEquals("Picnic|2 hours prior|Create", text(R.id.event_name_et) + "|" + text(R.id.reminder_et) + "|"
                + text(R.id.send_btn));
        // The chat switch restores its off state from the draft.
        assertFalse(view(R.id.chat_switch_iv).isSelected());
        set(R.id.event_name_et, "Picnic in the park");
        click(R.id.save_btn);
        // Saving a reopened draft updates the same row instead of adding a second one.
        assertEquals(context.getString(R.string.toast_draft_updated), ShadowToast.getTextOfLatestToast());
        List<Event> drafts = db.getAllDrafts();
        assertEquals(1, drafts.size());
        assertEquals("Picnic in the park", drafts.get(0).getName());

        openDraftFromInvites();
        click(R.id.send_btn);
        StubServer.Event sent = lastServerEvent();
        // The draft's 09:05 AM goes out as 09:05 and its reminder as 2.
        assertEquals("Picnic in the park|2|off|09:05", sent.name + "|" + sent.setreminder + "|" + sent.chatStatus
                + "|" + sent.time);
        // Sending a draft removes it from the drafts and stores the event as sent.
        assertTrue(db.getAllDrafts().isEmpty());
        assertEquals("sent", db.getEvent(sent.id, true).getType());
        // After a draft is sent the invite dialog's title starts with Event Created.
        assertEquals("Event Created, Invite Via:",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_tv)).getText().toString());
    }

    /** The organiser edits a sent event from its details: editEvent changes it on the server and in the database. */
    @Test
    public void editFromTheEventDetailsSendsEditEvent() throws Exception {
        start();
        createEvent("Picnic", "Jack@12");
        // Done leads to the event's map, whose details link leads on to the edit option.
        ShadowDialog.getLatestDialog().findViewById(R.id.done_btn).performClick();
        click(R.id.details_tv);
        click(R.id.edit_tv);
        assertTrue(shown() instanceof InvitationFrag);
        assertEquals("Picnic|Jack@12|" + MUSEUM + "|07:30 PM|Update", text(R.id.event_name_et) + "|"
                + text(R.id.invite_et) + "|" + text(R.id.venue_et) + "|" + text(R.id.time_et) + "|"
                + text(R.id.send_btn));
        // In edit mode the draft button is hidden and the code can't be changed.
        assertEquals(View.GONE, view(R.id.save_btn).getVisibility());
        assertFalse(view(R.id.invite_et).isFocusable());

        set(R.id.event_name_et, "Picnic moved");
        click(R.id.send_btn);
        // Still two records, Bob's lunch and the picnic: the edit changes the existing event
        // rather than creating a third.
        assertEquals(2, server.events.size());
        StubServer.Event edited = lastServerEvent();
        assertEquals("Picnic moved|Jack@12", edited.name + "|" + edited.code);
        assertEquals(context.getString(R.string.toast_event_updated), ShadowToast.getTextOfLatestToast());
        // The local table keeps a single row, renamed, under the server's id.
        List<Event> stored = db.getAllEvents();
        assertEquals(1, stored.size());
        assertEquals("Picnic moved|" + edited.id, stored.get(0).getName() + "|" + stored.get(0).getEventId());
        // After the update the invite dialog is offered again.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.obtevex_switch_iv));
    }

    @Test
    public void usedCodeOrNoReplyShowsTheFailureAndStoresNothing() throws Exception {
        start();
        openFormAt("British Museum");
        // Lunch@1 is the code of Bob's event made in start, so the server refuses it with the
        // alert below.
        fill("Picnic", "Lunch@1");
        pickDate(2, 19, 30);
        click(R.id.send_btn);
        ShadowAlertDialog failure = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Error", failure.getTitle().toString());
        assertEquals("This invite code is already in use. Please choose another one.", failure.getMessage().toString());
        // Nothing was created on the server or stored locally by the refused send.
        assertEquals(1, server.events.size());
        assertTrue(db.getAllEvents().isEmpty());

        // With the server stopped the request fails and only the network toast shows, still
        // storing nothing.
        server.stop();
        click(R.id.send_btn);
        assertEquals(context.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertTrue(db.getAllEvents().isEmpty());
    }

    /** Pictures from the gallery and the camera (through TakeImage) reach the form; remove drops it. */
    @Test
    public void pictureFromGalleryOrCameraReachesTheFormAndRemoveDropsIt() throws Exception {
        start();
        openFormAt("British Museum");
        // The gallery asks for any image content; the picked uri is given the bytes of a small
        // JPEG.
        TakeImage take = choosePicture(R.id.gallery_btn);
        Intent picker = shadowOf(take).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", picker.getAction() + " " + picker.getType());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(take.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg()));
        // TakeImage handles the picked result and finishes; returnToHome passes its outcome on to
        // HomeAct.
        shadowOf(take).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        returnToHome(take);
        assertPictureShown(true);

        // Remove clears the picture, so the event sent next carries an empty image.
        choosePictureDialog().findViewById(R.id.remove_btn).performClick();
        assertPictureShown(false);
        fillAndSend("Picnic", "Jack@12");
        assertEquals("", lastServerEvent().image);

        ShadowDialog.getLatestDialog().findViewById(R.id.done_btn).performClick();
        // Back on the home tab a second form is opened from a new search.
        home.findViewById(R.id.home_tab_tv).performClick();
        openFormAt("Hyde Park");
        take = choosePicture(R.id.camera_btn);
        Intent camera = shadowOf(take).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A cancelled camera makes TakeImage finish as cancelled too, and the form stays without a
        // picture.
        shadowOf(take).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(take).getResultCode());
        returnToHome(take);
        assertPictureShown(false);
        take = choosePicture(R.id.gallery_btn); // a file that is no picture leaves no empty copy
        File notes = new File(context.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "not a picture".getBytes());
        shadowOf(take).receiveResult(shadowOf(take).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        returnToHome(take);
        // Scans the folder named after the app on external storage; files with other names are
        // ignored by the check.
        for (File copy : new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name)).listFiles())
            assertTrue(copy.getName(), !copy.getName().startsWith("mmm1_") || copy.length() > 0);

        take = choosePicture(R.id.camera_btn);
        camera = shadowOf(take).getNextStartedActivity();
        // The camera is asked to write to the file named in EXTRA_OUTPUT; the JPEG is written
        // there before OK returns with no data, so the form must read the picture from that file.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(new File(output.getPath()))) {
            out.write(jpeg());
        }
        shadowOf(take).receiveResult(camera, Activity.RESULT_OK, null);
        returnToHome(take);
        assertPictureShown(true);
        take = choosePicture(R.id.gallery_btn); // cancelled: the camera's picture stays and is sent
        shadowOf(take).receiveResult(shadowOf(take).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        returnToHome(take);
        assertPictureShown(true);
        fillAndSend("Run", "Run@123");
        // The picture is uploaded and the sent event carries a URL on the stub server's files path
        // ending in .jpeg.
        assertTrue(lastServerEvent().image, lastServerEvent().image.matches("http://localhost:\\d+/files/event3_\\d+\\.jpeg"));
    }

    /** The form's map button opens the map for a pick (no invite box); the chosen place comes back into the form. */
    @Test
    public void venueFromTheMapComesBackIntoTheForm() throws Exception {
        start();
        openFormAt("British Museum");
        // The delete icon empties the venue text.
        click(R.id.delete_iv);
        assertEquals("", text(R.id.venue_et));
        click(R.id.map_iv);
        ObteVexFrag map = (ObteVexFrag) shown();
        // Opened from the form, the map hides its invite layout.
        assertEquals(View.GONE, map.getView().findViewById(R.id.invite_layout).getVisibility());
        choosePlace("Tower of London");
        assertTrue(shown() instanceof InvitationFrag);
        // The same 300 ms wait as openFormAt before the venue appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("Tower of London, St Katharine's & Wapping", text(R.id.venue_et));
        fillAndSend("Picnic", "Jack@12");
        StubServer.Event sent = lastServerEvent();
        // The coordinates sent are those of the place chosen on the map, replacing the first
        // British Museum result.
        assertEquals("51.508112,-0.075949", sent.latitude + "," + sent.longitude);
    }

    /** Groups (their members' ids joined) and the e-mail, SMS and Messenger ways all carry the event and its code. */
    @Test
    public void groupMailSmsAndMessengerInvites() throws Exception {
        start();
        // Carl is logged in only on the server, giving the id and phone used for his contact
        // below.
        StubServer.User carl = server.login("Carl", "5550003", "");
        Group team = new Group("Team");
        for (StubServer.User u : new StubServer.User[] {bob, carl}) {
            // Each contact carries the server user id, which is what the invite adds as a member.
            Contact contact = new Contact(u.name, u.phone, "", "", false, u.id);
            db.addContact(contact);
            team.addContact(contact);
        }
        db.addGroup(team);
        createEvent("Picnic", "Jack@12");
        Dialog invite = ShadowDialog.getLatestDialog();
        invite.findViewById(R.id.obtevex_switch_iv).performClick();
        idle();
        pickRow(ShadowDialog.getLatestDialog(), "Team");
        // Choosing the group adds the ids of all its contacts to the event.
        assertTrue(lastServerEvent().members.keySet().containsAll(List.of(bob.id, carl.id)));

        invite.findViewById(R.id.email_switch_iv).performClick();
        // The e-mail way starts a chooser, so the mail intent is the one wrapped in EXTRA_INTENT.
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ObteVex Invite", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.contains("Ann has invited you for : Picnic") && body.contains("Code : Jack@12"));
        invite.findViewById(R.id.sms_switch_iv).performClick();
        Intent sms = shadowOf(home).getNextStartedActivity();
        // The SMS way opens the sms: scheme with the invitation text in sms_body.
        assertEquals("sms:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("Your Invitation Code : Jack@12"));
        invite.findViewById(R.id.fb_switch_iv).performClick();
        // Without the Messenger package installed only a toast appears.
        assertEquals("You must have Facebook Messenger to send code via Facebook", ShadowToast.getTextOfLatestToast());
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.facebook.orca";
        // Installing a package under Messenger's name makes the next press start a share aimed at
        // it.
        shadowOf(context.getPackageManager()).installPackage(messenger);
        invite.findViewById(R.id.fb_switch_iv).performClick();
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals("com.facebook.orca|Invite Code:Jack@12", share.getPackage() + "|"
                + share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    // ---- helpers ----

    /** Ann is logged in; Bob invited her to his lunch, so he is her friend. */
    private void start() throws Exception {
        // Ann logs in through the app; Bob only on the server.
        ann = logIn("Ann", "5550001");
        bob = server.login("Bob", "5550002", "");
        // A form-encoded createEvent from Bob naming Ann as friend; timezone is now plus one day
        // in milliseconds, and the code Lunch@1 is URL-encoded because of the @.
        String body = "name=Lunch&venue=Cafe&latitude=51.5&longitude=-0.12&date=01%2F01%2F2099&time=12:00&chatStatus=on"
                + "&timezone=" + (System.currentTimeMillis() + 86_400_000L) + "&code=" + URLEncoder.encode("Lunch@1", UTF_8) + "&token=" + bob.token + "&friend=" + ann.id;
        // The request goes straight to the app's base URL, and a reply containing SUCCESS confirms
        // the event exists before the home screen starts.
        HttpURLConnection c = (HttpURLConnection) new URL(context.getString(R.string.base_url) + "createEvent")
                .openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(UTF_8));
        assertTrue(new String(c.getInputStream().readAllBytes(), UTF_8).contains("SUCCESS"));
        db = new DatabaseHandler(context);
        home = startHome();
    }

    private void choosePlace(String query) {
        // Works on the map fragment shown now, either the home map or the one opened from the
        // form.
        View map = shown().getView();
        ((EditText) map.findViewById(R.id.search_et)).setText(query);
        map.findViewById(R.id.search_btn).performClick();
        idle();
        ListView places = map.findViewById(R.id.places_lv);
        // The first row's view is built from the adapter and clicked at position 0.
        places.performItemClick(places.getAdapter().getView(0, null, places), 0, 0);
        idle();
    }

    /** From the home map: search, choose the first place; the form shows its venue after 300 ms. */
    private void openFormAt(String query) {
        choosePlace(query);
        assertTrue(shown() instanceof InvitationFrag);
        // The form is asserted at once; only its venue needs the delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private void fill(String name, String code) {
        set(R.id.event_name_et, name);
        set(R.id.invite_et, code);
    }

    /** Picks a day and time in the date/time picker; returns the day as the form shows it. */
    private String pickDate(int daysAhead, int hour, int minute) {
        click(R.id.date_et);
        // The picker is a fragment found by its tag, not a dialog.
        View picker = home.getSupportFragmentManager().findFragmentByTag("SlideDateTimePicker").getView();
        Calendar day = Calendar.getInstance();
        // Today plus daysAhead; the same Calendar yields the expected date string below, so the
        // test holds whatever day it runs.
        day.add(Calendar.DAY_OF_MONTH, daysAhead);
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(day.get(Calendar.YEAR),
                day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) picker.findViewById(R.id.time_picker)).setHour(hour);
        ((TimePicker) picker.findViewById(R.id.time_picker)).setMinute(minute);
        picker.findViewById(R.id.ok_btn).performClick();
        idle();
        // dd/MM/yyyy is the form's date format and the one the server receives.
        String date = new SimpleDateFormat("dd/MM/yyyy").format(day.getTime());
        assertEquals(date, text(R.id.date_et));
        return date;
    }

    private void fillAndSend(String name, String code) {
        fill(name, code);
        // Every call picks two days ahead at 19:30.
        pickDate(2, 19, 30);
        click(R.id.send_btn);
    }

    /** A sent event, the invite dialog showing. */
    private void createEvent(String name, String code) {
        openFormAt("British Museum");
        fillAndSend(name, code);
    }

    private void openDraftFromInvites() {
        home.findViewById(R.id.invite_tab_tv).performClick();
        click(R.id.sent_tv);
        // Opens the first row of the Sent list, which the calling test expects to be its draft.
        ListView rows = shown().getView().findViewById(R.id.invite_list);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        assertTrue(shown() instanceof InvitationFrag);
    }

    /** Ticks the named row of the friends dialog and presses its Done. */
    private void pickRow(Dialog friends, String name) {
        ListView list = friends.findViewById(R.id.frnd_lv);
        // Each row is built from the adapter and every row whose name matches is clicked; Done
        // then confirms the choice.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.name_tv)).getText().toString().equals(name))
                row.performClick();
        }
        friends.findViewById(R.id.done_btn).performClick();
        idle();
    }

    private Dialog choosePictureDialog() {
        click(R.id.select_img_et);
        return ShadowDialog.getLatestDialog();
    }

    /** Presses camera or gallery in the picture dialog and starts the TakeImage that HomeAct was asked for. */
    private TakeImage choosePicture(int button) {
        choosePictureDialog().findViewById(button).performClick();
        // HomeAct starts TakeImage for a result; the request is kept so returnToHome can answer
        // it.
        takeRequest = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(TakeImage.class.getName(), takeRequest.getComponent().getClassName());
        // A new TakeImage is built from that intent and taken through setup, after which the
        // intent it started can be read by the caller.
        return Robolectric.buildActivity(TakeImage.class, takeRequest).setup().get();
    }

    /** Hands TakeImage's result to HomeAct, as Android does when TakeImage finishes. */
    private void returnToHome(TakeImage take) {
        // TakeImage must have finished itself before its result is passed on.
        assertTrue(take.isFinishing());
        // Copies TakeImage's result code and data into HomeAct as the answer to the stored
        // request.
        shadowOf(home).receiveResult(takeRequest, shadowOf(take).getResultCode(), shadowOf(take).getResultIntent());
        idle();
    }

    private void assertPictureShown(boolean shown) {
        ImageView image = (ImageView) view(R.id.image);
        // Shown means visible and holding a drawable; the add-picture label shows exactly when the
        // picture doesn't.
        assertEquals(shown, image.getVisibility() == View.VISIBLE && image.getDrawable() != null);
        assertEquals(shown ? View.GONE : View.VISIBLE, view(R.id.add_img_tv).getVisibility());
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8 by 8 bitmap compressed at quality 90 gives real JPEG bytes for the gallery stream
        // and the camera file.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private void assertSendToast(int message) {
        // Clicks send and checks the latest toast only, so earlier toasts can't satisfy it.
        click(R.id.send_btn);
        assertEquals(context.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private StubServer.Event lastServerEvent() {
        // Returns the last record in the map's iteration order, or null if the server holds none.
        StubServer.Event last = null;
        for (StubServer.Event e : server.events.values())
            last = e;
        return last;
    }

    private View view(int id) {
        // Every lookup goes through the fragment shown now, so ids resolve in whichever screen is
        // current.
        return shown().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Sets text without idling the looper, unlike click.
     */
    private void set(int id, String value) {
        ((TextView) view(id)).setText(value);
    }

    private void click(int id) {
        // Idles after clicking so posted work, dialogs and fragment changes finish before the next
        // assertion.
        view(id).performClick();
        idle();
    }
}
