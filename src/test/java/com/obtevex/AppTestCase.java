package com.obtevex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.obtevex.act.GCMIntentService;
import com.obtevex.act.HomeAct;
import com.obtevex.act.R;
import com.obtevex.sharedpreference.SharedPreferenceWriter;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubcalendar.CalendarProvider;
import stubmedia.MediaScanner;
import stubserver.StubServer;

/**
 * The app's tests run it as a user would: under Robolectric, against the stand-in server on the
 * port of the app's base_url setting. AsyncTasks run their background work at once, so each
 * reply is ready when the main looper is next idled.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestCase {
    protected StubServer server;
    protected Context context;
    protected ActivityController<HomeAct> controller;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = StubServer.start(URI.create(context.getString(R.string.base_url)).getPort());
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs the user up on the server and stores what LoginAct stores. */
    protected StubServer.User logIn(String name, String phone) {
        StubServer.User user = server.login(name, phone, "");
        SharedPreferenceWriter writer = SharedPreferenceWriter.getInstance(context);
        writer.writeBooleanValue("logged_in", true);
        writer.writeStringValue("user_id", user.id);
        writer.writeStringValue("user_name", user.name);
        writer.writeStringValue("user_mobile", user.phone);
        writer.writeStringValue("token", user.token);
        return user;
    }

    /** Calls the server's method as the given user would (what other devices do); returns the reply. */
    protected JSONObject call(StubServer.User user, String method, String... fields) throws Exception {
        StringBuilder body = new StringBuilder("token=" + user.token);
        for (int i = 0; i < fields.length; i += 2)
            body.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        HttpURLConnection conn = (HttpURLConnection) new URL(context.getString(R.string.base_url) + method)
                .openConnection();
        conn.setDoOutput(true);
        conn.getOutputStream().write(body.toString().getBytes("UTF-8"));
        try (InputStream in = conn.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** Sends the user's profile picture as another device's profile screen does; returns its address on the server. */
    protected String uploadPicture(StubServer.User user, String file) throws Exception {
        MultipartEntity upload = new MultipartEntity();
        upload.addPart("token", new StringBody(user.token));
        upload.addPart("name", new StringBody(user.name));
        upload.addPart("phone", new StringBody(user.phone));
        upload.addPart("imageUrl", new ByteArrayBody(Files.readAllBytes(Paths.get(file)), "me.png"));
        HttpPost post = new HttpPost(context.getString(R.string.base_url) + "editProfile");
        post.setEntity(upload);
        new DefaultHttpClient().execute(post).getEntity().getContent().close();
        return user.image;
    }

    protected HomeAct startHome(Intent intent) {
        controller = Robolectric.buildActivity(HomeAct.class, intent).setup().visible();
        idle();
        return controller.get();
    }

    protected HomeAct startHome() {
        return startHome(new Intent(context, HomeAct.class));
    }

    protected Fragment shown() {
        idle();
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** Registers the calendar stand-in as the device's calendar provider. */
    protected CalendarProvider registerCalendar() {
        return Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
    }

    /** Gives the device's GPS a position, as the location manager reports it. */
    protected void simulateLocation(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    /** As the device does: each service started so far (by the GCM receiver) handles its intent on its thread. */
    protected void runStartedServices() {
        idle();
        Intent started;
        while ((started = shadowOf((Application) context).getNextStartedService()) != null) {
            ServiceController<GCMIntentService> service =
                    Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
            try {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service.get())).idle();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            service.destroy();
            idle();
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
