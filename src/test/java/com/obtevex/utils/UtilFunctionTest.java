/*
 * Tests static helpers in UtilFunction: parsing server timestamps as GMT cut to the minute and
 * formatting them in local time, inserting an appointment with a reminder into a stub calendar
 * provider, drawing the round map marker, and the image download that fills the profile picture.
 * The drawing tests run in Robolectric's native graphics mode so that real pixels and decoded
 * bitmaps can be checked.
 */
package com.obtevex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.obtevex.AppTestCase;
import com.obtevex.act.R;
import com.obtevex.frags.ProfileSettingsFrag;
import com.obtevex.sharedpreference.SharedPreferenceWriter;

import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import stubcalendar.CalendarProvider;
import stubserver.StubServer;

/** UtilFunction's server times and calendar insert, and ImageDownloader. */
public class UtilFunctionTest extends AppTestCase {

    @Test
    public void serverTimesAreGmtToTheMinuteAndShownInLocalTime() {
        // "2030-12-25 10:20:45" is read as GMT: 22273 days × 86400 s plus 37200 s for 10:20 gives
        // 1924424400 s, and the 45 seconds are dropped.
        assertEquals(1924424400000L, UtilFunction.serverTimeToMillis("2030-12-25 10:20:45"));
        // A string in another format gives 0.
        assertEquals(0, UtilFunction.serverTimeToMillis("25/12/2030"));
        assertEquals(60000, UtilFunction.toServerTime(90500));
        TimeZone zone = TimeZone.getDefault();
        try {
            // Kolkata is GMT+5:30, so 10:20 GMT is shown as 03:50 PM. The finally block restores
            // the default zone so later tests are not affected.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            assertEquals("25 Dec 03:50 PM", UtilFunction.serverTimeToChatFormat("2030-12-25 10:20:45"));
        } finally {
            TimeZone.setDefault(zone);
        }
        // An unparseable time gives null here, unlike the 0 from serverTimeToMillis.
        assertNull(UtilFunction.serverTimeToChatFormat("soon"));
    }

    @Test
    public void appointmentLandsInTheDeviceCalendarWithItsReminder() {
        CalendarProvider calendar = registerCalendar();
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // Only the returned id is checked against the reminder row below.
        long id = UtilFunction.pushAppointmentsToCalender(act, "Party", "", "Hyde Park", 1, 1924424400000L, true, false);
        Cursor event = row(calendar, "events");
        assertEquals("Party", event.getString(event.getColumnIndex("title")));
        assertEquals("Hyde Park", event.getString(event.getColumnIndex("eventLocation")));
        // The event ends one hour after its start.
        assertEquals(1924424400000L + 3600000L, event.getLong(event.getColumnIndex("dtend")));
        Cursor reminder = row(calendar, "reminders");
        assertEquals(id, reminder.getLong(reminder.getColumnIndex("event_id")));
        // The reminder is set 5 minutes ahead and linked to the returned event id.
        assertEquals(5, reminder.getInt(reminder.getColumnIndex("minutes")));
    }

    /**
     * Native mode decodes real image bytes, so the bitmap's size can be checked.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageDownloaderHandsTheServersPictureToTheProfileScreen() throws Exception {
        StubServer.User ann = logIn("Ann", "111");
        // The picture is uploaded to the stub server, and its URL is stored where the profile
        // screen looks for it.
        SharedPreferenceWriter.getInstance(context).writeStringValue("user_img_url",
                uploadPicture(ann, "src/main/res/drawable/take_a_tour_0.png"));

        startHome().findViewById(R.id.setting_tab_tv).performClick();
        shown().getView().findViewById(R.id.profile_setting_tv).performClick();
        ImageView pic = ((ProfileSettingsFrag) shown()).getView().findViewById(R.id.profile_pic_iv);
        Bitmap bitmap = ((BitmapDrawable) pic.getDrawable()).getBitmap();
        // The downloaded picture is 90 by 160 pixels.
        assertEquals(90, bitmap.getWidth());
        assertEquals(160, bitmap.getHeight());
    }

    /** The map marker shows its black label above the bubble and the person's picture in the bubble. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void roundMarkerShowsTheLabelAndThePicture() {
        Bitmap red = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        Bitmap marker = UtilFunction.getRoundMarker(context, red, "Bob");
        // 50 pixels up from the bottom at the centre lies inside the bubble, which shows the red
        // picture.
        assertEquals(Color.RED, marker.getPixel(marker.getWidth() / 2, marker.getHeight() - 50));
        // Scans every row above the bottom 80 pixels for a pure black pixel, which is the label.
        boolean label = false;
        for (int y = 0; y < marker.getHeight() - 80; y++)
            for (int x = 0; x < marker.getWidth(); x++)
                label |= marker.getPixel(x, y) == Color.BLACK;
        assertTrue(label);
    }

    private static Cursor row(CalendarProvider calendar, String table) {
        // Queries the stub provider's calendar URI for the table with no projection or selection;
        // the helper then expects exactly one row.
        Cursor cursor = calendar.query(Uri.parse("content://com.android.calendar/" + table), null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        return cursor;
    }
}
