/*
 * Shows the user's event invitations in one list with three tabs (all, sent, received), filled
 * from the local database and refreshed from the server. onCreateView keeps a single inflated view
 * and calls initViews to wire widgets. Then, for a logged-in user, getAllInvites shows cached rows
 * and posts an "invitation" request, while getEvent posts an invite code as an "addfriend"
 * request. getServerResponse dispatches each reply by its requestKey to parseJson, parseEventJson
 * or the delete step, each of which writes to the database and ends in getAllEventsFromDb. That
 * method rebuilds the three shared lists and sets the list's adapter from the selected tab, so
 * initViews must have run before any of these calls.
 */
package com.obtevex.frags;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.obtevex.act.HomeAct;
import com.obtevex.act.R;
import com.obtevex.adapters.InvitesAdapter;
import com.obtevex.beans.Contact;
import com.obtevex.beans.Event;
import com.obtevex.network.NetworkConnect;
import com.obtevex.network.NetworkHandler;
import com.obtevex.network.RequestBean;
import com.obtevex.sharedpreference.SharedPreferenceWriter;
import com.obtevex.utils.BadgeUtils;
import com.obtevex.utils.DatabaseHandler;
import com.obtevex.utils.UtilFunction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single onClick serves the three tabs, the get-code link, the info icon and the calendar toggle
 * inside the get-code dialog.
 */
public class InviteFrag extends Fragment implements View.OnClickListener {
	DatabaseHandler db;
	FragmentManager manager;
	FragmentTransaction transaction;
	ImageView syncCalIv, getEventInfoIv;
	TextView headerTv, getEventTv;
	TextView allTv, sentTv, receivedTv;
	FragmentActivity act;
	ListView invitesLv;
	/**
	 * Event waiting for a "deleteEvent" reply; set by setRemovedPos and read by getServerResponse
	 * when that reply succeeds.
	 */
	Event deletedEvent;
	BroadcastReceiver receiver;
	/**
	 * Drafts plus every stored event. Like the two lists below, it is replaced by a new list on
	 * each getAllEventsFromDb call, so adapters have to be rebuilt from the current field, never
	 * from an older reference.
	 */
	ArrayList<Event> eventsList;
	/**
	 * Drafts plus stored events of type "sent".
	 */
	ArrayList<Event> sentEventsList;
	/**
	 * Stored events of type "received" only; drafts never go here.
	 */
	ArrayList<Event> receivedEventsList;
	/**
	 * Set from the "selected" argument when a code arrives through the arguments; parseEventJson
	 * reads it once and then clears it.
	 */
	private boolean calender_sync;
	/**
	 * Stored by setRemovedPos next to deletedEvent.
	 */
	int removedPos;
	SharedPreferenceWriter writer;
	/**
	 * True from onResume until onPause. It is static, so it can be read without holding this
	 * fragment.
	 */
	public static boolean visible = false;
	
	
	@Override
	public void onStart() {
		super.onStart();
		// Opens an analytics session for the host activity; onStop closes it, so each start is
		// paired with one stop.
		FlurryAgent.onStartSession(getActivity());
	}

	@Override
	public void onStop() {
		FlurryAgent.onEndSession(getActivity());
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		// onPause unregisters what onResume registers; one not registered is ignored here. The
		// receiver itself is created in onCreateView, which always runs before onResume.
		LocalBroadcastManager.getInstance(act).unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getView() returns the rootView from onCreateView. Any failure while hiding the keyboard
		// is printed and ignored.
		try {
			InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getView().getWindowToken(),0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		// Cleared before unregistering, so from here on the fragment reports itself as hidden.
		visible = false;
		// No "invite_push" reloads run while the screen is paused; onResume registers the receiver
		// again.
		LocalBroadcastManager.getInstance(act).unregisterReceiver(receiver);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		// Each local "invite_push" broadcast makes the receiver reload all three lists from the
		// database while the screen is in front.
		LocalBroadcastManager.getInstance(act).registerReceiver((receiver), new IntentFilter("invite_push"));
		visible = true;
		super.onResume();
	}
	
	/**
	 * Kept across view re-creation, so a return from the back stack reuses the same widgets and
	 * list instead of inflating again.
	 */
	private View rootView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		act = getActivity();
		writer = SharedPreferenceWriter.getInstance(act);
		// The layout is inflated only the first time. Later, the old view is detached from its
		// previous parent, because a view that still has a parent cannot be added again; a failure
		// there is printed and ignored.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.invites, container, false);
		} else {
			try {
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Runs on every onCreateView, so the All tab is selected again and every listener is set
		// again each time the view comes back.
		initViews();
		
		manager = act.getSupportFragmentManager();
		InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		try {
			// getCurrentFocus() can return null when nothing has focus; the resulting exception is
			// caught and printed.
			inputManager.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// There are three cases. A logged-in user with a "HomeInvite" argument gets the code
		// lookup when its value matches, and then the full refresh. A logged-in user without it
		// gets only the refresh. Anyone else sees local data alone through onUserNotLogin.
		if (SharedPreferenceWriter.getInstance(act).getBoolean("logged_in") && getArguments() != null && getArguments().getString("HomeInvite") != null) {
			if(getArguments().getString("HomeInvite").equalsIgnoreCase("HomeInvite"))
		    {
				// The "addfriend" reply is parsed by parseEventJson, which also reads
				// calender_sync to decide whether this code's event goes into the device calendar.
				getEvent(getArguments().getString("code"));
		    	calender_sync = getArguments().getBoolean("selected");
			}
			getAllInvites();
		} else if (SharedPreferenceWriter.getInstance(act).getBoolean("logged_in")) {
			getAllInvites();
		} else {
			onUserNotLogin();
		}
		((HomeAct) act).showFooter();
		((HomeAct) act).setInviteIconSelected();
		UtilFunction.hideSoftKeyboard(act, this);
		// A "chat" argument opens NavigationFrag for the given event_id on top of this screen. It
		// goes on the back stack, so Back returns here.
		if(getArguments() != null && getArguments().getBoolean("chat")){
			Fragment frag = new NavigationFrag();
			Bundle bundle = new Bundle();
			bundle.putString("event_id", getArguments().getString("event_id"));
			bundle.putBoolean("chat", true);
			frag.setArguments(bundle);
			transaction = manager.beginTransaction().replace(
					R.id.frame_container, frag);
			transaction.addToBackStack(null);
			transaction.commit();
		}
		// A received-event argument forces the All tab. eventsList is already built here, because
		// each branch above ends in getAllEventsFromDb.
		if(getArguments() != null && getArguments().getBoolean("event_received")){
			allTv.setSelected(true);
			sentTv.setSelected(false);
			receivedTv.setSelected(false);
			invitesLv.setAdapter(new InvitesAdapter(act, this, eventsList));
		}
		// Replaced on each onCreateView and registered only later in onResume. On each push it
		// rebuilds the lists from the database without any network call.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				getAllEventsFromDb();
			}
		};
		return rootView;
	}

	/**
	 * A logged-out user gets only the All tab, stretched to full width. The get-code link, the
	 * other tabs and the info icon are hidden, and the rows come from the database alone.
	 */
	private void onUserNotLogin() {
		getEventTv.setVisibility(View.GONE);
		sentTv.setVisibility(View.GONE);
		receivedTv.setVisibility(View.GONE);
		allTv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		rootView.findViewById(R.id.q_mark_iv).setVisibility(View.GONE);
		getAllEventsFromDb();
	}

	/**
	 * Opening the screen counts as reading the notifications. The badge is cleared, "badge_count"
	 * is set to 0, "notif_msgs" is emptied and the notification posted under this fixed id is
	 * cancelled.
	 */
	void initViews() {
        BadgeUtils.clearBadge(act);
        SharedPreferenceWriter.getInstance(act).writeIntValue("badge_count", 0);
        SharedPreferenceWriter.getInstance(act).writeStringValue("notif_msgs", "");
        ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(34245532);
		final View activityRootView = rootView.findViewById(R.id.main);
		// Called on every layout pass of the window. The footer is hidden while something covers
		// the bottom of the screen and shown again once it is gone.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener stays on the window after another screen replaces this one; showing
				// the footer then fights that screen's hideFooter and relayouts without end.
				if (!isVisible())
					return;
				try {
					Rect r = new Rect();
					activityRootView.getWindowVisibleDisplayFrame(r);
					// This is the root view height minus the visible frame height. Above 100 px it
					// is taken as the soft keyboard being open: for example, 1920 - 1100 = 820
					// hides the footer, while a status bar alone, say 75 px, keeps it shown.
					int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
					if (heightDiff > 100) { 
						((HomeAct) act).hideFooter();
					} else {
						((HomeAct) act).showFooter();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Must exist before any getAllEventsFromDb or parse call, since all of them read and write
		// through db.
		db = new DatabaseHandler(act);
		headerTv = (TextView) rootView.findViewById(R.id.header_tv);
		UtilFunction.titleTypeFace(headerTv, act.getAssets());

		getEventTv = (TextView) rootView.findViewById(R.id.get_event_tv);
		UtilFunction.labelTypeFace(getEventTv, act.getAssets());
		getEventTv.setOnClickListener(this);

		getEventInfoIv = (ImageView) rootView.findViewById(R.id.q_mark_iv);
		getEventInfoIv.setOnClickListener(this);

		invitesLv = (ListView) rootView.findViewById(R.id.invite_list);
		// The branch is chosen by the selected tab and the row's type, time and venue. Cases that
		// pick frag with available set share the commit at the end; cases that show old events
		// commit their own transaction and leave available false, so nothing is committed twice.
		invitesLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long arg3) {
				Fragment frag = null;
				// Only set when the target can be opened: drafts always, other events only when
				// db.getEvent finds the id locally.
				boolean available = false;
				if(allTv.isSelected()){
					// On a draft, a tap first closes an open delete option. Otherwise it opens
					// InvitationFrag in draft mode, unless the venue starts with "@InStAnT", in
					// which case the tap does nothing.
					if(eventsList.get(position).getType().equals("draft")){
						if(eventsList.get(position).isDeleteOpen()){
							eventsList.get(position).openDeleteOption(false);
							((InvitesAdapter)invitesLv.getAdapter()).notifyDataSetChanged();
						}else{
							if (!eventsList.get(position).getVenue().startsWith("@InStAnT")) {
								frag = new InvitationFrag();
								Bundle bundle = new Bundle();
								bundle.putParcelable("event",
										eventsList.get(position));
								bundle.putBoolean("isDraft", true);
								available = true;
								frag.setArguments(bundle);
							}
						}
					} else {
						if(eventsList.get(position).isDeleteOpen()){
							eventsList.get(position).openDeleteOption(false);
							((InvitesAdapter)invitesLv.getAdapter()).notifyDataSetChanged();
						}else{
							// The device clock is converted with UtilFunction.toServerTime so that
							// it can be compared with getEventTime, which parseJson takes from the
							// server's "timezone" field.
							long currentMillis = UtilFunction.toServerTime(Calendar.getInstance().getTimeInMillis());
							long eventTime = eventsList.get(position).getEventTime();
							// For events still ahead, sent ones open NavigationFrag by id.
							// Received ones open GuestEventDetailFrag with the map hidden, or
							// NavigationFrag when the venue starts with "@InStAnT".
							if (eventTime > currentMillis) {
								if(eventsList.get(position).getType().equals("sent")){
									frag = new NavigationFrag();
									Bundle bundle = new Bundle();
									bundle.putString("id", eventsList.get(position).getId());
									if(db.getEvent(eventsList.get(position).getId(), false)!=null)
										available = true;
									frag.setArguments(bundle);
								} else {
									if (!eventsList.get(position).getVenue().startsWith("@InStAnT")) {
										frag = new GuestEventDetailFrag();
										Bundle bundle = new Bundle();
										bundle.putParcelable("event",eventsList.get(position));
										bundle.putBoolean("hide_map", true);
										frag.setArguments(bundle);
										if(db.getEvent(eventsList.get(position).getId(), false)!=null)
											available = true;
									} else {
										frag = new NavigationFrag();
										Bundle bundle = new Bundle();
										bundle.putString("id", eventsList.get(position).getId());
										if(db.getEvent(eventsList.get(position).getId(), false)!=null)
											available = true;
										frag.setArguments(bundle);
									}
								}
							} else {
								// 7 * 60 * 60 * 1000 = 25,200,000 ms, i.e. 7 hours. An event that
								// started 5 hours ago (18,000,000 ms) is still routed like a
								// coming one; after 8 hours (28,800,000 ms) it falls to the
								// details screen below.
								if ((currentMillis - eventTime) <= (7 * 60 * 60 * 1000)) {
									if(eventsList.get(position).getType().equals("sent")){
										frag = new NavigationFrag();
										Bundle bundle = new Bundle();
										bundle.putString("id", eventsList.get(position).getId());
										if(db.getEvent(eventsList.get(position).getId(), false)!=null)
											available = true;
										frag.setArguments(bundle);
									} else {
										if (!eventsList.get(position).getVenue().startsWith("@InStAnT")) {
											frag = new GuestEventDetailFrag();
											Bundle bundle = new Bundle();
											bundle.putParcelable("event",
													eventsList.get(position));
											bundle.putBoolean("hide_map", true);
											frag.setArguments(bundle);
											if(db.getEvent(eventsList.get(position).getId(), false)!=null)
												available = true;
										} else {
											frag = new NavigationFrag();
											Bundle bundle = new Bundle();
											bundle.putString("id", eventsList.get(position).getId());
											if(db.getEvent(eventsList.get(position).getId(), false)!=null)
												available = true;
											frag.setArguments(bundle);
										}
									}
								} else {
									// Events older than 7 hours open EventDetailsFrag straight
									// away, with an unnamed back-stack entry. An "@InStAnT" venue
									// opens nothing.
									if (!eventsList.get(position).getVenue().startsWith("@InStAnT")) {
										Fragment detailFrag = new EventDetailsFrag();
										Bundle bundle = new Bundle();
										bundle.putParcelable("event",
												eventsList.get(position));
										bundle.putBoolean("hide_map", true);
										detailFrag.setArguments(bundle);
										transaction = manager
												.beginTransaction().replace(
														R.id.frame_container,
														detailFrag);
										transaction.addToBackStack(null);
										transaction.commit();
									}
								}
							}
						}
					}
				}
				else if(sentTv.isSelected()){
					// Same routing as the All tab, except that a coming event on this tab always
					// opens NavigationFrag, whatever its venue.
					if(sentEventsList.get(position).getType().equals("draft")){
						if(sentEventsList.get(position).isDeleteOpen()){
							sentEventsList.get(position).openDeleteOption(false);
							((InvitesAdapter)invitesLv.getAdapter()).notifyDataSetChanged();
						}else{
							if (!sentEventsList.get(position).getVenue().startsWith("@InStAnT")) {
								frag = new InvitationFrag();
								Bundle bundle = new Bundle();
								bundle.putParcelable("event",
										sentEventsList.get(position));
								bundle.putBoolean("isDraft", true);
								available = true;
								frag.setArguments(bundle);
							}
						}
					}
					else{
						if(sentEventsList.get(position).isDeleteOpen()){
							sentEventsList.get(position).openDeleteOption(false);
							((InvitesAdapter)invitesLv.getAdapter()).notifyDataSetChanged();
						}else{
							long currentMillis = UtilFunction.toServerTime(Calendar.getInstance().getTimeInMillis());
							long eventTime = sentEventsList.get(position).getEventTime();
							if (eventTime > currentMillis) {
								frag = new NavigationFrag();
								Bundle bundle = new Bundle();
								bundle.putString("id", sentEventsList.get(position).getId());
								if(db.getEvent(sentEventsList.get(position).getId(), false)!=null)
									available = true;
								frag.setArguments(bundle);
							} else {
								// In this branch eventTime <= currentMillis, so the absolute value
								// equals the plain difference used on the All tab.
								if (Math.abs(currentMillis - eventTime) <= (7 * 60 * 60 * 1000)) {
									if(sentEventsList.get(position).getType().equals("sent")){
										frag = new NavigationFrag();
										Bundle bundle = new Bundle();
										bundle.putString("id", sentEventsList.get(position).getId());
										if(db.getEvent(sentEventsList.get(position).getId(), false)!=null)
											available = true;
										frag.setArguments(bundle);
									} else {
										if (!sentEventsList.get(position).getVenue().startsWith("@InStAnT")) {
											frag = new GuestEventDetailFrag();
											Bundle bundle = new Bundle();
											bundle.putParcelable("event",
													sentEventsList.get(position));
											bundle.putBoolean("hide_map", true);
											frag.setArguments(bundle);
											if(db.getEvent(sentEventsList.get(position).getId(), false)!=null)
												available = true;
										} else {
											frag = new NavigationFrag();
											Bundle bundle = new Bundle();
											bundle.putString("id", sentEventsList.get(position).getId());
											if(db.getEvent(sentEventsList.get(position).getId(), false)!=null)
												available = true;
											frag.setArguments(bundle);
										}
									}
								} else {
									if (!sentEventsList.get(position).getVenue().startsWith("@InStAnT")) {
										Fragment detailFrag = new EventDetailsFrag();
										Bundle bundle = new Bundle();
										bundle.putParcelable("event",
												sentEventsList.get(position));
										bundle.putBoolean("hide_map", true);
										detailFrag.setArguments(bundle);
										transaction = manager
												.beginTransaction().replace(
														R.id.frame_container,
														detailFrag);
										transaction.addToBackStack(null);
										transaction.commit();
									}
								}
							}
						}
					}
				}
				else if(receivedTv.isSelected()){
					// The received tab holds no drafts, so only the delete option is checked
					// before time routing.
					if(receivedEventsList.get(position).isDeleteOpen()){
						receivedEventsList.get(position).openDeleteOption(false);
						((InvitesAdapter)invitesLv.getAdapter()).notifyDataSetChanged();
					}else{
						long currentMillis = UtilFunction.toServerTime(Calendar.getInstance().getTimeInMillis());
						long eventTime = receivedEventsList.get(position).getEventTime();
						// Coming events open GuestEventDetailFrag, or NavigationFrag for
						// "@InStAnT" venues, just as received events do on the All tab.
						if (eventTime > currentMillis) {
							if (!receivedEventsList.get(position).getVenue().startsWith("@InStAnT")) {
								frag = new GuestEventDetailFrag();
								Bundle bundle = new Bundle();
								bundle.putParcelable("event",
										receivedEventsList.get(position));
								bundle.putBoolean("hide_map", true);
								frag.setArguments(bundle);
								if(db.getEvent(receivedEventsList.get(position).getId(),false)!=null)
									available = true;
							} else {
								frag = new NavigationFrag();
								Bundle bundle = new Bundle();
								bundle.putString("id", receivedEventsList.get(position).getId());
								if(db.getEvent(receivedEventsList.get(position).getId(),false)!=null)
									available = true;
								frag.setArguments(bundle);
							}
						} else {
							if (Math.abs(currentMillis - eventTime) <= (7 * 60 * 60 * 1000)) {
								if(receivedEventsList.get(position).getType().equals("sent")){
									frag = new NavigationFrag();
									Bundle bundle = new Bundle();
									bundle.putString("id", receivedEventsList.get(position).getId());
									if(db.getEvent(receivedEventsList.get(position).getId(),false)!=null)
										available = true;
									frag.setArguments(bundle);
								} else {
									if (!receivedEventsList.get(position).getVenue().startsWith("@InStAnT")) {
										frag = new GuestEventDetailFrag();
										Bundle bundle = new Bundle();
										bundle.putParcelable("event",
												receivedEventsList.get(position));
										bundle.putBoolean("hide_map", true);
										frag.setArguments(bundle);
										if(db.getEvent(receivedEventsList.get(position).getId(), false)!=null)
											available = true;
									} else {
										frag = new NavigationFrag();
										Bundle bundle = new Bundle();
										bundle.putString("id", receivedEventsList.get(position).getId());
										if(db.getEvent(receivedEventsList.get(position).getId(), false)!=null)
											available = true;
										frag.setArguments(bundle);
									}
								}
							} else {
								// Events older than 7 hours open GuestEventDetailFrag directly
								// here, where the other tabs use EventDetailsFrag. frag is set,
								// but available stays false, so the commit below does not repeat
								// it.
								if (!receivedEventsList.get(position).getVenue().startsWith("@InStAnT")) {
									frag = new GuestEventDetailFrag();
									Bundle bundle = new Bundle();
									bundle.putParcelable("event",
											receivedEventsList.get(position));
									bundle.putBoolean("hide_map", true);
									frag.setArguments(bundle);
									transaction = manager
											.beginTransaction().replace(
													R.id.frame_container,
													frag);
									transaction.addToBackStack(null);
									transaction.commit();
								}
							}
						}
					}
				}
				// The back-stack entry is named "navigation", unlike the unnamed entries from the
				// direct commits above.
				if(available){
					transaction = manager
							.beginTransaction().replace(
									R.id.frame_container,
									frag);
					transaction.addToBackStack("navigation");
					transaction.commit();
				}
			}
		});
		// At most one row in the shown list has its delete option open. Every row is closed first,
		// then the pressed one is opened. Returning true consumes the long press, so no item click
		// follows it.
		invitesLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView,
					View view, int position, long arg3) {
				try {
					if(allTv.isSelected()){
						for(int i=0;i<eventsList.size();i++)
							eventsList.get(i).openDeleteOption(false);
						eventsList.get(position).openDeleteOption(true);
						((InvitesAdapter)invitesLv.getAdapter()).notifyDataSetChanged();
					} else if(sentTv.isSelected()){
						for(int i=0;i<sentEventsList.size();i++)
							sentEventsList.get(i).openDeleteOption(false);
						sentEventsList.get(position).openDeleteOption(true);
						((InvitesAdapter)invitesLv.getAdapter()).notifyDataSetChanged();
					} else if(receivedTv.isSelected()){
						for(int i=0;i<receivedEventsList.size();i++)
							receivedEventsList.get(i).openDeleteOption(false);
						receivedEventsList.get(position).openDeleteOption(true);
						((InvitesAdapter)invitesLv.getAdapter()).notifyDataSetChanged();
					}
				} catch (Exception e) {
					// An out-of-range position or a missing adapter ends here and is only printed.
					e.printStackTrace();
				}
				return true;
			}
		});
		
		// The tabs are bound after the list listeners. This works because the listeners read
		// allTv, sentTv and receivedTv only when a row is touched. All starts selected.
		allTv = (TextView) rootView.findViewById(R.id.all_tv);
		UtilFunction.labelTypeFace(allTv, act.getAssets());
		allTv.setOnClickListener(this);
		allTv.setSelected(true);
		
		sentTv = (TextView) rootView.findViewById(R.id.sent_tv);
		UtilFunction.labelTypeFace(sentTv, act.getAssets());
		sentTv.setOnClickListener(this);
		sentTv.setSelected(false);
		
		receivedTv = (TextView) rootView.findViewById(R.id.received_tv);
		UtilFunction.labelTypeFace(receivedTv, act.getAssets());
		receivedTv.setOnClickListener(this);
		receivedTv.setSelected(false);
	}
	/**
	 * Cached rows are shown first, so the list is filled before the network answers. Then the
	 * session token and user id go out as multipart form fields under method "invitation", with no
	 * loader. The reply tagged "invitation" goes to parseJson.
	 */
	void getAllInvites() {
		getAllEventsFromDb();
		String userId = SharedPreferenceWriter.getInstance(act).getString("user_id");
		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			RequestBean rBean = new RequestBean();
			// A failure while building the parts is printed, and the request is then never sent.
			reqEntity.addPart("token", new StringBody(SharedPreferenceWriter.getInstance(act).getString("token")));
			reqEntity.addPart("userId", new StringBody(userId));
			rBean.setFragment(this);
			rBean.setActivity(act);
			rBean.setMethodName("invitation");
			rBean.setLoader(false);
			NetworkHandler networkHandler = new NetworkHandler(rBean);
			networkHandler.execute(reqEntity);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// This view exists only inside the get-code dialog, and syncCalIv is assigned in
		// showGetInviteDialog, so this case can only arrive after that dialog has been built.
		case R.id.sync_calender_btn:
			if (syncCalIv.isSelected()) {
				syncCalIv.setSelected(false);
			} else {
				syncCalIv.setSelected(true);
			}
			break;
		case R.id.get_event_tv:
			showGetInviteDialog();
			break;
		case R.id.q_mark_iv:
			showInfoDialog();
			break;
		// A tab switch gives the list a new adapter over the current list field. Exactly one tab
		// is selected afterwards, which the item handlers rely on to pick their list.
		case R.id.all_tv:
			allTv.setSelected(true);
			sentTv.setSelected(false);
			receivedTv.setSelected(false);
			invitesLv.setAdapter(new InvitesAdapter(act, this, eventsList));
			break;
		case R.id.sent_tv:
			allTv.setSelected(false);
			sentTv.setSelected(true);
			receivedTv.setSelected(false);
			invitesLv.setAdapter(new InvitesAdapter(act, this, sentEventsList));
			break;
		case R.id.received_tv:
			allTv.setSelected(false);
			sentTv.setSelected(false);
			receivedTv.setSelected(true);
			invitesLv.setAdapter(new InvitesAdapter(act, this, receivedEventsList));
			break;
		default:
			break;
		}
	}
	/**
	 * A one-button dialog with a transparent window background and no title; OK cancels it.
	 */
	private void showInfoDialog() {
		final Dialog infoDialog = new Dialog(act);
		infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		infoDialog.setContentView(R.layout.text_dialog);
		infoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		TextView msgTv = (TextView) infoDialog.findViewById(R.id.label_tv);
		UtilFunction.labelTypeFace(msgTv, act.getAssets());
		msgTv.setText("Enter Code to get Invite");
		Button okBtn = (Button) infoDialog.findViewById(R.id.ok_btn);
		UtilFunction.ButtonTypeFace(okBtn, act.getAssets());
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				infoDialog.cancel();
			}
		});
		infoDialog.show();
	}
	/**
	 * The dialog for typing an invite code. Its calendar toggle starts selected each time it
	 * opens. The toggle view stays in syncCalIv after the dialog closes, and parseEventJson reads
	 * it when the reply arrives.
	 */
	private void showGetInviteDialog() {
		final Dialog getDialog = new Dialog(act);
		getDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog.setContentView(R.layout.get_event_dialog);
		getDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		final EditText codeEt = (EditText) getDialog
				.findViewById(R.id.code_et);
		UtilFunction.TypeFace(codeEt, act.getAssets());
		TextView enterCodeTv = (TextView) getDialog
				.findViewById(R.id.enter_code_tv);
		UtilFunction.labelTypeFace(enterCodeTv, act.getAssets());
		TextView syncCalTv = (TextView) getDialog
				.findViewById(R.id.sync_cal_tv);
		UtilFunction.labelTypeFace(syncCalTv, act.getAssets());
		syncCalIv = (ImageView) getDialog
				.findViewById(R.id.sync_calender_btn);
		syncCalIv.setSelected(true);
		syncCalIv.setOnClickListener(this);
		Button getBtn = (Button) getDialog
				.findViewById(R.id.get_btn);
		UtilFunction.ButtonTypeFace(getBtn, act.getAssets());
		getBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A failure while hiding the keyboard is ignored, and the code check still runs.
				try {
					InputMethodManager inputMethodManager = (InputMethodManager) act
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(
							codeEt.getWindowToken(), 0);
				} catch (Exception e) {
				}
				// The code is trimmed before both the check and the request, so "  AB12 " is sent
				// as "AB12". An input of only spaces shows the toast and keeps the dialog open.
				if (codeEt.getText().toString().trim().length() > 0) {
					getEvent(codeEt.getText().toString().trim());
					getDialog.cancel();
				} else {
					Toast.makeText(act, "Please enter code",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		ImageView closeIv = (ImageView) getDialog
				.findViewById(R.id.close_iv);
		closeIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UtilFunction.hideSoftKeyboard(act, InviteFrag.this);
				getDialog.cancel();
			}
		});
		getDialog.show();
	}
	/**
	 * Sends the session token and the code under method "addfriend" with a loader shown. The reply
	 * tagged "addfriend" is handled by parseEventJson.
	 */
	void getEvent(String code) {
		MultipartEntity reqEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			RequestBean rBean = new RequestBean();
			reqEntity.addPart("token", new StringBody(SharedPreferenceWriter
					.getInstance(act).getString("token")));
			reqEntity.addPart("code", new StringBody(code));
			rBean.setFragment(this);
			rBean.setActivity(act);
			rBean.setMethodName("addfriend");
			rBean.setLoader(true);
			NetworkHandler networkHandler = new NetworkHandler(rBean);
			networkHandler.execute(reqEntity);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Replies that arrive after the fragment has left its activity are dropped. A successful reply
	 * runs whichever of the three requestKey checks matches. A failed reply shows the server's
	 * "message" in a dialog, and a null reply shows the network-error toast. A parse error in any
	 * handler ends at the catch below.
	 */
	public void getServerResponse(JSONObject jsonResponseData) {
		try {
			if (isAdded()) {
				if (jsonResponseData != null	&& jsonResponseData.getString("status").equalsIgnoreCase("SUCCESS")) {
					
					if (!jsonResponseData.isNull("requestKey") && jsonResponseData.getString("requestKey").equalsIgnoreCase("invitation")) {
						parseJson(jsonResponseData);
					}
					
					if (!jsonResponseData.isNull("requestKey") && jsonResponseData.getString("requestKey").equalsIgnoreCase("deleteEvent")) {
						// deletedEvent must have been set through setRemovedPos before this reply.
						// After the database delete, the lists are rebuilt and the tab's adapter
						// is set again.
						db.deleteEvent(deletedEvent);
						getAllEventsFromDb();
						if (allTv.isSelected()){
							invitesLv.setAdapter(new InvitesAdapter(act, this, eventsList));
						} else if (sentTv.isSelected()){
							invitesLv.setAdapter(new InvitesAdapter(act, this, sentEventsList));
						} else if (receivedTv.isSelected()){
							invitesLv.setAdapter(new InvitesAdapter(act, this, receivedEventsList));
						}
						if(isAdded())
							Toast.makeText(act, getString(R.string.toast_event_removed), Toast.LENGTH_LONG).show();
					}
					
					if (!jsonResponseData.isNull("requestKey") && jsonResponseData.getString("requestKey").equalsIgnoreCase("addfriend")) {
						parseEventJson(jsonResponseData);
					}
				} else if (jsonResponseData != null && isAdded()) {
					NetworkConnect.showFailureDialog(act,
							jsonResponseData.getString("message"), "Error");
				} else {
					if (act != null && isAdded()){
						Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns the single "Invites" object from an "addfriend" reply into a "received" event. Empty
	 * coordinates become 0.0, and visibility is "0" for an empty or "off" duration, otherwise "1".
	 * A missing key or a non-numeric "timezone" throws, and getServerResponse then drops the whole
	 * reply.
	 */
	void parseEventJson(JSONObject jsonResponseData) throws Exception {
		JSONObject obj = jsonResponseData.getJSONObject("Invites");

		String eventId = obj.getString("id");
		String eventCode = obj.getString("code");
		String userId = obj.getString("user_id");
		String name = obj.getString("name");
		String date = obj.getString("date");
		String time = obj.getString("time");
		double latitude;
		if (obj.getString("latitude").equals("")) {
			latitude = 0.0;
		} else {
			latitude = Double.valueOf(obj.getString("latitude"));
		}
		double longitude;
		if (obj.getString("longitude").equals("")) {
			longitude = 0.0;
		} else {
			longitude = Double.valueOf(obj.getString("longitude"));
		}
		String chatStatus = obj.getString("chatstatus");
		String venue = obj.getString("venue");
		String imageUrl = obj.getString("imageUrl");
		String reminderTime = obj.getString("setreminder");
		String visibility = "1";
		String visibilityDuration = obj.getString("duration");
		String userName = obj.getString("username");
		if (visibilityDuration.equals("") || visibilityDuration.equals("off")) {
			visibility = "0";
		}
		// Turns 24-hour server time into 12-hour form, e.g. "18:05" becomes "06:05 PM" in an
		// English locale. A time that does not parse is kept as received.
		SimpleDateFormat currentFormat = new SimpleDateFormat("HH:mm");
		SimpleDateFormat desiredFormat = new SimpleDateFormat("hh:mm a");
		try {
			Date newDate = currentFormat.parse(time);
			time = desiredFormat.format(newDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		long creationTime = UtilFunction.serverTimeToMillis(obj.getString("createdOn").trim());
		long eventTime = Long.parseLong(obj.getString("timezone").trim());
		
		Event event = new Event(eventId, eventCode, userId, userName, latitude, longitude, name, date, time,
				chatStatus, venue, imageUrl, "received", visibility,
				visibilityDuration, reminderTime, creationTime , eventTime, false, "no");
		
		// Contacts here come from "inviteFriends" and carry no email. A "phone" type reads
		// "imageUrl", any other type reads "image". Empty values become "no_image" and
		// "no_number", and each contact is added or updated by id. The current user is saved but
		// never attached to the event.
		JSONArray usersArr = obj.getJSONArray("inviteFriends");
			for (int j = 0; j < usersArr.length(); j++) {
				JSONObject userObj = usersArr.getJSONObject(j);
				String cPhone = userObj.getString("phone");
				String cName = userObj.getString("name");
				String cId = userObj.getString("id");
				String type = userObj.getString("type");
				String img;
				if (type.equals("phone")) {
					img = userObj.getString("imageUrl");
				} else {
					img = userObj.getString("image");
				}
				if(img.equals(""))
					img = "no_image";
				if(cPhone.equals(""))
					cPhone = "no_number";
				Contact contact = new Contact(cName, cPhone,"", img, false, cId);
				if(!db.hasContact(cId))
					db.addContact(contact);
				else
					db.updateContact(contact);
				if(!cId.equals(writer.getString("user_id")))
					event.addContact(contact);
			}
		// syncCalIv is still null when the get-code dialog was never opened, and then this check
		// is skipped.
		if(syncCalIv != null){
			if (syncCalIv.isSelected()) {
				UtilFunction.pushAppointmentsToCalender(act,
						name, "", venue, 0, eventTime, true, true);
			}
		}
		// This is set from the "selected" argument when a code came in through the fragment
		// arguments, and holds for that code only.
		if(calender_sync)
			UtilFunction.pushAppointmentsToCalender(act,
					name, "", venue, 0, eventTime, true, true);
		// Cleared so that later codes entered in the dialog do not inherit this argument.
		calender_sync = false;

		// A new event starts unread, and the value returned by db.createEvent becomes its id.
		if (!db.hasEvent(eventId)) {
			event.setUnread(true);
			String id = db.createEvent(event)+"";
			event.setId(id);
			receivedEventsList.add(event);
			eventsList.add(event);
		} else {
			// An event already stored stays unread if it was unread before or has unread messages.
			// It also becomes unread when the name, reminder, date, time or venue differ, or when
			// the contact count changes.
			Event dbEvent = db.getEvent(eventId, true);
			if(dbEvent.isUnread()){
				event.setUnread(true);
			}
			if(dbEvent.hasUnreadMsg()){
				event.setMsgStatus(true);
				event.setUnread(true);
			}
			if (!dbEvent.getName().equals(event.getName())|| !dbEvent.getReminderTime().equals(event.getReminderTime()) 
					|| !dbEvent.getDate().equals(event.getDate()) || !dbEvent.getTime().equals(event.getTime()) 
					|| !dbEvent .getVenue().equals(event.getVenue()) || dbEvent.getContacts().size() != event.getContacts().size()) {
				event.setUnread(true);
			}
			db.updateEvent(event);
		}
		// The lists are rebuilt from the database, so what the user sees is what was just stored.
		getAllEventsFromDb();
	}
	
	/**
	 * Syncs the full invitation list. The reply's "Invites" array must hold sent events at index 0
	 * and received events at index 1, under the keys "Sentinvite" and "Recieveinvite". Received
	 * events are stored first, then sent ones, then stored received events the server no longer
	 * lists are deleted.
	 */
	void parseJson(JSONObject jsonResponseData)	throws Exception {
		JSONArray jsonArr = jsonResponseData.getJSONArray("Invites");
		JSONArray sentArr = jsonArr.getJSONObject(0).getJSONArray("Sentinvite");
		JSONArray receivedArr = jsonArr.getJSONObject(1).getJSONArray("Recieveinvite");
		// Stored sent or received events whose duration is "on", read before any update so that
		// their local state wins over the server copy below.
		ArrayList<Event> onEvents = new ArrayList<Event>();
		eventsList = db.getAllEvents();
		for (int i = 0; i < eventsList.size(); i++) {
			Event event = eventsList.get(i);
			if((event.getType().equals("sent") || event.getType().equals("received")) && event.getVisibilityDuration().equals("on")){
				onEvents.add(event);
			}
		}
		ArrayList<Event> drafts = db.getAllDrafts();
		for (int i = 0; i < drafts.size(); i++) {
			eventsList.add(drafts.get(i));
		}
		// Each received entry is parsed like the one in parseEventJson, except that its contacts
		// come from "InviteUser" and include an email.
		for (int i = 0; i < receivedArr.length(); i++) {
			JSONObject obj = receivedArr.getJSONObject(i);
			String eventId = obj.getString("id");
			String eventCode = obj.getString("code");
			String userId = obj.getString("user_id");
			String name = obj.getString("name");
			String date = obj.getString("date");
			String time = obj.getString("time");
			double latitude;
			if (obj.getString("latitude").equals("")) {
				latitude = 0.0;
			} else {
				latitude = Double.valueOf(obj.getString("latitude"));
			}
			double longitude;
			if (obj.getString("longitude").equals("")) {
				longitude = 0.0;
			} else {
				longitude = Double.valueOf(obj.getString("longitude"));
			}
			String chatStatus = obj.getString("chatstatus");
			String venue = obj.getString("venue");
			String imageUrl = obj.getString("imageUrl");
			String reminderTime = obj.getString("setreminder");
			String visibility = "1";
			String visibilityDuration = obj.getString("duration");
			String userName = obj.getString("username");
			if (visibilityDuration.equals("") || visibilityDuration.equals("off")) {
				visibility = "0";
			}
			SimpleDateFormat currentFormat = new SimpleDateFormat("HH:mm");
			SimpleDateFormat desiredFormat = new SimpleDateFormat("hh:mm a");
			try {
				Date newDate = currentFormat.parse(time);
				time = desiredFormat.format(newDate);
			} catch (Exception e) {
				e.printStackTrace();
			}
			long creationTime = UtilFunction.serverTimeToMillis(obj.getString("createdOn").trim());
			long eventTime =  Long.parseLong(obj.getString("timezone").trim());
			Event event = new Event(eventId, eventCode, userId, userName, latitude, longitude, name,date, time, chatStatus, venue, imageUrl, "received", visibility, 
					visibilityDuration, reminderTime, creationTime, eventTime, false, "no");

			JSONArray usersArr = obj.getJSONArray("InviteUser");
			for (int j = 0; j < usersArr.length(); j++) {
				JSONObject userObj = usersArr.getJSONObject(j);
				String type = userObj.getString("type");
				String cPhone = userObj.getString("phone");
				String cName = userObj.getString("name");
				String cEmail = userObj.getString("email");
				String cId = userObj.getString("id");
				String img;
				if (type.equals("phone")) {
					img = userObj.getString("imageUrl");
				} else { 
					img = userObj.getString("image");
				}
				if (img.equals(""))
					img = "no_image";
				if (cPhone.equals(""))
					cPhone = "no_number";
				Contact contact = new Contact(cName, cPhone, cEmail, img, false, cId);
				if (!db.hasContact(cId))
					db.addContact(contact);
				else
					db.updateContact(contact);
				if (!cId.equals(writer.getString("user_id")))
					event.addContact(contact);
			}
			// If the stored copy had duration "on", the fresh copy is saved with visibility false
			// and duration "off", whatever the server sent.
			for (int k = 0; k < onEvents.size(); k++) {
				Event onEvent = onEvents.get(k);
				if (event.getEventId().equals(onEvent.getEventId())) {
					event.setVisibilty(false);
					event.setDuration("off");
				}
			}
			// New received events start unread. Stored ones follow the same unread rules as in
			// parseEventJson before being updated.
			if (!db.hasEvent(eventId)) {
				event.setUnread(true);
				String id = db.createEvent(event)+"";
				event.setId(id);
				receivedEventsList.add(event);
			} else {
				Event dbEvent = db.getEvent(eventId, true);
				if(dbEvent.isUnread()){
					event.setUnread(true);
				}
				if(dbEvent.hasUnreadMsg()){
					event.setMsgStatus(true);
					event.setUnread(true);
				}
				if (!dbEvent.getName().equals(event.getName())
						|| !dbEvent.getReminderTime().equals(event.getReminderTime())
						|| !dbEvent.getDate().equals(event.getDate())
						|| !dbEvent.getTime().equals(event.getTime())
						|| !dbEvent.getVenue().equals(event.getVenue())
						|| dbEvent.getContacts().size() != event.getContacts().size()) {
					event.setUnread(true);
				}
				db.updateEvent(event);
			}
		}
		// Sent entries are parsed the same way but stored with type "sent".
		for (int i = 0; i < sentArr.length(); i++) {
			JSONObject obj = sentArr.getJSONObject(i);
			String eventId = obj.getString("id");
			String eventCode = obj.getString("code");
			String userId = obj.getString("user_id");
			String name = obj.getString("name");
			String date = obj.getString("date");
			String time = obj.getString("time");
			double latitude;
			if (obj.getString("latitude").equals("")) {
				latitude = 0.0;
			} else {
				latitude = Double.valueOf(obj.getString("latitude"));
			}
			double longitude;
			if (obj.getString("longitude").equals("")) {
				longitude = 0.0;
			} else {
				longitude = Double.valueOf(obj.getString("longitude"));
			}
			String chatStatus = obj.getString("chatstatus");
			String venue = obj.getString("venue");
			String imageUrl = obj.getString("imageUrl");
			String reminderTime = obj.getString("setreminder");
			String visibility = "1";
			String visibilityDuration = obj.getString("duration");
			String userName = obj.getString("username");
			if (visibilityDuration.equals("off") || visibilityDuration.equals("")) {
				visibility = "0";
			}
			SimpleDateFormat currentFormat = new SimpleDateFormat("HH:mm");
			SimpleDateFormat desiredFormat = new SimpleDateFormat("hh:mm a");
			try {
				Date newDate = currentFormat.parse(time);
				time = desiredFormat.format(newDate);
			} catch (Exception e) {
				e.printStackTrace();
			}
			long creationTime = UtilFunction.serverTimeToMillis(obj.getString("createdOn").trim());
			long eventTime = Long.parseLong(obj.getString("timezone").trim());
			Event event = new Event(eventId, eventCode, userId, userName, latitude, longitude, name, date, time, 
					chatStatus, venue, imageUrl, "sent", visibility, visibilityDuration, reminderTime, creationTime, eventTime, false, "no");
			JSONArray usersArr = obj.getJSONArray("InviteUser");
			for (int j = 0; j < usersArr.length(); j++) {
				JSONObject userObj = usersArr.getJSONObject(j);
				String cPhone = userObj.getString("phone");
				String cName = userObj.getString("name");
				String cEmail = userObj.getString("email");
				String cId = userObj.getString("id");
				String type = userObj.getString("type");
				String img;
				if (type.equals("phone")) {
					img = userObj.getString("imageUrl");
				} else { 
					img = userObj.getString("image");
				}
				if(img.equals(""))
					img = "no_image";
				if(cPhone.equals(""))
					cPhone = "no_number";
				Contact contact = new Contact(cName, cPhone, cEmail, img, false, cId);
				if(!db.hasContact(cId))
					db.addContact(contact);
				else
					db.updateContact(contact);
				if(!cId.equals(writer.getString("user_id")))
					event.addContact(contact);
			}
			for (int k = 0; k < onEvents.size(); k++) {
				Event onEvent = onEvents.get(k);
				if (event.getEventId().equals(onEvent.getEventId())) {
					event.setVisibilty(false);
					event.setDuration("off");
				}
			}
			// New sent events are created without setting unread. A stored sent event is set
			// unread only for unread messages or a changed contact count; name, time or venue
			// changes do not set it.
			if (!db.hasEvent(eventId)) {
				String id = db.createEvent(event)+"";
				event.setId(id);
				sentEventsList.add(event);
			} else {
				if(db.getEvent(eventId,true).hasUnreadMsg()){
					event.setMsgStatus(true);
					event.setUnread(true);
				}
				if(db.getEvent(eventId,true).getContacts().size()!=event.getContacts().size())
					event.setUnread(true);
				db.updateEvent(event);
			}
		}
		
		// Only type "received" is checked, against the "id" of each server entry, so sent events
		// are never removed here.
		ArrayList<Event> allEvents = db.getAllEvents();
		ArrayList<Event> receivedEvents = new ArrayList<Event>();
		for(int i=0;i<allEvents.size();i++){
			Event event = allEvents.get(i);
			if (event.getType().equals("received"))
				receivedEvents.add(event);
		}
		// drop received events the server no longer lists
		for(int i=0;i<receivedEvents.size();i++){
			Event event = receivedEvents.get(i);
			boolean isAvailable = false;
			for (int j = 0; j < receivedArr.length(); j++) {
				JSONObject obj = receivedArr.getJSONObject(j);
				String eventId = obj.getString("id");
				if(event.getEventId().equals(eventId)){
					isAvailable = true;
					break;
				}
			}
			if(!isAvailable)
				db.deleteEvent(event.getEventId());
		}
		
		// The lists are rebuilt once all inserts, updates and deletes are done.
		getAllEventsFromDb();
	}

	/**
	 * Records which row and event a pending delete request refers to. The "deleteEvent" reply
	 * handler in getServerResponse later removes deletedEvent from the database.
	 */
	public void setRemovedPos(int pos, Event deletedEvent) {
		this.removedPos = pos;
		this.deletedEvent = deletedEvent;
	}
	/**
	 * Drafts exist only in the all and sent lists, so only those two are touched. The removal
	 * works by equality on the same Event objects the lists hold.
	 */
	public void deleteDraft(int pos, Event event){
		db.deleteDraft(event);
		eventsList.remove(event);
		sentEventsList.remove(event);
		((InvitesAdapter)invitesLv.getAdapter()).notifyDataSetChanged();
	}
	/**
	 * Removes the event from the database and all three lists at once, without a network request.
	 */
	public void deleteEvent(int pos, Event event){
		db.deleteEvent(event);
		eventsList.remove(event);
		sentEventsList.remove(event);
		receivedEventsList.remove(event);
		((InvitesAdapter)invitesLv.getAdapter()).notifyDataSetChanged();
	}
	/**
	 * Drafts go first into all and sent, then each stored event goes into all and into sent or
	 * received by type. Each list is then sorted, and the list for the selected tab is handed to a
	 * new adapter.
	 */
	public void getAllEventsFromDb(){
		ArrayList<Event> drafts = db.getAllDrafts();
		eventsList = new ArrayList<Event>();
		sentEventsList = new ArrayList<Event>();
		receivedEventsList = new ArrayList<Event>();
		for (int i = 0; i < drafts.size(); i++) {
			eventsList.add(drafts.get(i));
			sentEventsList.add(drafts.get(i));
		}
		ArrayList<Event> events = db.getAllEvents();
		for(int j=0;j<events.size();j++) {
			eventsList.add(events.get(j));
			if (events.get(j).getType().equals("sent")) {
				sentEventsList.add(events.get(j));
			} else if (events.get(j).getType().equals("received")) {
				receivedEventsList.add(events.get(j));
			}
		}
		// Ascending by date and time. Each event must hold date "dd/MM/yyyy" and time "hh:mm a"
		// for this to parse; a pair that does not parse no longer stops the sort.
		Collections.sort(eventsList, new Comparator<Event>() {
			@Override
			public int compare(Event lhs, Event rhs) {
				SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
				// When a parse fails, any date not yet parsed stays at the epoch. A failure on lhs
				// leaves both at the epoch and returns 0; a failure on rhs alone puts rhs before
				// lhs.
				Date d1 = new Date(0), d2 = new Date(0);
				try {
					d1 = format.parse(lhs.getDate()+" "+lhs.getTime());
					d2 = format.parse(rhs.getDate()+" "+rhs.getTime());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				return d1.compareTo(d2);
			}
		});
		Collections.sort(sentEventsList, new Comparator<Event>() {
			@Override
			public int compare(Event lhs, Event rhs) {
				SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
				Date d1 = new Date(0), d2 = new Date(0);
				try {
					d1 = format.parse(lhs.getDate()+" "+lhs.getTime());
					d2 = format.parse(rhs.getDate()+" "+rhs.getTime());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				return d1.compareTo(d2);
			}
		});
		Collections.sort(receivedEventsList, new Comparator<Event>() {
			@Override
			public int compare(Event lhs, Event rhs) {
				SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
				Date d1 = new Date(0), d2 = new Date(0);
				try {
					d1 = format.parse(lhs.getDate()+" "+lhs.getTime());
					d2 = format.parse(rhs.getDate()+" "+rhs.getTime());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				return d1.compareTo(d2);
			}
		});
		// With no tab selected, the list falls back to eventsList, the same list the All tab
		// shows.
		if(allTv.isSelected()){
			invitesLv.setAdapter(new InvitesAdapter(act, this, eventsList));
		} else if(sentTv.isSelected()){
			invitesLv.setAdapter(new InvitesAdapter(act, this, sentEventsList));
		}else if(receivedTv.isSelected()){
			invitesLv.setAdapter(new InvitesAdapter(act, this, receivedEventsList));
		}else{
			invitesLv.setAdapter(new InvitesAdapter(act, this, eventsList));
		}
	}
}
