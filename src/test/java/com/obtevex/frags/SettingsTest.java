/*
 * Robolectric tests for the settings tab that HomeAct shows. They check that each settings row
 * opens its screen or starts an activity, that the notification and language choices end up in
 * SharedPreferenceWriter, that the FAQ list fills from the DatabaseHandler cache and is then
 * replaced by the StubServer list, and that the report form posts to the server. Each test builds
 * the activity with startHome() and stores it in home, and the helpers below reach every screen
 * through the settings tab. So a test must set home before it calls a helper; openNotifications
 * and openReport set it themselves. The tests read results through the preferences, the database,
 * the server's recorded data and Robolectric's toast and activity shadows.
 */
package com.obtevex.frags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obtevex.AppTestCase;
import com.obtevex.act.HomeAct;
import com.obtevex.act.R;
import com.obtevex.act.TakeTourAct;
import com.obtevex.beans.FAQ;
import com.obtevex.sharedpreference.SharedPreferenceWriter;
import com.obtevex.utils.DatabaseHandler;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class SettingsTest extends AppTestCase {
    /**
     * Set by startHome in each test or helper; openSettings and clickForIntent click through this
     * activity, so it must be set before either is called.
     */
    HomeAct home;

    /** Each settings row opens its screen or activity; the language row is hidden. */
    @Test
    public void settingsRowsOpenTheirScreens() {
        logIn("Ann", "5550001");
        home = startHome();
        View settings = openSettings();
        assertEquals("Profile", text(settings, R.id.profile_setting_tv));
        // The language row stays in the layout but is GONE, so languageScreenStoresTheLanguage
        // reaches its fragment through a fragment transaction instead of a click.
        assertEquals(View.GONE, settings.findViewById(R.id.language_setting_tv).getVisibility());
        // rows and screens are parallel arrays: the row at index i must open the class at index i,
        // so a new row needs its class added at the same position.
        int[] rows = {R.id.profile_setting_tv, R.id.notif_setting_tv, R.id.create_groups_tv, R.id.faq_tv, R.id.report_tv};
        Class<?>[] screens = {ProfileSettingsFrag.class, NotificationSettingFrag.class, CreateGroupFrag.class,
                FAQFrag.class, ReportFrag.class};
        for (int i = 0; i < rows.length; i++) {
            // openSettings clicks the tab again on every pass, because the previous click replaced
            // the settings fragment with the row's own screen.
            openSettings().findViewById(rows[i]).performClick();
            // The class's simple name is the failure message, so a failing assertion names the row
            // that opened the wrong screen.
            assertTrue(screens[i].getSimpleName(), screens[i].isInstance(shown()));
        }
        // The loop ends on ReportFrag; its back button has to return to SettingsFrag.
        shown().getView().findViewById(R.id.back_tv).performClick();
        assertTrue(shown() instanceof SettingsFrag);

        // These rows start outside activities, so the test checks the data URI of the intent
        // rather than a fragment.
        assertEquals("https://youtu.be/dfd0jhX68JQ", clickForIntent(R.id.tutorial_tv).getDataString());
        assertEquals("market://details?id=com.obtevex.act", clickForIntent(R.id.rate_us_tv).getDataString());
        Intent tour = clickForIntent(R.id.take_tour_tv);
        assertEquals(TakeTourAct.class.getName(), tour.getComponent().getClassName());
        // TakeTourAct is started with the boolean extra "setting" set to true.
        assertTrue(tour.getBooleanExtra("setting", false));
    }

    /** The push switch is stored at once, a sound plays its preview, Set stores "ring". */
    @Test
    public void notificationSettingsStoreSwitchAndSound() {
        NotificationSettingFrag frag = openNotifications();
        View v = frag.getView();
        // Before the push switch has been turned on, the ringtone options are disabled.
        assertFalse(v.findViewById(R.id.ring2).isEnabled());
        // The switch writes "push" at once; the Set button is not needed for it.
        v.findViewById(R.id.switch_iv).performClick();
        assertTrue(prefs().getBoolean("push"));
        assertTrue(v.findViewById(R.id.ring2).isEnabled());
        // Picking a ringtone shows its spaced display name ("Ring 2") and starts a preview, but
        // nothing is stored yet.
        v.findViewById(R.id.ring2).performClick();
        assertEquals("Ring 2", text(v, R.id.selected_ringtone_tv));
        assertTrue(frag.mediaPlayer.isPlaying());
        v.findViewById(R.id.set_btn).performClick();
        // Set stores the key without a space ("Ring2"), not the label shown on screen.
        assertEquals("Ring2", prefs().getString("ring"));
        assertEquals("Ring 2 selected", ShadowToast.getTextOfLatestToast());
    }

    /** Rules: stored choices come back without a preview; one preview at a time; switch off disables. */
    @Test
    public void notificationSettingsRules() {
        // These preferences are written before the fragment opens, so the fragment must read them
        // while it sets up its view.
        prefs().writeBooleanValue("push", true);
        prefs().writeStringValue("ring", "Ring3");
        NotificationSettingFrag frag = openNotifications();
        View v = frag.getView();
        assertTrue(v.findViewById(R.id.switch_iv).isSelected());
        assertTrue(((RadioButton) v.findViewById(R.id.ring3)).isChecked());
        assertEquals("Ring 3", text(v, R.id.selected_ringtone_tv));
        // Restoring the stored ringtone creates no player, so opening the screen plays no preview.
        assertNull(frag.mediaPlayer);

        v.findViewById(R.id.ring1).performClick();
        MediaPlayer first = frag.mediaPlayer;
        v.findViewById(R.id.ring2).performClick();
        // A second pick creates a new player. The first player is in ShadowMediaPlayer's END
        // state, the state that follows release(), so only one preview exists at a time.
        assertNotSame(first, frag.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(frag.mediaPlayer.isPlaying());

        v.findViewById(R.id.switch_iv).performClick();
        assertFalse(prefs().getBoolean("push"));
        assertFalse(v.findViewById(R.id.ring1).isEnabled());
        // Turning the switch off disables the options and leaves "ring" as it was. The Ring 2
        // preview was never confirmed with Set, so "Ring3" is still stored.
        assertEquals("Ring3", prefs().getString("ring"));
    }

    /** The hidden row's screen, opened in HomeAct's container, stores the chosen language. */
    @Test
    public void languageScreenStoresTheLanguage() {
        home = startHome();
        View v = showLanguage();
        // With no stored language, English starts checked.
        assertTrue(((CheckBox) v.findViewById(R.id.eng_cb)).isChecked());
        // Clicking the Spanish label, not its checkbox, selects Spanish and unchecks English, so
        // the boxes act as a single choice.
        v.findViewById(R.id.spanish_lang_tv).performClick();
        assertFalse(((CheckBox) v.findViewById(R.id.eng_cb)).isChecked());
        v.findViewById(R.id.save_btn).performClick();
        assertEquals("Spanish", prefs().getString("language"));
        assertEquals("Spanish applied", ShadowToast.getTextOfLatestToast());
        // A new LanguageSettingFrag instance reads the stored "language" back into its checkboxes.
        v = showLanguage();
        assertTrue(((CheckBox) v.findViewById(R.id.spanish_cb)).isChecked());
        assertFalse(((CheckBox) v.findViewById(R.id.eng_cb)).isChecked());
    }

    /** Logged out too: the cached rows show at once, then the server's list replaces them in view and cache. */
    @Test
    public void faqShowsCachedRowsThenTheServerList() {
        DatabaseHandler db = new DatabaseHandler(context);
        // The cached row with id "99" is seeded before HomeAct starts, and no user is logged in.
        db.addFAQ(new FAQ("99", "Old question", "Old answer"));
        home = startHome();
        openSettings().findViewById(R.id.faq_tv).performClick();
        // This runs the transaction so the FAQ view exists. The server reply has not been
        // processed yet, so the list still holds only the cached row.
        home.getSupportFragmentManager().executePendingTransactions();
        ListView list = home.findViewById(R.id.faq_lv);
        assertEquals("Old question", faqQuestion(list, 0));
        // Idling lets the FAQ request and its reply run.
        idle();
        assertEquals(db.getAllFaqs().size(), list.getAdapter().getCount());
        assertEquals("How do I invite people to my event?", faqQuestion(list, 0));
        // The adapter count equals the cache size, and row "99" is gone, so the server list
        // replaces the cache rather than being appended to it.
        assertFalse(db.hasFaq("99"));
    }

    /** Without a reply: a toast, and the cached rows stay. */
    @Test
    public void faqFailuresKeepTheCachedRows() {
        new DatabaseHandler(context).addFAQ(new FAQ("99", "Old question", "Old answer"));
        home = startHome();
        // The server stops after HomeAct has started, so only the FAQ request fails.
        server.stop();
        openSettings().findViewById(R.id.faq_tv).performClick();
        idle();
        assertEquals(context.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        // After the failure the list still shows the cached row.
        assertEquals("Old question", faqQuestion(home.findViewById(R.id.faq_lv), 0));
    }

    /** A suggestion about the chat reaches the server's reports. */
    @Test
    public void reportSendsASuggestion() {
        // logIn returns the server's user record, whose id the report must carry.
        StubServer.User ann = logIn("Ann", "5550001");
        View v = openReport();
        v.findViewById(R.id.suggestion_rb).performClick();
        v.findViewById(R.id.chat_rb).performClick();
        ((EditText) v.findViewById(R.id.report_et)).setText("Dark mode, s'il vous plaît");
        v.findViewById(R.id.submit_btn).performClick();
        idle();
        Map<String, String> report = server.reports.get(0);
        assertEquals(ann.id, report.get("userId"));
        // The report type and target go to the server as these literal strings.
        assertEquals("Suggesstion", report.get("reportType"));
        assertEquals("Chat", report.get("reportFor"));
        assertEquals("Dark mode, s'il vous plaît", report.get("reportMessage"));
        assertEquals("Suggestion sent", ShadowToast.getTextOfLatestToast());
        // After a successful send the message box is cleared.
        assertEquals("", text(v, R.id.report_et));
    }

    /** Rules: a blank message sends nothing; untouched choices send a bug about the map. */
    @Test
    public void reportRules() {
        logIn("Ann", "5550001");
        View v = openReport();
        ((EditText) v.findViewById(R.id.report_et)).setText("   ");
        v.findViewById(R.id.submit_btn).performClick();
        idle();
        assertEquals("Please write a message", ShadowToast.getTextOfLatestToast());
        assertTrue(server.reports.isEmpty());

        ((EditText) v.findViewById(R.id.report_et)).setText("Map is blank");
        v.findViewById(R.id.submit_btn).performClick();
        idle();
        assertEquals("Bug", server.reports.get(0).get("reportType"));
        assertEquals("Map", server.reports.get(0).get("reportFor"));
        assertEquals("Bug report sent", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Clicks the settings tab of home and returns the view of the fragment then shown.
     */
    private View openSettings() {
        home.findViewById(R.id.setting_tab_tv).performClick();
        return shown().getView();
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue and returns null if no
     * activity was started, so each call reads only the intent its own click started.
     */
    private Intent clickForIntent(int row) {
        openSettings().findViewById(row).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * MediaInfo(1000, 0) gives every sound a 1000 ms length and no preparation delay. It also logs
     * in and starts HomeAct before opening the notification screen.
     */
    private NotificationSettingFrag openNotifications() {
        // Robolectric's player needs a length for each sound it plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        logIn("Ann", "5550001");
        home = startHome();
        openSettings().findViewById(R.id.notif_setting_tv).performClick();
        return (NotificationSettingFrag) shown();
    }

    /**
     * Puts LanguageSettingFrag straight into HomeAct's frame_container, since its settings row is
     * hidden.
     */
    private View showLanguage() {
        home.getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, new LanguageSettingFrag()).commit();
        return shown().getView();
    }

    private View openReport() {
        home = startHome();
        openSettings().findViewById(R.id.report_tv).performClick();
        return shown().getView();
    }

    /**
     * Asks the adapter for a row view with a null convertView, so a fresh row is inflated outside
     * any layout pass and its question text is read.
     */
    private static String faqQuestion(ListView list, int row) {
        return text(list.getAdapter().getView(row, null, list), R.id.ques_tv);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Tests write and read through the same SharedPreferenceWriter instance that the app uses for
     * this context.
     */
    private SharedPreferenceWriter prefs() {
        return SharedPreferenceWriter.getInstance(context);
    }
}
