package com.obtevex.frags;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obtevex.act.GCMIntentService;
import com.obtevex.act.HomeAct;
import com.obtevex.act.R;
import com.obtevex.adapters.ChatAdapter;
import com.obtevex.beans.Chat;
import com.obtevex.beans.Event;
import com.obtevex.location.GPSTracker;
import com.obtevex.network.NetworkConnect;
import com.obtevex.network.NetworkHandler;
import com.obtevex.network.RequestBean;
import com.obtevex.sharedpreference.SharedPreferenceWriter;
import com.obtevex.utils.DatabaseHandler;
import com.obtevex.utils.ImageDownloader;
import com.obtevex.utils.MyConstants;
import com.obtevex.utils.UtilFunction;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event's map and chat. Opened with "id" (local row id), or with "event_id" (server id) and
 * "chat" to open the chat at once. While resumed, the members sharing their location
 * ("eventLocations") and the user's own position are refreshed every REFRESH_MILLIS.
 */
public class NavigationFrag extends Fragment implements View.OnClickListener {

	/**
	 * True only between onResume and onPause. GCMIntentService reads it, with selectedEventId (the
	 * shown event's server id), to hand a chat push to this screen.
	 */
	public static boolean visible = false;
	public static String selectedEventId = "";

	static final long REFRESH_MILLIS = 15000;

	private View rootView;
	FragmentActivity act;
	FragmentManager manager;
	FragmentTransaction transaction;
	DatabaseHandler db;
	SharedPreferenceWriter writer;
	TextView backTv, headerTv, detailsTv, chatTv;
	ImageView eventIv;
	MapView mapView;
	GoogleMap map;
	View chatLayout;
	ListView chatLv;
	EditText msgEt;
	Button sendBtn;
	ChatAdapter chatAdapter;
	Event selectedEvent;
	GPSTracker gps;
	Marker myMarker;
	/** Markers of the sharing members, by user id. */
	HashMap<String, Marker> memberMarkers = new HashMap<String, Marker>();
	String pendingMessage;
	boolean sending;
	BroadcastReceiver receiver;
	Handler handler = new Handler();
	Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			updateMyPosition();
			getEventLocations();
			handler.postDelayed(this, REFRESH_MILLIS);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		act = getActivity();
		// Inflated once; a view reused from the back stack is detached from its old parent first.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.navigation, container, false);
			initViews();
			loadEvent();
		} else {
			try {
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		manager = act.getSupportFragmentManager();
		((HomeAct) act).showFooter();
		UtilFunction.hideSoftKeyboard(act, this);
		// Only a message push for the shown event is added; GCMIntentService has stored it already.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String message = intent.getStringExtra("message");
				if (chatAdapter == null || message == null || selectedEvent == null
						|| !selectedEvent.getEventId().equals(intent.getStringExtra("EventId")))
					return;
				String from = intent.getStringExtra("friend");
				String time = intent.getStringExtra("Eventcreatedon");
				chatAdapter.addChatItem(new Chat(message, from == null ? "" : from,
						time == null ? "" : time, selectedEvent.getEventId()));
			}
		};
		return rootView;
	}

	void initViews() {
		db = new DatabaseHandler(act);
		writer = SharedPreferenceWriter.getInstance(act);

		backTv = (TextView) rootView.findViewById(R.id.back_tv);
		UtilFunction.backTypeFace(backTv, act.getAssets());
		backTv.setOnClickListener(this);

		headerTv = (TextView) rootView.findViewById(R.id.header_tv);
		UtilFunction.titleTypeFace(headerTv, act.getAssets());

		detailsTv = (TextView) rootView.findViewById(R.id.details_tv);
		UtilFunction.backTypeFace(detailsTv, act.getAssets());
		detailsTv.setOnClickListener(this);

		chatTv = (TextView) rootView.findViewById(R.id.chat_tv);
		UtilFunction.labelTypeFace(chatTv, act.getAssets());
		chatTv.setOnClickListener(this);

		eventIv = (ImageView) rootView.findViewById(R.id.event_pic_iv);

		mapView = (MapView) rootView.findViewById(R.id.map_view);
		map = mapView.getMap();

		chatLayout = rootView.findViewById(R.id.chat_layout);
		chatLv = (ListView) rootView.findViewById(R.id.chat_lv);

		msgEt = (EditText) rootView.findViewById(R.id.msg_et);
		UtilFunction.TypeFace(msgEt, act.getAssets());

		sendBtn = (Button) rootView.findViewById(R.id.send_btn);
		UtilFunction.ButtonTypeFace(sendBtn, act.getAssets());
		sendBtn.setOnClickListener(this);
	}

	/**
	 * Reads the event from the database and fills the screen: name, picture, venue marker and,
	 * when its chat status is "on", the stored chats.
	 */
	void loadEvent() {
		Bundle args = getArguments();
		if (args != null && args.getString("id") != null)
			selectedEvent = db.getEvent(args.getString("id"), false);
		else if (args != null && args.getString("event_id") != null)
			selectedEvent = db.getEvent(args.getString("event_id"), true);
		if (selectedEvent == null)
			return;

		headerTv.setText(selectedEvent.getName());
		if (selectedEvent.getImageUrl() != null && !selectedEvent.getImageUrl().equals(""))
			new ImageDownloader(act, this, selectedEvent.getImageUrl(), false).execute();

		LatLng venue = new LatLng(selectedEvent.getLatitude(), selectedEvent.getLongitude());
		map.addMarker(new MarkerOptions().position(venue).title(selectedEvent.getVenue().replace(MyConstants.TYPE_INSTANT, "")));
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(venue, 14));

		if ("on".equals(selectedEvent.getChatStatus())) {
			chatTv.setVisibility(View.VISIBLE);
			chatAdapter = new ChatAdapter(act, db.getAllChats(selectedEvent.getEventId()));
			chatLv.setAdapter(chatAdapter);
			if (args.getBoolean("chat"))
				openChat();
		}
	}

	/**
	 * Shows the chat instead of the map and marks the event's messages read.
	 */
	void openChat() {
		chatLayout.setVisibility(View.VISIBLE);
		mapView.setVisibility(View.GONE);
		db.setEventMsgStatus(selectedEvent.getEventId(), false);
	}

	void closeChat() {
		UtilFunction.hideSoftKeyboard(act, this);
		chatLayout.setVisibility(View.GONE);
		mapView.setVisibility(View.VISIBLE);
	}

	/**
	 * Called back by ImageDownloader. A null bitmap keeps the current image.
	 */
	public void setEventPic(Bitmap bmp) {
		if (bmp != null) {
			try {
				eventIv.setImageBitmap(bmp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(act).registerReceiver(receiver,
				new IntentFilter(GCMIntentService.MESSAGE_PUSH));
		selectedEventId = selectedEvent != null ? selectedEvent.getEventId() : "";
		visible = true;
		try {
			gps = new GPSTracker(act, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		handler.post(refreshRunnable);
	}

	@Override
	public void onPause() {
		visible = false;
		handler.removeCallbacks(refreshRunnable);
		LocalBroadcastManager.getInstance(act).unregisterReceiver(receiver);
		try {
			if (gps != null)
				gps.stopUsingGPS();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	/**
	 * Puts the own-position marker where GPSTracker says the user is, once it knows a position.
	 */
	void updateMyPosition() {
		if (gps == null || !gps.canGetLocation() || gps.getLocation() == null)
			return;
		LatLng me = new LatLng(gps.getLatitude(), gps.getLongitude());
		if (myMarker == null)
			myMarker = map.addMarker(new MarkerOptions().position(me).title(getString(R.string.nav_me)));
		else
			myMarker.setPosition(me);
	}

	/**
	 * Asks the server which members of the event share their location now. Needs a logged-in
	 * user; the reply arrives in getServerResponse.
	 */
	void getEventLocations() {
		if (selectedEvent == null || !writer.getBoolean("logged_in"))
			return;
		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			RequestBean rBean = new RequestBean();
			reqEntity.addPart("token", new StringBody(writer.getString("token")));
			reqEntity.addPart("eventId", new StringBody(selectedEvent.getEventId()));
			rBean.setFragment(this);
			rBean.setActivity(act);
			rBean.setMethodName("eventLocations");
			rBean.setLoader(false);
			NetworkHandler networkHandler = new NetworkHandler(rBean);
			networkHandler.execute(reqEntity);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void sendMessage() {
		String message = msgEt.getText().toString().trim();
		if (message.length() == 0) {
			Toast.makeText(act, getString(R.string.toast_no_message), Toast.LENGTH_SHORT).show();
			return;
		}
		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			RequestBean rBean = new RequestBean();
			reqEntity.addPart("token", new StringBody(writer.getString("token")));
			reqEntity.addPart("eventId", new StringBody(selectedEvent.getEventId()));
			reqEntity.addPart("message", new StringBody(message, Charset.forName("UTF-8")));
			rBean.setFragment(this);
			rBean.setActivity(act);
			rBean.setMethodName("sendMessage");
			rBean.setLoader(false);
			pendingMessage = message;
			sending = true;
			NetworkHandler networkHandler = new NetworkHandler(rBean);
			networkHandler.execute(reqEntity);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The message the server took is stored and shown as the user's own (empty sender), at the
	 * server's time.
	 */
	void onMessageSent(JSONObject jsonData) {
		sending = false;
		String time = UtilFunction.serverTimeToChatFormat(jsonData.optString("time"));
		if (time == null)
			time = new SimpleDateFormat("dd MMM hh:mm a").format(new Date());
		Chat chat = new Chat(pendingMessage, "", time, selectedEvent.getEventId());
		db.addChat(chat);
		chatAdapter.addChatItem(chat);
		msgEt.setText("");
	}

	/**
	 * Keeps one marker per sharing member: moves those still sharing, adds new ones and removes
	 * those no longer listed.
	 */
	void showMembers(JSONObject jsonData) throws JSONException {
		JSONArray users = jsonData.optJSONArray("users");
		HashSet<String> sharing = new HashSet<String>();
		if (users != null) {
			for (int i = 0; i < users.length(); i++) {
				JSONObject user = users.getJSONObject(i);
				String userId = user.getString("userId");
				LatLng pos = new LatLng(user.getDouble("latitude"), user.getDouble("longitude"));
				sharing.add(userId);
				Marker marker = memberMarkers.get(userId);
				if (marker == null)
					memberMarkers.put(userId, map.addMarker(new MarkerOptions().position(pos)
							.title(user.optString("name"))));
				else
					marker.setPosition(pos);
			}
		}
		Iterator<Map.Entry<String, Marker>> it = memberMarkers.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Marker> entry = it.next();
			if (!sharing.contains(entry.getKey())) {
				entry.getValue().remove();
				it.remove();
			}
		}
	}

	/**
	 * Failures of the periodic location refresh are not shown; a failed send shows the server's
	 * message, or a network error when no reply came.
	 */
	public void getServerResponse(JSONObject jsonResponseData) {
		try {
			if (jsonResponseData != null && jsonResponseData.getString("status").equalsIgnoreCase(
					"SUCCESS")) {
				if (!jsonResponseData.isNull("requestKey")) {
					if (jsonResponseData.getString("requestKey").equalsIgnoreCase("eventLocations"))
						showMembers(jsonResponseData);
					else if (jsonResponseData.getString("requestKey").equalsIgnoreCase("sendMessage"))
						onMessageSent(jsonResponseData);
				}
			} else if (jsonResponseData != null) {
				if (jsonResponseData.optString("requestKey").equalsIgnoreCase("sendMessage")) {
					sending = false;
					if (isAdded())
						NetworkConnect.showFailureDialog(act, jsonResponseData.getString("message"), "Error");
				}
			} else if (sending) {
				sending = false;
				if (isAdded())
					Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_tv:
			UtilFunction.hideSoftKeyboard(act, this);
			manager.popBackStack();
			break;
		case R.id.details_tv:
			if (selectedEvent == null)
				break;
			// The organiser's details for a sent event; the guest's for a received one, whose
			// view button then comes back here ("pop").
			Fragment frag;
			Bundle bundle = new Bundle();
			bundle.putParcelable("event", selectedEvent);
			if (selectedEvent.getType().equals(DatabaseHandler.TYPE_SENT)) {
				frag = new EventDetailsFrag();
			} else {
				frag = new GuestEventDetailFrag();
				bundle.putBoolean("pop", true);
			}
			frag.setArguments(bundle);
			transaction = manager.beginTransaction().replace(R.id.frame_container, frag);
			transaction.addToBackStack(null);
			transaction.commit();
			break;
		case R.id.chat_tv:
			if (chatLayout.getVisibility() == View.VISIBLE)
				closeChat();
			else
				openChat();
			break;
		case R.id.send_btn:
			sendMessage();
			break;
		}
	}
}
