/*
 * Hosts the app's single fragment container with three footer tabs: home, invite and settings. At
 * launch it chooses the first screen from the intent extras, falling back to the most recent
 * stored event. Each navigation method marks one tab selected, pops the back stack and then
 * replaces the content of frame_container; only the navigation screen is pushed, under the
 * back-stack name "navigation", which the home and settings tabs pop by name. Public methods let
 * other code set the tab highlight, hide or show the footer, and receive image-picker results,
 * which onActivityResult hands to whichever fragment occupies the container.
 */
package com.obtevex.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.api.GoogleApiClient;
import com.obtevex.beans.Event;
import com.obtevex.frags.EditProfileFrag;
import com.obtevex.frags.InvitationFrag;
import com.obtevex.frags.InviteFrag;
import com.obtevex.frags.ObteVexFrag;
import com.obtevex.frags.NavigationFrag;
import com.obtevex.frags.SettingsFrag;
import com.obtevex.location.GPSTracker;
import com.obtevex.sharedpreference.SharedPreferenceWriter;
import com.obtevex.utils.DatabaseHandler;
import com.obtevex.utils.MyConstants;
import com.obtevex.utils.UtilFunction;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeAct extends FragmentActivity implements View.OnClickListener {
    //TextViews
    TextView homeTab;
    TextView inviteTab;
    TextView settingsTab;


    /**
     * Set in onCreate from the default display in pixels and shared statically; both stay 0 until
     * the first HomeAct is created.
     */
    public static int deviceHeight;
    public static int deviceWidth;
    // Fragment
    FragmentManager manager;
    /**
     * Holds only the most recent transaction; each navigation method overwrites it.
     */
    FragmentTransaction transaction;
    GPSTracker gps;
    /**
     * Last known coordinates, filled in onCreate when GPSTracker can get a location and refreshed
     * after a successful updateLocation response.
     */
    double latitude;
    double longitude;
    GoogleApiClient mGoogleApiClient;
    DatabaseHandler db;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainscreen);
        gps = new GPSTracker(HomeAct.this, null);
        db = new DatabaseHandler(this);
        // If no location is available, the settings prompt is shown and both coordinates stay 0.
        if (gps.canGetLocation()) {
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();
        } else {
            gps.showSettingsAlert();
        }

        // Without a push registration id yet, one is asked for; GCMIntentService.onRegistered
        // stores it as "reg_key", which LoginAct sends to the server.
        if (SharedPreferenceWriter.getInstance(this).getString("reg_key").isEmpty())
            GCMRegistrar.register(this, MyConstants.SENDER_ID);


        // The app-named folder on external storage is deleted and recreated on every launch, so
        // nothing in it survives a restart; a recreation with saved state keeps it.
        File f = new File(Environment.getExternalStorageDirectory() + "/"
                + getString(R.string.app_name));
        if (f.exists() && savedInstanceState == null)
            UtilFunction.DeleteRecursive(f);
        // mkdir recreates the folder after it is deleted; when the folder survived, the call
        // leaves it as it is.
        f.mkdir();
        // The display size is read once per creation, so it changes only when the activity is
        // recreated.
        Display mDisplay = getWindowManager().getDefaultDisplay();
        deviceWidth = mDisplay.getWidth();
        deviceHeight = mDisplay.getHeight();
        homeTab = (TextView) findViewById(R.id.home_tab_tv);
        UtilFunction.labelTypeFace(homeTab, getAssets());
        // Home starts selected because the map screen is the default content.
        homeTab.setSelected(true);
        homeTab.setOnClickListener(this);
        inviteTab = (TextView) findViewById(R.id.invite_tab_tv);
        UtilFunction.labelTypeFace(inviteTab, getAssets());
        inviteTab.setOnClickListener(this);
        settingsTab = (TextView) findViewById(R.id.setting_tab_tv);
        UtilFunction.labelTypeFace(settingsTab, getAssets());
        settingsTab.setOnClickListener(this);
        manager = getSupportFragmentManager();
        // The map fragment is committed first; the launch extras below may replace it. A
        // recreated activity (saved state) keeps the screens the manager restored.
        Fragment fragment = new ObteVexFrag();
        if (savedInstanceState == null) {
            transaction = manager.beginTransaction().replace(R.id.frame_container, fragment);
            transaction.commit();
        }
        // Launch extras are honoured only on a fresh start. "invite", which push notifications
        // set, opens InviteFrag with event_received. "reminder" opens NavigationFrag for the given
        // eventId. Otherwise, a stored recent event opens its NavigationFrag, and each of these
        // choices highlights the invite tab.
        if (getIntent() != null && savedInstanceState == null) {
            if (getIntent().getBooleanExtra("invite", false)) {
                homeTab.setSelected(false);
                inviteTab.setSelected(true);
                settingsTab.setSelected(false);
                try {

                    // popBackStack only queues the pop, so the entry count read by the loop does
                    // not drop while it runs; for example, 2 entries give 2 pop requests, which
                    // empty the stack.
                    if (manager.getBackStackEntryCount() > 0) {
                        for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
                            manager.popBackStack();
                        }
                    }
                    Fragment inviteFrag = new InviteFrag();
                    Bundle b = new Bundle();
                    b.putBoolean("event_received", true);
                    inviteFrag.setArguments(b);
                    transaction = manager.beginTransaction().replace(R.id.frame_container, inviteFrag);
                    transaction.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (getIntent().getBooleanExtra("reminder", false)) {
                homeTab.setSelected(false);
                inviteTab.setSelected(true);
                settingsTab.setSelected(false);
                try {

                    if (manager.getBackStackEntryCount() > 0) {
                        for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
                            manager.popBackStack();
                        }
                    }
                    Fragment frag = new NavigationFrag();
                    Bundle b = new Bundle();
                    b.putString("id", getIntent().getStringExtra("eventId"));
                    frag.setArguments(b);
                    transaction = manager.beginTransaction().replace(R.id.frame_container, frag);
                    // Added under the name "navigation" so the home and settings tabs can pop it
                    // with POP_BACK_STACK_INCLUSIVE.
                    transaction.addToBackStack("navigation");
                    transaction.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (db.getRecentEvent() != null) {
                homeTab.setSelected(false);
                inviteTab.setSelected(true);
                settingsTab.setSelected(false);
                Event event = db.getRecentEvent();
                Fragment frag = new NavigationFrag();
                Bundle b = new Bundle();
                b.putString("id", event.getId());
                frag.setArguments(b);
                transaction = manager.beginTransaction().replace(R.id.frame_container, frag);
                transaction.addToBackStack("navigation");
                transaction.commit();

            }
        }


    }

    @Override
    protected void onDestroy() {
        // stopUsingGPS is wrapped so a failure in it cannot keep super.onDestroy from running.
        try {
            if (gps != null)
                gps.stopUsingGPS();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.home_tab_tv:
                homeTab.setSelected(true);
                inviteTab.setSelected(false);
                settingsTab.setSelected(false);
                try {
                    // Pops the named navigation entry and everything above it, then any remaining
                    // entries, so the home screen is not left beneath a navigation screen.
                    manager.popBackStack("navigation", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    if (manager.getBackStackEntryCount() > 0) {
                        for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
                            manager.popBackStack();
                        }
                    }
                    // If the map screen is already the visible fragment, nothing is replaced and
                    // the break leaves the switch.
                    if (getVisibleFragment() != null && getVisibleFragment() instanceof ObteVexFrag)
                        break;
                    Fragment fragment = new ObteVexFrag();
                    transaction = manager.beginTransaction().replace(R.id.frame_container, fragment);
                    transaction.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }


                break;


            case R.id.invite_tab_tv:
                inviteNavigation();
                break;


            case R.id.setting_tab_tv:
                settingNavigation();
                break;
            default:
                break;
        }
    }

    /**
     * Highlight setters for other code; each one marks exactly one of the three tabs selected.
     */
    public void setHomeIconSelected() {
        homeTab.setSelected(true);
        inviteTab.setSelected(false);
        settingsTab.setSelected(false);

    }

    public void setInviteIconSelected() {
        homeTab.setSelected(false);
        inviteTab.setSelected(true);
        settingsTab.setSelected(false);

    }

    public void setSettingIconSelected() {
        homeTab.setSelected(false);
        inviteTab.setSelected(false);
        settingsTab.setSelected(true);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results are handled, and the request code picks which fragment type
        // receives the path from the "filePath" extra. The fragment in frame_container is cast
        // directly, so if a different screen is showing, the cast exception is printed and the
        // path is discarded.
        if (resultCode == RESULT_OK) {
            if (requestCode == InvitationFrag.REQUEST_CODE_IMAGEPIC) {
                try {
                    String filePath = data.getStringExtra("filePath");
                    InvitationFrag invitationFrag = (InvitationFrag) manager.findFragmentById(R.id.frame_container);
                    invitationFrag.setEventPic(filePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (requestCode == EditProfileFrag.REQUEST_CODE_IMAGEPIC) {
                try {
                    String filePath = data.getStringExtra("filePath");
                    EditProfileFrag editProfileFrag = (EditProfileFrag) manager.findFragmentById(R.id.frame_container);
                    editProfileFrag.setProfilePic(filePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The footer is hidden unless the visible fragment is InviteFrag; when no fragment is visible,
     * the footer is left as it is.
     */
    public void hideFooter() {
        if (getVisibleFragment() != null && !(getVisibleFragment() instanceof InviteFrag))
            findViewById(R.id.footer).setVisibility(View.GONE);
    }

    public void showFooter() {
        findViewById(R.id.footer).setVisibility(View.VISIBLE);
    }

    /**
     * Returns the first fragment in the manager's list that reports itself visible, or null if
     * none does; null entries in the list are skipped.
     */
    public Fragment getVisibleFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        Iterator<Fragment> iterator = fragments.iterator();
        while (iterator.hasNext()) {
            Fragment fragment = iterator.next();
            if (fragment != null && fragment.isVisible())
                return fragment;
        }
        return null;
    }

    /**
     * Only a SUCCESS status with requestKey "updateLocation" refreshes the stored coordinates from
     * gps. Other replies are ignored, and JSON errors such as a missing status are printed.
     */
    public void getServerResponse(JSONObject jsonResponsedata) {
        try {
            if (jsonResponsedata != null) {
                if (jsonResponsedata.getString("status").equalsIgnoreCase("SUCCESS")) {
                    if (!jsonResponsedata.isNull("requestKey") && jsonResponsedata.getString("requestKey").equalsIgnoreCase("updateLocation")) {
                        latitude = gps.getLatitude();
                        longitude = gps.getLongitude();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a cancelable alert with the given title and message and a single OK button that only
     * dismisses it.
     */
    public void showFailureDialog(String msgString, String title) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                HomeAct.this);
        alertDialog.setCancelable(true);
        // Setting Dialog Title
        alertDialog.setTitle(title);
        // Setting Dialog Message
        alertDialog.setMessage(msgString);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();

    }

    /**
     * Unlike the home and settings tabs, this does not pop the "navigation" entry by name. It
     * queues one pop per entry and then shows a fresh InviteFrag without arguments.
     */
    public void inviteNavigation() {
        homeTab.setSelected(false);
        inviteTab.setSelected(true);
        settingsTab.setSelected(false);
        try {

            if (manager.getBackStackEntryCount() > 0) {
                for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
                    manager.popBackStack();
                }
            }
            Fragment fragment = new InviteFrag();
            transaction = manager.beginTransaction().replace(R.id.frame_container, fragment);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like inviteNavigation, but hands InviteFrag the code, the selected flag and a "HomeInvite"
     * marker as arguments.
     */
    public void codeInviteNavigation(String code, boolean selected) {
        homeTab.setSelected(false);
        inviteTab.setSelected(true);
        settingsTab.setSelected(false);
        try {

            if (manager.getBackStackEntryCount() > 0) {
                for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
                    manager.popBackStack();
                }
            }
            Bundle b = new Bundle();
            b.putString("HomeInvite", "HomeInvite");
            b.putString("code", code);
            b.putBoolean("selected", selected);
            Fragment fragment = new InviteFrag();
            fragment.setArguments(b);
            transaction = manager.beginTransaction().replace(R.id.frame_container, fragment);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like the home tab, except that SettingsFrag is always replaced in, even when it is
     * already showing.
     */
    public void settingNavigation() {
        homeTab.setSelected(false);
        inviteTab.setSelected(false);
        settingsTab.setSelected(true);
        try {
            manager.popBackStack("navigation", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            if (manager.getBackStackEntryCount() > 0) {
                for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
                    manager.popBackStack();
                }

            }
            Fragment fragment = new SettingsFrag();
            transaction = manager.beginTransaction().replace(R.id.frame_container, fragment);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
