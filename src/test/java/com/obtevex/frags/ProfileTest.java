/*
 * Robolectric tests cover the profile screens reached from the settings tab: viewing the profile,
 * editing name and phone, and picking, uploading and removing a picture. Native graphics mode
 * makes Bitmaps really encode and decode, so the tests can compare picture sizes. Picture picking
 * is driven by hand. HomeAct's for-result intent is launched as a TakeImage activity. TakeImage's
 * own gallery or camera request is answered, and its result is fed back to HomeAct. openProfile
 * sets home, so it must run before galleryAnswers or the camera steps.
 */
package com.obtevex.frags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtevex.AppTestCase;
import com.obtevex.act.HomeAct;
import com.obtevex.act.R;
import com.obtevex.act.TakeImage;
import com.obtevex.sharedpreference.SharedPreferenceWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTestCase {
    /**
     * Set by openProfile; the picture flows read HomeAct's started activities and send results
     * back to it.
     */
    HomeAct home;

    /** The profile shows the stored user; edit stores the new name and phone on the server and in prefs. */
    @Test
    public void editProfileStoresNameAndPhone() {
        StubServer.User ann = logIn("Ann", "5550001");
        View profile = openProfile();
        assertEquals("Ann", text(profile, R.id.name_et));
        assertEquals("5550001", text(profile, R.id.mobile_et));

        View edit = openEdit(profile);
        // The phone field is read-only for a normal login; with email_login set it becomes
        // editable (see the last test).
        assertFalse(edit.findViewById(R.id.mobile_et).isFocusable());
        ((EditText) edit.findViewById(R.id.user_name_et)).setText("Annie");
        ((EditText) edit.findViewById(R.id.mobile_et)).setText("+15550009");
        edit.findViewById(R.id.save_btn).performClick();
        idle();
        assertEquals("Annie", ann.name);
        // "+15550009" is saved as "15550009": the plus sign is dropped before it reaches the
        // server and prefs.
        assertEquals("15550009", ann.phone);
        assertEquals("Annie", prefs().getString("user_name"));
        assertEquals("15550009", prefs().getString("user_mobile"));
        assertEquals("Profile updated.", ShadowToast.getTextOfLatestToast());

        assertTrue(shown() instanceof ProfileSettingsFrag);
        // 100 ms lets the profile screen reload, so the view captured earlier shows the new
        // values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Annie", text(profile, R.id.name_et));
        assertEquals("15550009", text(profile, R.id.mobile_et));
    }

    /** A gallery picture goes through TakeImage and HomeAct to the form, Save uploads it, Remove clears it; the camera's reaches the form too. */
    @Test
    public void pictureIsUploadedThenRemoved() throws Exception {
        StubServer.User ann = logIn("Ann", "5550001");
        View edit = openEdit(openProfile());
        // A 40x30 JPEG from the gallery must show at its full width in the form.
        galleryAnswers(edit, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpegFile(40, 30))));
        assertEquals(40, picture(edit).getWidth());

        edit.findViewById(R.id.save_btn).performClick();
        idle();
        // Save uploads the picture, and the server answers with a URL on its own localhost
        // address.
        assertTrue(ann.image.startsWith("http://localhost:"));
        assertEquals(ann.image, prefs().getString("user_img_url"));
        View profile = shown().getView();
        // A height of 30 shows the uploaded picture reached the profile screen.
        assertEquals(30, picture(profile).getHeight());

        edit = openEdit(profile);
        edit.findViewById(R.id.edit_tv).performClick();
        // Remove clears the image both on the server and in prefs.
        ShadowDialog.getLatestDialog().findViewById(R.id.remove_btn).performClick();
        idle();
        assertEquals("", ann.image);
        assertEquals("", prefs().getString("user_img_url"));

        edit = openEdit(shown().getView());
        edit.findViewById(R.id.edit_tv).performClick();
        // Camera path: TakeImage starts the camera with an EXTRA_OUTPUT file. A 20x10 JPEG is
        // written there before the camera returns RESULT_OK with no data.
        ShadowDialog.getLatestDialog().findViewById(R.id.camera_btn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        TakeImage take = Robolectric.buildActivity(TakeImage.class, pick.intent).setup().get();
        Intent camera = shadowOf(take).getNextStartedActivity();
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(jpegFile(20, 10).toPath(), Paths.get(output.getPath()), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(take).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(home).receiveResult(pick.intent, shadowOf(take).getResultCode(), shadowOf(take).getResultIntent());
        idle();
        assertEquals(20, picture(edit).getWidth());

        // A file that is no picture changes nothing and leaves no empty copy; a cancelled gallery keeps the picture for Save.
        File notes = new File(context.getCacheDir(), "notes.txt");
        // A text file cannot be decoded, so the form keeps the 20-pixel picture.
        Files.write(notes.toPath(), "not a picture".getBytes());
        galleryAnswers(edit, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        assertEquals(20, picture(edit).getWidth());
        // Any "mmm_" copy in the app's external folder must be non-empty.
        for (File copy : new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name)).listFiles())
            assertTrue(copy.getName(), !copy.getName().startsWith("mmm_") || copy.length() > 0);
        // A cancelled gallery leaves the camera picture, and Save still uploads it.
        galleryAnswers(edit, Activity.RESULT_CANCELED, null);
        edit.findViewById(R.id.save_btn).performClick();
        idle();
        assertTrue(ann.image.startsWith("http://localhost:"));
    }

    /** Rules: an empty name sends nothing; a phone of another account brings the server's message. */
    @Test
    public void editProfileChecksAndFailures() {
        logIn("Ann", "5550001");
        // Bob logs in last and is the current user; Ann's number is already taken.
        StubServer.User bob = logIn("Bob", "5550002");
        // email_login makes the phone field editable.
        prefs().writeBooleanValue("email_login", true);
        View edit = openEdit(openProfile());
        assertTrue(edit.findViewById(R.id.mobile_et).isFocusable());
        ((EditText) edit.findViewById(R.id.user_name_et)).setText("");
        edit.findViewById(R.id.save_btn).performClick();
        idle();
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        // An empty name shows only a toast, with no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        ((EditText) edit.findViewById(R.id.user_name_et)).setText("Robert");
        ((EditText) edit.findViewById(R.id.mobile_et)).setText("5550001");
        edit.findViewById(R.id.save_btn).performClick();
        idle();
        assertEquals("This mobile number is used by another account.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("Bob", bob.name);
        assertEquals("Bob", prefs().getString("user_name"));
        assertTrue(shown() instanceof EditProfileFrag);
    }

    private View openProfile() {
        home = startHome();
        home.findViewById(R.id.setting_tab_tv).performClick();
        shown().getView().findViewById(R.id.profile_setting_tv).performClick();
        View profile = shown().getView();
        // 100 ms lets the profile screen fill its fields before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return profile;
    }

    /** Picture dialog > Gallery: TakeImage gets the gallery's answer, and HomeAct TakeImage's result. */
    private void galleryAnswers(View edit, int result, Intent data) {
        edit.findViewById(R.id.edit_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery_btn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        // The gallery button starts TakeImage for a result rather than the gallery itself.
        assertEquals(TakeImage.class.getName(), pick.intent.getComponent().getClassName());
        TakeImage take = Robolectric.buildActivity(TakeImage.class, pick.intent).setup().get();
        // TakeImage's next started activity is its gallery request, which gets the given result
        // and data.
        shadowOf(take).receiveResult(shadowOf(take).getNextStartedActivity(), result, data);
        shadowOf(home).receiveResult(pick.intent, shadowOf(take).getResultCode(), shadowOf(take).getResultIntent());
        idle();
    }

    private View openEdit(View profile) {
        profile.findViewById(R.id.edit_tv).performClick();
        return shown().getView();
    }

    private File jpegFile(int width, int height) throws Exception {
        // The same "picked.jpg" is reused, so each call overwrites the previous picture.
        File file = new File(context.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank ARGB_8888 bitmap of the given size, saved as JPEG at quality 90.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static Bitmap picture(View screen) {
        // Expects the picture view to hold a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.profile_pic_iv)).getDrawable()).getBitmap();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private SharedPreferenceWriter prefs() {
        return SharedPreferenceWriter.getInstance(context);
    }
}
