/*
 * Drives LoginAct under Robolectric against the stub server: each test builds the activity, fills
 * the name and mobile fields, taps login and idles, then checks what the server recorded, what
 * SharedPreferenceWriter holds and which screen follows. The first test enters from the settings
 * tab of a started HomeAct. It then builds a second HomeAct from the intent LoginAct starts, so
 * the settings row shows the stored login state. Rejected input is read from the latest toast or
 * alert dialog, and the e-mail test seeds reg_key in preferences before logging in.
 */
package com.obtevex.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obtevex.AppTestCase;
import com.obtevex.frags.ProfileSettingsFrag;
import com.obtevex.sharedpreference.SharedPreferenceWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class LoginActTest extends AppTestCase {

    /** Logged out, settings opens LoginAct; logging in stores the user and settings shows the profile row. */
    @Test
    public void logInFromSettingsStoresTheUser() {
        HomeAct home = startHome();
        runStartedServices(); // the push registration that a first start asks for
        View settings = openSettings(home);
        // Logged out, the settings row invites a login and the report row stays hidden.
        assertEquals("Login /Sign up now", ((TextView) settings.findViewById(R.id.profile_setting_tv)).getText().toString());
        assertEquals(View.GONE, settings.findViewById(R.id.report_tv).getVisibility());
        settings.findViewById(R.id.profile_setting_tv).performClick();
        // Under Robolectric the tap does not start anything. The intent is read from the home
        // shadow and checked for its target and for FLAG_ACTIVITY_CLEAR_TOP.
        Intent toLogin = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginAct.class.getName(), toLogin.getComponent().getClassName());
        assertTrue((toLogin.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // The typed "+15550001" reaches the server record as "15550001", without the plus, and is
        // stored in the same form as user_mobile below.
        LoginAct login = logIn(toLogin, "Ann", "+15550001");
        // The first user the server holds is taken as the one this login created.
        StubServer.User ann = server.users.values().iterator().next();
        assertEquals("Ann", ann.name);
        assertEquals("15550001", ann.phone);
        assertFalse(ann.deviceToken.isEmpty());
        // The deviceToken sent must equal the reg_key held in preferences, which ties the server
        // record to that stored key.
        assertEquals(prefs().getString("reg_key"), ann.deviceToken);
        assertEquals("android", ann.deviceType);
        SharedPreferenceWriter prefs = prefs();
        assertTrue(prefs.getBoolean("logged_in"));
        assertFalse(prefs.getBoolean("email_login"));
        assertEquals(ann.id, prefs.getString("user_id"));
        assertEquals("Ann", prefs.getString("user_name"));
        assertEquals("15550001", prefs.getString("user_mobile"));
        assertEquals("", prefs.getString("user_img_url"));
        assertEquals(ann.token, prefs.getString("token"));
        // The login screen finishes after a successful reply, and the intent it started leads back
        // to HomeAct.
        assertTrue(login.isFinishing());

        Intent toHome = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeAct.class.getName(), toHome.getComponent().getClassName());
        // A new HomeAct is built from the returned intent, so the settings layout checked is the
        // one shown after login, not the one opened before it.
        settings = openSettings(startHome(toHome));
        assertEquals("Profile", ((TextView) settings.findViewById(R.id.profile_setting_tv)).getText().toString());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.report_tv).getVisibility());
        settings.findViewById(R.id.profile_setting_tv).performClick();
        assertTrue(shown() instanceof ProfileSettingsFrag);
    }

    /** Empty name or number shows a toast and sends nothing; a failed reply shows the server's message. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void emptyFieldsOrAFailedReplyLogNobodyIn() {
        // One intent is reused, and each logIn call builds a new LoginAct from it. Every attempt
        // therefore starts with empty fields, and the latest toast belongs to that attempt.
        Intent intent = new Intent(context, LoginAct.class);
        logIn(intent, "", "5550001");
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        // A number made of a single space is rejected like an empty one.
        logIn(intent, "Ann", " ");
        assertEquals("Please enter a mobile number or an e-mail address", ShadowToast.getTextOfLatestToast());
        // No dialog after the two rejected attempts shows that neither reached the server, whose
        // replies appear as alerts.
        assertNull(ShadowDialog.getLatestDialog());

        // "abc" passes the local checks and is turned down by the reply, so the user stays logged
        // out and the screen stays open.
        LoginAct login = logIn(intent, "Ann", "abc");
        assertEquals("Please enter a valid mobile number.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(prefs().getBoolean("logged_in"));
        assertFalse(login.isFinishing());
        EditText mobile = login.findViewById(R.id.mobile_et); // its hint shows whole on the 320 px screen
        // The NATIVE graphics mode above gives real text measurement. The hint's width must fit
        // inside the field less its left and right padding.
        assertTrue(mobile.getPaint().measureText(mobile.getHint().toString())
                <= mobile.getWidth() - mobile.getTotalPaddingLeft() - mobile.getTotalPaddingRight());
    }

    /** The e-mail way sets email_login, and a stored reg_key goes to the server as deviceToken. */
    @Test
    public void eMailLogInSendsTheStoredRegKey() {
        prefs().writeStringValue("reg_key", "reg-123");
        // An address typed into the mobile field is sent as the e-mail with an empty phone, and
        // email_login is set.
        logIn(new Intent(context, LoginAct.class), "Ann", "ann@example.com");
        StubServer.User ann = server.users.values().iterator().next();
        assertEquals("ann@example.com", ann.email);
        assertEquals("", ann.phone);
        assertEquals("reg-123", ann.deviceToken);
        assertTrue(prefs().getBoolean("email_login"));
        assertTrue(prefs().getBoolean("logged_in"));
    }

    /**
     * setup() takes the activity through create, start and resume so its views exist. idle() after
     * the click lets the login request and its reply run before the caller checks anything.
     */
    private LoginAct logIn(Intent intent, String name, String mobile) {
        LoginAct login = Robolectric.buildActivity(LoginAct.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.name_et)).setText(name);
        ((EditText) login.findViewById(R.id.mobile_et)).setText(mobile);
        login.findViewById(R.id.login_btn).performClick();
        idle();
        return login;
    }

    /**
     * Returns the view of the fragment shown after the settings tab is tapped, where the login and
     * report rows are looked up.
     */
    private View openSettings(HomeAct home) {
        home.findViewById(R.id.setting_tab_tv).performClick();
        return shown().getView();
    }

    private SharedPreferenceWriter prefs() {
        return SharedPreferenceWriter.getInstance(context);
    }
}
