/*
 * Drives HomeAct through the shared test setup. The first test checks the first screen and its
 * tabs, and it also saves a screenshot and prints every visible text. The other tests check which
 * screen a launch opens depending on its extras and stored events, and that the open screen
 * survives the activity being recreated.
 */
package com.obtevex.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtevex.AppTestCase;
import com.obtevex.beans.Event;
import com.obtevex.frags.InviteFrag;
import com.obtevex.frags.NavigationFrag;
import com.obtevex.frags.ObteVexFrag;
import com.obtevex.utils.DatabaseHandler;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics make drawing produce real pixels, so the saved screenshot shows the screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeActTest extends AppTestCase {

    /** The README's start: the launcher with its three tabs and the home map. */
    @Test
    public void startsWithThreeTabsAndTheHomeMap() throws Exception {
        HomeAct home = startHome();
        // With no events and no extras, the map screen opens with the home tab selected.
        assertTrue(shown() instanceof ObteVexFrag);
        assertTrue(((TextView) home.findViewById(R.id.home_tab_tv)).isSelected());
        assertEquals(View.VISIBLE, home.findViewById(R.id.invite_tab_tv).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.setting_tab_tv).getVisibility());

        View root = home.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The screenshot path comes from the screenshot system property, with target/home.png as
        // the default.
        String file = System.getProperty("screenshot", "target/home.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Screenshot: " + file + "\nScreen texts:" + texts);
    }

    /** Launch routing: invite, then reminder + eventId, then a recent event (not one 4 h past), else the home map. */
    @Test
    public void launchRoutesByExtrasThenRecentEvent() {
        DatabaseHandler db = new DatabaseHandler(context);
        // One hour in milliseconds.
        long now = System.currentTimeMillis(), hour = 3600000;
        // The id returned by createEvent is the one passed later as the eventId extra.
        String brunch = String.valueOf(db.createEvent(event("1", "Brunch", now - 4 * hour)));
        // The only event is four hours past, so the launch falls back to the home map.
        startHome();
        assertTrue(shown() instanceof ObteVexFrag);
        // An event an hour ahead now counts as recent, so a plain launch opens it.
        db.createEvent(event("2", "Party", now + hour));

        // The invite extra comes first, ahead of the recent event.
        HomeAct home = startHome(new Intent(context, HomeAct.class).putExtra("invite", true));
        assertTrue(shown() instanceof InviteFrag);
        assertTrue(home.findViewById(R.id.invite_tab_tv).isSelected());

        // A reminder with an eventId opens that event even though it is four hours past, and it
        // selects the invite tab.
        home = startHome(new Intent(context, HomeAct.class).putExtra("reminder", true).putExtra("eventId", brunch));
        assertEquals("Brunch", shownEventName());
        assertTrue(home.findViewById(R.id.invite_tab_tv).isSelected());
        assertFalse(home.findViewById(R.id.home_tab_tv).isSelected());
        home = startHome();
        assertEquals("Party", shownEventName());
        // Back from the event screen returns to the map and selects the home tab again.
        home.onBackPressed();
        assertTrue(shown() instanceof ObteVexFrag);
        assertTrue(home.findViewById(R.id.home_tab_tv).isSelected());
    }

    /** A configuration change recreates HomeAct with saved state: the open screen stays and no map is pushed over it. */
    @Test
    public void recreationKeepsTheOpenScreen() {
        // The invite tab is chosen by a click, so that screen exists only in saved state when the
        // activity is recreated.
        startHome().findViewById(R.id.invite_tab_tv).performClick();
        assertTrue(shown() instanceof InviteFrag);
        controller.recreate();
        idle();
        assertTrue(shown() instanceof InviteFrag);
        assertTrue(controller.get().findViewById(R.id.invite_tab_tv).isSelected());
    }

    private String shownEventName() {
        assertTrue(shown() instanceof NavigationFrag);
        return ((TextView) shown().getView().findViewById(R.id.header_tv)).getText().toString();
    }

    /**
     * Both time arguments get the same value. DatabaseHandler.TYPE_RECEIVED marks the event as a
     * received invite.
     */
    private static Event event(String serverId, String name, long time) {
        return new Event(serverId, "CODE" + serverId, "2", "Ann", 52.5, 13.4, name, "05/01/2030", "06:30 PM",
                "on", "Club", "", DatabaseHandler.TYPE_RECEIVED, "0", "", "30", time, time, false, "no");
    }

    /**
     * Adds the text of each shown TextView to the output, or its hint in brackets when the text is
     * empty. It then looks through every child of each group.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown()) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text.length() > 0) out.append("\n  ").append(text);
            else if (hint != null) out.append("\n  [").append(hint).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
