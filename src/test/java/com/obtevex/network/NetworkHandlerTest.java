/*
 * Two flows are driven through HomeAct's settings rows. With no user logged in, the profile row
 * starts LoginAct, which logs in against StubServer and stores the profile that the profile screen
 * later reads. In the second flow, a stale token and then a stopped server make the group screen
 * report the error. openSettingsRow starts a fresh HomeAct on each call and idles, so pending
 * requests finish before the asserts run.
 */
package com.obtevex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.obtevex.AppTestCase;
import com.obtevex.act.HomeAct;
import com.obtevex.act.LoginAct;
import com.obtevex.act.R;
import com.obtevex.frags.CreateGroupFrag;
import com.obtevex.sharedpreference.SharedPreferenceWriter;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Replies reach the screen that asked; what one screen stores in preferences another reads. */
public class NetworkHandlerTest extends AppTestCase {

    @Test
    public void loginReplyReachesLoginActAndTheProfileReadsWhatItStored() {
        // No one is logged in, so the profile row starts LoginAct instead of showing the profile
        // screen.
        HomeAct home = openSettingsRow(R.id.profile_setting_tv);
        // LoginAct is built from the very intent HomeAct started, so any extras it carries reach
        // the login screen.
        Activity login = Robolectric.buildActivity(LoginAct.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ((TextView) login.findViewById(R.id.name_et)).setText("Ann");
        ((TextView) login.findViewById(R.id.mobile_et)).setText("+44 111");
        login.findViewById(R.id.login_btn).performClick();
        idle();
        // The first user the stub server creates gets id "1".
        assertEquals("Ann", server.users.get("1").name);
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the "Please wait..." loader
        assertTrue(login.isFinishing());

        openSettingsRow(R.id.profile_setting_tv);
        // Advances the main looper's clock by 100 ms, so posts delayed by up to that much run
        // before the fields are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Ann", ((TextView) shown().getView().findViewById(R.id.name_et)).getText().toString());
        // The number was entered as "+44 111" and comes back as "44 111", with the plus sign
        // removed.
        assertEquals("44 111", ((TextView) shown().getView().findViewById(R.id.mobile_et)).getText().toString());
    }

    @Test
    public void failureAndMissingRepliesReachTheFragmentThatAsked() {
        logIn("Ann", "111");
        // The token is replaced after login with one the server rejects, which gives the
        // session-expired alert.
        SharedPreferenceWriter.getInstance(context).writeStringValue("token", "stale");
        openSettingsRow(R.id.create_groups_tv);
        assertTrue(shown() instanceof CreateGroupFrag);
        assertEquals("Your session has expired. Please log in again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        server.stop();
        shown().getView().findViewById(R.id.back_tv).performClick();
        // The same HomeAct goes back to settings and opens the group screen again, now with the
        // server down.
        shown().getView().findViewById(R.id.create_groups_tv).performClick();
        idle();
        assertEquals(context.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }

    private HomeAct openSettingsRow(int row) {
        HomeAct home = startHome();
        home.findViewById(R.id.setting_tab_tv).performClick();
        shown().getView().findViewById(row).performClick();
        idle();
        return home;
    }
}
