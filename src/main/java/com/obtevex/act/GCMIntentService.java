/*
 * Receives GCM push messages and turns each one into local effects. It keeps the app badge count
 * in preferences, stores or deletes events and chat lines through DatabaseHandler, shows a
 * status-bar notification and tells open screens to refresh. onMessage branches on the payload's
 * "type" value, and most branches add one to the stored "badge_count" before calling
 * showNotification. Types other than delete, reminder and chatMessage are then parsed into an
 * Event that is created or updated in the database. Results reach the UI only through local
 * broadcasts named MESSAGE_PUSH and INVITE_PUSH, so the broadcaster set in onCreate must exist
 * before any message is handled.
 */
package com.obtevex.act;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gcm.GCMBaseIntentService;
import com.obtevex.beans.Chat;
import com.obtevex.beans.Event;
import com.obtevex.frags.InviteFrag;
import com.obtevex.frags.NavigationFrag;
import com.obtevex.sharedpreference.SharedPreferenceWriter;
import com.obtevex.utils.BadgeUtils;
import com.obtevex.utils.DatabaseHandler;
import com.obtevex.utils.UtilFunction;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

public class GCMIntentService extends GCMBaseIntentService {

    public static String TAG = "GCMIntentService";
    /**
     * Action of the local broadcast sent by sendResult when a chat line belongs to the event whose
     * screen is open; receivers read the message, friend, Eventcreatedon and EventId extras.
     */
    public static final String MESSAGE_PUSH = "message_push";
    /**
     * Action of the local broadcast telling invite screens to reload; it carries no extras.
     */
    public static final String INVITE_PUSH = "invite_push";
    /**
     * Obtained once per service instance in onCreate; onMessage and sendResult both broadcast
     * through it.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Passes a fixed sender id string to the base service, while the other constructor takes the
     * id from the caller.
     */
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    public GCMIntentService(String senderId) {
        super(senderId);
    }

    @Override
    public void onCreate() {
        broadcaster = LocalBroadcastManager.getInstance(this);
        super.onCreate();
    }


    @Override
    protected void onRegistered(Context context, String registrationId) {
        // Stores the id as "reg_key", overwriting any earlier one; HomeAct asks for registration
        // only while this key is empty.
        SharedPreferenceWriter.getInstance(getApplicationContext()).writeStringValue("reg_key",
                registrationId);
    }

    /**
     * Unregistration leaves the stored "reg_key" in place.
     */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
    }

    /**
     * Handles one push payload in three stages. The first if-chain picks the user-visible effect
     * by "type", the second block saves the event's fields, and the last block broadcasts
     * INVITE_PUSH. Any exception anywhere is printed and the rest of the message is dropped.
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
        try {
            Bundle b = intent.getExtras();
            // Reminders only notify; they leave the badge count and the database untouched.
            if (b.containsKey("type") && b.getString("type").equals("reminder")) {
                showNotification(context, b.getString("message"), b);
            } else if (b.containsKey("type") && b.getString("type").equals("delete")) {
                // For delete pushes, the badge rises and a notification appears only when the
                // payload carries a message to show.
                if (b.containsKey("message")) {
                    // Read, increment, write of the badge counter. For example, a stored 3 becomes
                    // 4, the launcher badge is set to 4 and 4 is written back, so the next push
                    // starts from 4.
                    int count = SharedPreferenceWriter.getInstance(context).getInt(
                            "badge_count");
                    count++;
                    BadgeUtils.setBadge(context, count);
                    SharedPreferenceWriter.getInstance(context).writeIntValue("badge_count",
                            count);

                    showNotification(getApplicationContext(), b.getString("message"), b);
                }
                if (b.containsKey("EventId")) {
                    // The local event row is removed only when the message text contains the
                    // cancellation phrase; other delete messages leave the event stored.
                    if (b.containsKey("message") && b.getString("message").contains("has been cancelled by"))
                        new DatabaseHandler(context).deleteEvent(b.getString("EventId"));
                }

            } else if (b.containsKey("type") && b.getString("type").equals("create")) {
                int count = SharedPreferenceWriter.getInstance(context).getInt(
                        "badge_count");
                count++;
                BadgeUtils.setBadge(context, count);
                SharedPreferenceWriter.getInstance(context).writeIntValue("badge_count",
                        count);
                // The notification text is the invitation string resource followed by the sender
                // taken from "friend".
                showNotification(getApplicationContext(), getString(R.string.toast_invitation_received) + " " + b.getString("friend"), b);
            } else if (b.containsKey("type") && b.getString("type").equals("update")) {
                int count = SharedPreferenceWriter.getInstance(context).getInt(
                        "badge_count");
                count++;
                BadgeUtils.setBadge(context, count);
                SharedPreferenceWriter.getInstance(context).writeIntValue("badge_count",
                        count);
                showNotification(getApplicationContext(), b.getString("message"), b);
            } else if (b.containsKey("type") && b.getString("type").equals("chatMessage")) {
                String message, user, time, eventId;
                message = b.getString("message");
                user = b.getString("friend");
                // The chat time comes from the event creation timestamp, converted to the chat
                // display format.
                time = UtilFunction.serverTimeToChatFormat(b.getString("Eventcreatedon"));
                eventId = b.getString("EventId");
                Chat chat = new Chat(message, user, time, eventId);
                // The chat line is added only when hasChat reports it absent, so a repeated push
                // does not store it twice.
                if (!new DatabaseHandler(context).hasChat(chat))
                    new DatabaseHandler(context).addChat(chat);
                // NavigationFrag.visible is a shared static flag; while that screen is hidden, the
                // event is flagged as having new and unread messages.
                if (!NavigationFrag.visible) {
                    new DatabaseHandler(context).setEventMsgStatus(eventId, true);
                    new DatabaseHandler(context).setEventUnreadStatus(eventId, true);

                }
                // With the screen hidden, the user is alerted by badge and notification. With it
                // showing, the line is broadcast only when it belongs to the event selected there;
                // otherwise nothing alerts the user.
                if (!NavigationFrag.visible) {
                    int count = SharedPreferenceWriter.getInstance(context).getInt(
                            "badge_count");
                    count++;
                    BadgeUtils.setBadge(context, count);
                    SharedPreferenceWriter.getInstance(context).writeIntValue("badge_count",
                            count);
                    showNotification(getApplicationContext(), "Message received from " + b.getString("friend"), b);
                } else if (NavigationFrag.selectedEventId.equals(b.getString("EventId"))) {
                    sendResult(b);
                }

            } else if (b.containsKey("type") && b.getString("type").equals("apppush")) {
                // App-wide pushes only notify here, but they still reach the event-saving block
                // below.
                showNotification(context, b.getString("message"), b);
            }

            // Every type except delete, reminder and chatMessage also carries event fields that
            // are saved here; that covers create, update, apppush and any unknown type.
            if (b.containsKey("type") && (!b.getString("type").equals("delete") && !b.getString("type").equals("reminder") && !b.getString("type").equals("chatMessage"))) {

                // Parse errors, such as a missing or non-numeric latitude, longitude or
                // Eventtimezone, are caught here, so the event is skipped but the broadcasts below
                // still run.
                try {

                    String id, adminId, adminName,
                            name, date, time, chat, venue, eventPic, status, eventStatus, reminderTime;
                    double latitude, longitude;
                    long created_on, eventCurrentTime;
                    id = b.getString("EventId");
                    adminId = b.getString("EventuserId");
                    name = b.getString("Eventname");
                    date = b.getString("Eventdate");
                    String code = b.getString("code");
                    time = b.getString("Eventtime");
                    latitude = Double.valueOf(b.getString("Eventlatitude"));
                    longitude = Double.valueOf(b.getString("Eventlongitude"));
                    chat = b.getString("EventChatstatus");
                    venue = b.getString("Eventvenue");
                    eventPic = b.getString("EventImage");
                    reminderTime = b.getString("Eventsetreminder");
                    adminName = b.getString("friend");
                    // Events saved from a push are marked as received with status "0".
                    eventStatus = "received";
                    status = "0";
                    // Server sends 24-hour time; events are stored in 12-hour format
                    SimpleDateFormat sdf = new SimpleDateFormat(
                            "HH:mm");
                    SimpleDateFormat target = new SimpleDateFormat("hh:mm a");
                    // If the time does not parse as HH:mm, the server string is stored unchanged.
                    // For example, "18:05" becomes "06:05 PM" with English AM/PM markers.
                    try {
                        Date dt = sdf.parse(time);
                        time = target.format(dt);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    created_on = UtilFunction.serverTimeToMillis(b.getString("Eventcreatedon"));
                    // Eventtimezone is parsed as a long and stored as the event's current-time
                    // value.
                    eventCurrentTime = Long.parseLong(b.getString("Eventtimezone"));
                    Event event = new Event(id, code, adminId, adminName, latitude, longitude, name, date, time, chat, venue, eventPic, eventStatus, status, "", reminderTime, created_on, eventCurrentTime, false, "no");
                    event.setUnread(true);
                    // An existing event is updated only for create or update pushes. Otherwise,
                    // including an apppush for a known id, createEvent is called.
                    if (new DatabaseHandler(context).hasEvent(id) && (b.getString("type").equals("update") || b.getString("type").equals("create"))) {
                        event.setUnread(true);

                        // For updates, the stored unread flag is carried over. It is then forced
                        // true if the name, reminder, date, time, venue or contact count changed,
                        // so a resend with the same details keeps the earlier flag.
                        if (b.getString("type").equals("update")) {
                            Event dbEvent = new DatabaseHandler(context).getEvent(id, true);
                            event.setUnread(dbEvent.isUnread());
                            if (!dbEvent.getName().equals(event.getName()) || !dbEvent.getReminderTime().equals(event.getReminderTime()) || !dbEvent.getDate().equals(event.getDate()) || !dbEvent.getTime().equals(event.getTime()) || !dbEvent.getVenue().equals(event.getVenue())
                                    || (dbEvent.getContacts().size() != event.getContacts().size())) {

                                event.setUnread(true);
                            }
                        }
                        new DatabaseHandler(context).updateEvent(event);
                    } else {
                        event.setUnread(true);
                        new DatabaseHandler(context).createEvent(event);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // INVITE_PUSH goes out for every type except chatMessage and reminder. A second one
            // goes out when InviteFrag is showing and the type is not reminder. For example, a
            // create push with the invite screen visible sends two broadcasts, and a chatMessage
            // push sends one.
            if (b != null && b.containsKey("type")) {
                if ((!b.getString("type").equals("chatMessage")) && (!b.getString("type").equals("reminder"))) {
                    Intent refreshIntent = new Intent(INVITE_PUSH);
                    broadcaster.sendBroadcast(refreshIntent);
                }
                if (InviteFrag.visible && !b.getString("type").equals("reminder")) {
                    Intent refreshIntent = new Intent(INVITE_PUSH);
                    broadcaster.sendBroadcast(refreshIntent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onError(Context context, String errorId) {

    }

    /**
     * Builds one notification from all messages held in the comma-separated "notif_msgs"
     * preference, and does so only when the "push" preference is true. Each call appends msg; for
     * example, stored "A" plus msg "B" gives "A,B", shown as an inbox of two lines with the
     * summary "2 notifications...". A message that itself contains a comma is split into extra
     * lines.
     */
    public void showNotification(Context applicationContext, String msg,
                                 Bundle bundle) {
        SharedPreferenceWriter writer = SharedPreferenceWriter
                .getInstance(applicationContext);
        if (writer.getBoolean("push")) {
            if (writer.getString("notif_msgs").equals("")) {
                writer.writeStringValue("notif_msgs", msg);
            } else {
                writer.writeStringValue("notif_msgs",
                        writer.getString("notif_msgs")
                                + "," + msg);
            }
            // The sound starts as the Ring1 choice; Ring2 and Ring3 replace it, and any other
            // "ring" value keeps the default.
            Uri sound = Uri.parse("android.resource://" + getPackageName()
                    + "/2131034112");
            if (writer.getString("ring").equals("Ring1")) {
                sound = Uri.parse("android.resource://" + getPackageName()
                        + "/2131034112");
            } else if (writer.getString("ring").equals(
                    "Ring2")) {
                sound = Uri.parse("android.resource://" + getPackageName()
                        + "/2131034114");
            } else if (writer.getString("ring").equals(
                    "Ring3")) {
                sound = Uri.parse("android.resource://" + getPackageName()
                        + "/2131034115");
            }
            NotificationCompat.Builder nb = new NotificationCompat.Builder(applicationContext);
            NotificationManager manager = (NotificationManager) applicationContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            Notification notification = null;
            // Tapping opens HomeAct with the invite extra, which shows InviteFrag there, and with
            // the event id under the "delete" key. CLEAR_TOP closes activities above an existing
            // HomeAct in the task.
            Intent intent = new Intent(applicationContext, HomeAct.class);
            intent.putExtra("invite", true);
            intent.putExtra("delete", bundle.getString("EventId"));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The current time cast to int serves as the request code, so successive notifications
            // get distinct pending intents instead of one shared intent whose extras
            // UPDATE_CURRENT would overwrite.
            PendingIntent i = PendingIntent.getActivity(applicationContext,
                    (int) System.currentTimeMillis(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            nb.setContentIntent(i);
            nb.setSmallIcon(R.drawable.notif_icon)
                    .setSound(sound)
                    .setWhen(Calendar.getInstance().getTimeInMillis())
                    .setAutoCancel(true)
                    .setContentTitle(applicationContext.getString(R.string.app_name))
                    .setContentText(
                            writer.getString("notif_msgs"));
            // The token count decides the style: one message shows as plain text, and more become
            // inbox lines. Empty items between commas are not counted by StringTokenizer.
            StringTokenizer st = new StringTokenizer(
                    writer.getString("notif_msgs"), ",");
            int count = st.countTokens();
            // Inbox style is skipped on Spice devices; each message gets its own notification there
            if (!Build.MANUFACTURER.equalsIgnoreCase("Spice")) {
                try {
                    if (count != 1) {

                        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                        inboxStyle.setBigContentTitle(applicationContext.getString(R.string.app_name));
                        inboxStyle.setSummaryText(count + " notifications...");
                        for (int i1 = 0; i1 < count; i1++) {
                            inboxStyle.addLine(st.nextToken());
                        }
                        nb.setStyle(inboxStyle);

                    }
                    // A fixed id means each new notification replaces the previous one instead of
                    // adding another. If anything in this try fails, the builder is built and
                    // posted once more under the same id.
                    manager.cancel(34245532);
                    notification = nb.build();
                    manager.notify(34245532, notification);
                } catch (Exception e) {
                    e.printStackTrace();
                    notification = nb.build();
                    manager.notify(34245532, notification);
                }
            } else {
                // Only the newest message is shown here, not the collected list.
                nb.setContentText(msg);
                notification = nb.build();
                manager.notify((int) System.currentTimeMillis(), notification);
            }
        }
    }

    /**
     * Forwards a chat payload to the open event screen as a MESSAGE_PUSH broadcast, with the
     * timestamp already converted to chat format under the "Eventcreatedon" extra. A null bundle
     * sends the action with no extras.
     */
    public void sendResult(Bundle b) {
        Intent intent = new Intent(MESSAGE_PUSH);
        if (b != null) {
            String message, user, time, eventId;
            message = b.getString("message");
            user = b.getString("friend");
            time = UtilFunction.serverTimeToChatFormat(b.getString("Eventcreatedon"));
            eventId = b.getString("EventId");
            intent.putExtra("message", message);
            intent.putExtra("friend", user);
            intent.putExtra("Eventcreatedon", time);
            intent.putExtra("EventId", eventId);
        }
        broadcaster.sendBroadcast(intent);
    }
}
