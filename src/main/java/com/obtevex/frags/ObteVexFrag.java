/*
 * Shows a map centred on the device position, turns a text place search into list rows and map
 * markers, and hands a tapped result on as a venue. A search runs from onClick through
 * PlaceSearchTask to showPlaces, which refills places so that a row's position also indexes the
 * matching place in onPlaceSelected. The instant invite takes two server round trips.
 * getFriendList's reply reaches getServerResponse, which opens the friends dialog; addId and
 * removeId fill selectedIds, and Done calls sendInstantInvite, whose createEvent reply is stored
 * locally before the event opens. latitude and longitude are read once in initViews and then
 * reused for the search, the result parser and the invite.
 */
package com.obtevex.frags;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obtevex.act.HomeAct;
import com.obtevex.act.R;
import com.obtevex.adapters.FriendsAdapter;
import com.obtevex.beans.Event;
import com.obtevex.beans.Friend;
import com.obtevex.beans.FriendItem;
import com.obtevex.beans.GooglePlace;
import com.obtevex.beans.Group;
import com.obtevex.beans.PlaceJSONParser;
import com.obtevex.beans.TextSearchPlace;
import com.obtevex.location.GPSTracker;
import com.obtevex.network.NetworkConnect;
import com.obtevex.network.NetworkHandler;
import com.obtevex.network.RequestBean;
import com.obtevex.sharedpreference.SharedPreferenceWriter;
import com.obtevex.utils.DatabaseHandler;
import com.obtevex.utils.MyConstants;
import com.obtevex.utils.UtilFunction;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home map: the user's position, a place search, an invite code box and an instant invite. Opened
 * with "update" (and "lat", "lng") by InvitationFrag's map button, a chosen place goes back to the
 * target fragment instead of opening a new event form.
 */
public class ObteVexFrag extends Fragment implements OnClickListener {

	FragmentActivity act;
	FragmentManager manager;
	FragmentTransaction transaction;
	DatabaseHandler db;
	GPSTracker gps;
	MapView mapView;
	GoogleMap map;
	Marker userMarker;
	/**
	 * Markers of the current results only; showPlaces removes them before adding the next set.
	 */
	ArrayList<Marker> placeMarkers = new ArrayList<Marker>();
	TextView headerTv, calTv;
	EditText searchEt, codeEt;
	Button searchBtn, codeBtn, instantBtn;
	ImageView calSwitchIv;
	ListView placesLv;
	/**
	 * Kept in the same order as the list rows, so the tapped row's position picks its place.
	 */
	List<TextSearchPlace> places = new ArrayList<TextSearchPlace>();
	/**
	 * Set only in initViews, and left at 0 when no provider was enabled then; later fixes are not
	 * copied here.
	 */
	double latitude;
	double longitude;
	boolean update;
	ArrayList<Friend> friends;
	ArrayList<Group> groups;
	/**
	 * The key and the value are both the id, so ticking the same id twice keeps one entry.
	 */
	HashMap<String, String> selectedIds = new HashMap<String, String>();
	Dialog friendsDialog;
	/**
	 * Set when the invite is sent and read again when the createEvent reply arrives, so the stored
	 * event keeps the send time.
	 */
	long eventMillis;
	private View rootView;

	@Override
	public void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop.
		FlurryAgent.onStartSession(getActivity());
	}

	@Override
	public void onStop() {
		FlurryAgent.onEndSession(getActivity());
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		act = getActivity();
		manager = act.getSupportFragmentManager();
		// A missing bundle or a missing "update" key both mean home mode.
		update = getArguments() != null && getArguments().getBoolean("update");
		// The view is kept, so the search results are still listed when coming back from the
		// event form.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.home_map, container, false);
			initViews();
		} else {
			// A kept view may still be attached to its old container, and adding a view that has a
			// parent throws IllegalStateException. The catch also covers a view with no parent.
			try {
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (update)
			((HomeAct) act).hideFooter();
		else
			((HomeAct) act).showFooter();
		UtilFunction.hideSoftKeyboard(act, this);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Here, not in onCreateView: a launch routed to an event's map replaces this fragment
		// before it resumes, and HomeAct has selected the invites tab for it.
		if (!update)
			((HomeAct) act).setHomeIconSelected();
	}

	@Override
	public void onDestroy() {
		try {
			// The tracker registered for updates on the main looper, so they go on arriving until
			// it is stopped here.
			if (gps != null)
				gps.stopUsingGPS();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	void initViews() {
		// Runs once for each inflated rootView, so the database handler, tracker and map are built
		// only once while the view is kept.
		db = new DatabaseHandler(act);
		headerTv = (TextView) rootView.findViewById(R.id.header_tv);
		UtilFunction.titleTypeFace(headerTv, act.getAssets());
		searchEt = (EditText) rootView.findViewById(R.id.search_et);
		UtilFunction.TypeFace(searchEt, act.getAssets());
		searchBtn = (Button) rootView.findViewById(R.id.search_btn);
		UtilFunction.ButtonTypeFace(searchBtn, act.getAssets());
		searchBtn.setOnClickListener(this);
		placesLv = (ListView) rootView.findViewById(R.id.places_lv);
		placesLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onPlaceSelected(places.get(position));
			}
		});
		codeEt = (EditText) rootView.findViewById(R.id.code_et);
		UtilFunction.TypeFace(codeEt, act.getAssets());
		calTv = (TextView) rootView.findViewById(R.id.cal_tv);
		UtilFunction.labelTypeFace(calTv, act.getAssets());
		calSwitchIv = (ImageView) rootView.findViewById(R.id.cal_switch_iv);
		calSwitchIv.setOnClickListener(this);
		codeBtn = (Button) rootView.findViewById(R.id.code_btn);
		UtilFunction.ButtonTypeFace(codeBtn, act.getAssets());
		codeBtn.setOnClickListener(this);
		instantBtn = (Button) rootView.findViewById(R.id.instant_btn);
		UtilFunction.ButtonTypeFace(instantBtn, act.getAssets());
		instantBtn.setOnClickListener(this);
		// Picking a venue for the event form: the code box and the instant invite are not offered.
		if (update)
			rootView.findViewById(R.id.invite_layout).setVisibility(View.GONE);

		// No listener is given, so later fixes update the tracker but not this fragment's
		// coordinates.
		gps = new GPSTracker(act, null);
		// Without a location HomeAct has already shown the settings prompt.
		if (gps.canGetLocation()) {
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();
		}
		mapView = (MapView) rootView.findViewById(R.id.map_view);
		map = mapView.getMap();
		// With no fix, the marker sits at 0,0.
		LatLng userPos = new LatLng(latitude, longitude);
		userMarker = map.addMarker(new MarkerOptions().position(userPos)
				.title(getString(R.string.you_are_here)));
		LatLng start = userPos;
		if (update) {
			// In update mode the camera starts on the coordinates sent by the event form rather
			// than on the user.
			start = new LatLng(getArguments().getDouble("lat"), getArguments()
					.getDouble("lng"));
		}
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(start, 14));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_btn:
			UtilFunction.hideSoftKeyboard(act, this);
			String query = searchEt.getText().toString().trim();
			// An empty or all-space query starts no search.
			if (query.length() > 0)
				new PlaceSearchTask().execute(query);
			break;
		case R.id.cal_switch_iv:
			// The selected state is the flag passed along with the code.
			calSwitchIv.setSelected(!calSwitchIv.isSelected());
			break;
		case R.id.code_btn:
			UtilFunction.hideSoftKeyboard(act, this);
			String code = codeEt.getText().toString().trim();
			if (code.length() > 0) {
				((HomeAct) act).codeInviteNavigation(code,
						calSwitchIv.isSelected());
			} else {
				// An empty code gets a toast instead of navigation.
				Toast.makeText(act, getString(R.string.toast_no_event_code),
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.instant_btn:
			getFriendList();
			break;
		default:
			break;
		}
	}

	/**
	 * In update mode the place goes back to the event form that opened this map, which is then shown
	 * again. Otherwise a new event form opens with the place.
	 */
	void onPlaceSelected(TextSearchPlace place) {
		// The full address joins name and address, for example name "Cafe" and address "1 Main St"
		// give "Cafe, 1 Main St".
		GooglePlace googlePlace = new GooglePlace(place.getLatitude(),
				place.getLongitude(), place.getName(), place.getPlaceId(),
				place.getName() + ", " + place.getAddress());
		if (update) {
			// If the target is not an InvitationFrag, no venue is passed on, but the back stack is
			// still popped.
			if (getTargetFragment() instanceof InvitationFrag)
				((InvitationFrag) getTargetFragment()).setVenue(googlePlace);
			try {
				manager.popBackStack();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Fragment frag = new InvitationFrag();
			Bundle bundle = new Bundle();
			bundle.putParcelable("place", googlePlace);
			frag.setArguments(bundle);
			// Added to the back stack, so Back returns here with the kept view and its results.
			transaction = manager.beginTransaction().replace(
					R.id.frame_container, frag);
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}

	void showPlaces(JSONObject json) {
		// Reset first, so a null or non-OK reply clears the old list and markers.
		places = new ArrayList<TextSearchPlace>();
		if (json != null && "OK".equals(json.optString("status")))
			places = new PlaceJSONParser(act, new LatLng(latitude, longitude))
					.parse(json);
		// Old markers are removed from the map before the list is dropped; otherwise they would
		// stay drawn.
		for (int i = 0; i < placeMarkers.size(); i++)
			placeMarkers.get(i).remove();
		placeMarkers.clear();
		ArrayList<String> rows = new ArrayList<String>();
		// Row i, marker i and places i all describe the same place.
		for (int i = 0; i < places.size(); i++) {
			TextSearchPlace place = places.get(i);
			rows.add(place.getName() + "\n" + place.getAddress());
			placeMarkers.add(map.addMarker(new MarkerOptions().position(
					new LatLng(place.getLatitude(), place.getLongitude()))
					.title(place.getName())));
		}
		placesLv.setAdapter(new ArrayAdapter<String>(act,
				android.R.layout.simple_list_item_1, rows));
		if (places.size() > 0) {
			placesLv.setVisibility(View.VISIBLE);
			TextSearchPlace first = places.get(0);
			// Only the first result is framed, at zoom 14.
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
					first.getLatitude(), first.getLongitude()), 14));
		} else {
			// The list is hidden and a toast is shown when the search found nothing.
			placesLv.setVisibility(View.GONE);
			Toast.makeText(act, getString(R.string.toast_no_places_found),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Text search by GET on the place search setting, near the user's position. The reply is handed
	 * to showPlaces, or null when none came.
	 */
	class PlaceSearchTask extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			HttpURLConnection conn = null;
			try {
				// For example, query "pizza hut" at 1.5, 2.5 gives
				// "?query=pizza+hut&location=1.5,2.5", because URLEncoder turns a space into '+'.
				String url = getString(R.string.place_search_url) + "?query="
						+ URLEncoder.encode(params[0], "UTF-8")
						+ "&location=" + latitude + "," + longitude;
				conn = (HttpURLConnection) new URL(url).openConnection();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(conn.getInputStream(), "UTF-8"));
				StringBuilder sb = new StringBuilder();
				String line;
				// Lines are joined without newlines, which a JSON body does not need.
				while ((line = reader.readLine()) != null)
					sb.append(line);
				reader.close();
				// A body that is not JSON throws here, and the task then returns null.
				return new JSONObject(sb.toString());
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				// Runs on success and on failure alike.
				if (conn != null)
					conn.disconnect();
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// The task can finish after the fragment is detached, and getString would throw then.
			if (!isAdded())
				return;
			if (result == null) {
				Toast.makeText(act, getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
				return;
			}
			showPlaces(result);
		}
	}

	// ------------Instant invite------------
	void getFriendList() {
		// The token is the only part, and it authenticates the friend list request.
		String token = SharedPreferenceWriter.getInstance(act).getString(
				"token");
		MultipartEntity reqEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		// Any exception while building the request is logged, and no request is sent.
		try {
			RequestBean rBean = new RequestBean();
			reqEntity.addPart("token", new StringBody(token));
			rBean.setActivity(act);
			rBean.setFragment(this);
			rBean.setMethodName("friendlist");
			rBean.setLoader(true);
			NetworkHandler networkHandler = new NetworkHandler(rBean);
			networkHandler.execute(reqEntity);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void showFriendsListDialog() {
		// A new map for each dialog, so picks from an earlier dialog are not sent again.
		selectedIds = new HashMap<String, String>();
		friendsDialog = new Dialog(act);
		friendsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		friendsDialog.setContentView(R.layout.friends_list_dialog);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = friendsDialog.getWindow();
		lp.copyFrom(window.getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = UtilFunction.getDeviceDimen(act)[1] / 2;
		window.setAttributes(lp);
		window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		ListView friendsLv = (ListView) friendsDialog.findViewById(R.id.frnd_lv);
		// Groups first, each carrying its contacts' ids, then the friends.
		ArrayList<FriendItem> friendsItems = new ArrayList<FriendItem>();
		// groups and friends must already be set; getServerResponse fills both before it calls
		// this.
		for (int i = 0; i < groups.size(); i++) {
			Group group = groups.get(i);
			friendsItems.add(new FriendItem(group.getName(), group
					.getContactsIds(), null, true));
		}
		for (int i = 0; i < friends.size(); i++) {
			Friend friend = friends.get(i);
			friendsItems.add(new FriendItem(friend.getName(), friend.getId(),
					friend.getImageUrl(), false));
		}
		friendsLv.setAdapter(new FriendsAdapter(act, this, friendsItems));
		Button doneBtn = (Button) friendsDialog.findViewById(R.id.done_btn);
		UtilFunction.ButtonTypeFace(doneBtn, act.getAssets());
		doneBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// No pick sends nothing.
				if (selectedIds.size() > 0)
					sendInstantInvite();
				// The dialog closes whether or not an invite was sent.
				friendsDialog.cancel();
			}
		});
		friendsDialog.show();
	}

	/**
	 * createEvent, with the parts InvitationFrag sends, for an event now at the user's position.
	 * The venue starts with MyConstants.TYPE_INSTANT, which marks it as an instant event.
	 */
	void sendInstantInvite() {
		String selectedIDsStr = "";
		// Values are joined with commas, for example ids "4" and "9" give "4,9". The order follows
		// HashMap iteration, not the order of the picks.
		Iterator<String> itr = selectedIds.keySet().iterator();
		while (itr.hasNext()) {
			String value = selectedIds.get(itr.next());
			selectedIDsStr = selectedIDsStr.length() == 0 ? value
					: selectedIDsStr + "," + value;
		}
		Date now = new Date();
		// The same instant also supplies the date and time parts and the code suffix.
		eventMillis = UtilFunction.toServerTime(now.getTime());
		// Day/month/year and a 24-hour clock, in the device's local time.
		String date = new SimpleDateFormat("dd/MM/yyyy").format(now);
		String time = new SimpleDateFormat("HH:mm").format(now);
		String token = SharedPreferenceWriter.getInstance(act).getString(
				"token");
		MultipartEntity reqEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			RequestBean rBean = new RequestBean();
			reqEntity.addPart("name", new StringBody(getString(R.string.instant_event_name)));
			reqEntity.addPart("venue", new StringBody(MyConstants.TYPE_INSTANT
					+ getString(R.string.instant_event_venue)));
			// The event is placed at the position read in initViews, which is 0,0 when none was
			// known.
			reqEntity.addPart("latitude", new StringBody("" + latitude));
			reqEntity.addPart("longitude", new StringBody("" + longitude));
			reqEntity.addPart("imageUrl", new StringBody(""));
			reqEntity.addPart("date", new StringBody(date));
			reqEntity.addPart("time", new StringBody(time));
			reqEntity.addPart("setreminder", new StringBody(""));
			reqEntity.addPart("friend", new StringBody(selectedIDsStr));
			reqEntity.addPart("chatStatus", new StringBody("on"));
			reqEntity.addPart("timezone", new StringBody(eventMillis + ""));
			reqEntity.addPart("token", new StringBody(token));
			// "I" followed by the current epoch milliseconds, so two invites sent in different
			// milliseconds get different codes.
			reqEntity.addPart("code", new StringBody("I" + now.getTime()));
			reqEntity.addPart("syn", new StringBody("off"));
			rBean.setActivity(act);
			rBean.setFragment(this);
			rBean.setMethodName("createEvent");
			rBean.setLoader(true);
			NetworkHandler networkHandler = new NetworkHandler(rBean);
			networkHandler.execute(reqEntity);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adding an id already present changes nothing.
	 */
	public void addId(String id) {
		selectedIds.put(id, id);
	}

	public void removeId(String id) {
		// Removing an id that is absent does nothing.
		selectedIds.remove(id);
	}

	/**
	 * Sorts replies by their "requestKey". A non-success reply with a body shows the server's
	 * "message"; a null reply shows the network error. A missing "status", or a missing field
	 * below it, throws JSONException, which is logged, and the reply is dropped.
	 */
	public void getServerResponse(JSONObject jsonResponseData) {
		try {
			if (jsonResponseData != null
					&& jsonResponseData.getString("status").equalsIgnoreCase("SUCCESS")) {
				if (!jsonResponseData.isNull("requestKey")
						&& jsonResponseData.getString("requestKey").equalsIgnoreCase("friendlist")) {
					JSONArray jsonArr = jsonResponseData.getJSONArray("Friend");
					// Replaced on each reply, so the dialog lists only the latest friends.
					friends = new ArrayList<Friend>();
					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject obj = jsonArr.getJSONObject(i);
						String type = obj.optString("type");
						// Phone contacts carry their picture under "imageUrl", others under "image".
						String imageUrl = type.equals("phone") ? obj.optString("imageUrl")
								: obj.optString("image");
						friends.add(new Friend(obj.optString("id"), obj.optString("name"),
								obj.optString("phone"), type, obj.optString("email"), imageUrl));
					}
					// Groups come from the local database, not from the reply.
					groups = db.getAllGroups();
					// The dialog opens when there is at least one friend or one group.
					if (friends.size() > 0 || groups.size() > 0) {
						showFriendsListDialog();
					} else if (isAdded()) {
						Toast.makeText(act, getString(R.string.toast_no_friends_found),
								Toast.LENGTH_SHORT).show();
					}
				}
				if (!jsonResponseData.isNull("requestKey")
						&& jsonResponseData.getString("requestKey").equalsIgnoreCase("createEvent")) {
					if (isAdded())
						Toast.makeText(act.getApplicationContext(),
								getString(R.string.toast_event_created),
								Toast.LENGTH_LONG).show();
					JSONObject jsonObj = jsonResponseData.getJSONObject("eventInfo");
					// If parsing fails, the server's own time string is kept.
					String time = jsonObj.getString("time");
					// The server's "19:30" is stored as "07:30 PM", as InvitationFrag stores it.
					try {
						time = new SimpleDateFormat("hh:mm a").format(new SimpleDateFormat(
								"HH:mm").parse(time));
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The stored position is this fragment's latitude and longitude, not a value
					// from the reply, and eventMillis is the send time kept by sendInstantInvite.
					Event event = new Event(jsonObj.getString("id"),
							jsonObj.getString("code"), SharedPreferenceWriter
									.getInstance(act).getString("user_id"), "",
							latitude, longitude, jsonObj.getString("name"),
							jsonObj.getString("date"), time,
							jsonObj.getString("chat_status"),
							jsonObj.getString("venue"),
							jsonObj.getString("imageUrl"), "sent", "0", "",
							jsonObj.getString("setreminder"),
							UtilFunction.serverTimeToMillis(jsonObj.getString("createdOn")),
							eventMillis, false, "no");
					// The local row id returned here is the id passed to NavigationFrag.
					long id = db.createEvent(event);
					// Opened as InviteFrag opens a sent event: by its local row id.
					Fragment frag = new NavigationFrag();
					Bundle bundle = new Bundle();
					bundle.putString("id", id + "");
					frag.setArguments(bundle);
					transaction = manager.beginTransaction().replace(
							R.id.frame_container, frag);
					// Added under the name "navigation", so a pop by that name can return to the
					// map.
					transaction.addToBackStack("navigation");
					transaction.commit();
				}
			} else if (jsonResponseData != null && isAdded()) {
				NetworkConnect.showFailureDialog(act,
						jsonResponseData.getString("message"), "Error");
			} else {
				if (isAdded())
					Toast.makeText(act, getString(R.string.network_error),
							Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
