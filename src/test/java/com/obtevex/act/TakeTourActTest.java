/*
 * Opens TakeTourAct the way the settings tab does, building it from the intent HomeAct starts. It
 * checks that the next button walks through MyConstants.SLIDES_IMG_IDS in order, labels the last
 * slide "Done" and finishes after it. A second test checks that skip finishes at once.
 */
package com.obtevex.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.ImageView;

import com.obtevex.AppTestCase;
import com.obtevex.utils.MyConstants;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TakeTourActTest extends AppTestCase {

    /** The tour from settings shows the five slides in order and finishes after the last. */
    @Test
    public void tourShowsFiveSlidesInOrderThenFinishes() {
        TakeTourAct tour = openTour();
        ImageView slide = tour.findViewById(R.id.slide_iv);
        Button next = tour.findViewById(R.id.next_btn);
        assertEquals(5, MyConstants.SLIDES_IMG_IDS.length);
        for (int i = 0; i < 5; i++) {
            // The shadow reports which resource the drawable came from, which is compared with the
            // slide table at index i.
            assertEquals(MyConstants.SLIDES_IMG_IDS[i], shadowOf(slide.getDrawable()).getCreatedFromResId());
            assertEquals(i == 4 ? "Done" : "Next", next.getText().toString());
            assertFalse(tour.isFinishing());
            next.performClick();
        }
        assertTrue(tour.isFinishing());
    }

    /** Skip ends the tour on the first slide. */
    @Test
    public void skipFinishesAtOnce() {
        TakeTourAct tour = openTour();
        tour.findViewById(R.id.skip_btn).performClick();
        assertTrue(tour.isFinishing());
    }

    /**
     * Under Robolectric the tap only records the intent, so the tour activity is built from it by
     * hand.
     */
    private TakeTourAct openTour() {
        HomeAct home = startHome();
        home.findViewById(R.id.setting_tab_tv).performClick();
        shown().getView().findViewById(R.id.take_tour_tv).performClick();
        return Robolectric.buildActivity(TakeTourAct.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }
}
