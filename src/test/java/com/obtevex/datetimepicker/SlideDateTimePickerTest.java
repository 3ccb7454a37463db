/*
 * Reaches InvitationFrag by searching "British Museum" on the home map and tapping the first place
 * found. It then opens SlideDateTimePicker from the form's date and time fields. Each pick sets
 * the picker's date and time widgets directly and taps OK. Both fields must then show the chosen
 * moment, and the picker must be removed from the fragment manager.
 */
package com.obtevex.datetimepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.obtevex.AppTestCase;
import com.obtevex.act.R;
import com.obtevex.frags.InvitationFrag;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;

/** The picker InvitationFrag opens from its date field reports the chosen date and time. */
public class SlideDateTimePickerTest extends AppTestCase {

    @Test
    public void reportsThePickedMomentAndRaisesAnEarlierOneToTheMinimum() {
        startHome();
        Fragment home = shown();
        ((EditText) home.getView().findViewById(R.id.search_et)).setText("British Museum");
        home.getView().findViewById(R.id.search_btn).performClick();
        idle();
        ListView places = home.getView().findViewById(R.id.places_lv);
        places.performItemClick(places.getAdapter().getView(0, null, places), 0, 0);
        Fragment form = shown();
        assertTrue(form instanceof InvitationFrag);
        EditText date = form.getView().findViewById(R.id.date_et);
        EditText time = form.getView().findViewById(R.id.time_et);

        // A date in next year stays after the picker's minimum, so the first pick is reported
        // unchanged.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        SlideDateTimePicker picker = open(form, date);
        picker.datePicker.updateDate(year, Calendar.JUNE, 15);
        picker.timePicker.setCurrentHour(19);
        picker.timePicker.setCurrentMinute(30);
        ok(picker);
        // 19:30 on 15 June shows as "15/06/" plus the year and as "07:30 PM" in the 12-hour
        // format.
        assertEquals("15/06/" + year, date.getText().toString());
        assertEquals("07:30 PM", time.getText().toString());

        // The time field opens the same picker, and its result rewrites the date field as well.
        picker = open(form, time);
        // Two years back from next year is January of last year, before minDate, so both fields
        // are expected to show minDate formatted the same way.
        picker.datePicker.updateDate(year - 2, Calendar.JANUARY, 1);
        picker.timePicker.setCurrentHour(0);
        picker.timePicker.setCurrentMinute(0);
        ok(picker);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(picker.minDate), date.getText().toString());
        assertEquals(new SimpleDateFormat("hh:mm a").format(picker.minDate), time.getText().toString());
    }

    private static SlideDateTimePicker open(Fragment form, View field) {
        field.performClick();
        idle();
        // The picker is found by the tag it is added under, not through the view tree.
        return (SlideDateTimePicker) form.getFragmentManager().findFragmentByTag("SlideDateTimePicker");
    }

    private static void ok(SlideDateTimePicker picker) {
        picker.getView().findViewById(R.id.ok_btn).performClick();
        idle();
        assertTrue(!picker.isAdded());
    }
}
