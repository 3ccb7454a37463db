/*
 * Shows one stored event read-only and lets the user switch location sharing for it. onCreateView
 * reloads the event passed in the "event" argument from the local database, and updateUI fills the
 * fields and restores the sharing choice. Changing the radio group or the switch icon posts a
 * "visibleUser" request through setVisibility. getServerResponse then saves the outcome back to
 * the database. The hitService flag stays false until updateUI has restored the saved choice, so
 * restoring it sends no request. The back, view and edit actions replace this screen in
 * frame_container and add to the back stack.
 */
package com.obtevex.frags;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.obtevex.act.HomeAct;
import com.obtevex.act.R;
import com.obtevex.adapters.ContactsListAdapter;
import com.obtevex.beans.Contact;
import com.obtevex.beans.Event;
import com.obtevex.network.NetworkConnect;
import com.obtevex.network.NetworkHandler;
import com.obtevex.network.RequestBean;
import com.obtevex.sharedpreference.SharedPreferenceWriter;
import com.obtevex.utils.DatabaseHandler;
import com.obtevex.utils.ImageDownloader;
import com.obtevex.utils.UtilFunction;

import java.util.ArrayList;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the header, switch and invite views, and as the per-button
 * checked listener for the four visibility radios.
 */
public class EventDetailsFrag extends Fragment implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Inflated once and reused on later onCreateView calls, so field values and listeners survive
	 * a return from the back stack.
	 */
	private View rootView;
	DatabaseHandler db;
	TextView headerTv, backTv, myLocationTv, venueTv, inviteTv, eventNameTv,
			eventPicTv, dateTv, timeTv, editTv;
	RadioButton visible15Rb, visible45Rb, visibleTillReachRb, visibleTillAppRb;
	EditText venueEt, inviteCodeEt, eventNameEt, dateEt, timeEt;
	ImageView eventIv, locationSwitchIv;
	Button viewBtn;
	ArrayList<Contact> contacts;
	Event selectedEvent;
	FragmentActivity act;
	FragmentManager manager;
	FragmentTransaction transaction;
	RadioGroup visibleGroupRb;
	SharedPreferenceWriter writer;
	/**
	 * Gates the radio group listener. It is false until updateUI ends, so programmatic check()
	 * calls made while restoring state do not post a request.
	 */
	boolean hitService;
	/**
	 * The analytics session opens here and is closed in onStop, so each visible period of the
	 * screen is one session.
	 */
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(getActivity());
	}

	@Override
	public void onStop() {
		FlurryAgent.onEndSession(getActivity());
		super.onStop();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			InputMethodManager imm = (InputMethodManager) act
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		act = getActivity();
		db = new DatabaseHandler(act);
		// The first call inflates and wires the views. Later calls reuse rootView and skip
		// initViews.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.event_details, container,
					false);
			initViews();
		} else {
			try {
				ViewGroup parent = (ViewGroup) rootView.getParent();
				// A view may have only one parent, so the reused root is detached from its old
				// container before it is returned and attached again.
				parent.removeView(rootView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		manager = act.getSupportFragmentManager();
		InputMethodManager inputManager = (InputMethodManager) act
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		try {
			// getCurrentFocus() can be null when nothing has focus; the resulting exception is
			// caught and printed.
			inputManager.hideSoftInputFromWindow(act.getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		((HomeAct) act).hideFooter();
		UtilFunction.hideSoftKeyboard(act, this);
		// Only the parcelled event's id is used. The full record, including its contacts, is read
		// again from the database, so edits saved elsewhere are shown.
		if(getArguments()!=null && getArguments().getParcelable("event")!=null){
			selectedEvent = getArguments().getParcelable("event");
			selectedEvent = db.getEvent(selectedEvent.getEventId(),true);
			contacts = selectedEvent.getContacts();
		}
		// With no "event" argument, selectedEvent stays null, updateUI does nothing and hitService
		// stays false, so the radios never post.
		updateUI();
		
		
		return rootView;
	}

	/**
	 * Runs once per inflated root. It binds every view, applies fonts and installs the layout and
	 * radio listeners.
	 */
	void initViews() {
		
		writer = SharedPreferenceWriter.getInstance(act);
		
		
		final View activityRootView = rootView.findViewById(R.id.main);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// As in InviteFrag: the listener outlives this screen and must not hide the footer of another.
						if (!isVisible())
							return;
						try {
							Rect r = new Rect();
							activityRootView.getWindowVisibleDisplayFrame(r);
							// The difference is the window height minus the visible frame height.
							// For example, 1920 - 1200 = 720, which is above 100 and read as the
							// keyboard being open. Both branches hide the footer, so the footer
							// stays hidden either way.
							int heightDiff = activityRootView.getRootView()
									.getHeight()
									- (r.bottom - r.top);
							if (heightDiff > 100) { // if more than 100 pixels,
													// its probably a
													// keyboard...
								((HomeAct) act).hideFooter();
							} else {
								((HomeAct) act).hideFooter();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
		
		backTv = (TextView) rootView.findViewById(R.id.back_tv);
		UtilFunction.backTypeFace(backTv, act.getAssets());
		backTv.setOnClickListener(this);

		headerTv = (TextView) rootView.findViewById(R.id.header_tv);
		UtilFunction.titleTypeFace(headerTv, act.getAssets());
		
		editTv = (TextView) rootView.findViewById(R.id.edit_tv);
		UtilFunction.backTypeFace(editTv, act.getAssets());
		editTv.setOnClickListener(this);

		viewBtn = (Button) rootView.findViewById(R.id.view_btn);
		UtilFunction.ButtonTypeFace(viewBtn, act.getAssets());
		viewBtn.setOnClickListener(this);
		
		// A true "hide_map" argument removes the button that opens NavigationFrag.
		if(getArguments()!=null && getArguments().getBoolean("hide_map"))
			viewBtn.setVisibility(View.GONE);
		locationSwitchIv = (ImageView) rootView
				.findViewById(R.id.location_switch_iv);
		locationSwitchIv.setOnClickListener(this);
		rootView.findViewById(R.id.invite_et).setOnClickListener(this);

		venueTv = (TextView) rootView.findViewById(R.id.venue_tv);
		UtilFunction.labelTypeFace(venueTv, act.getAssets());

		inviteTv = (TextView) rootView.findViewById(R.id.invite_tv);
		UtilFunction.labelTypeFace(inviteTv, act.getAssets());

		eventNameTv = (TextView) rootView.findViewById(R.id.event_name_tv);
		UtilFunction.labelTypeFace(eventNameTv, act.getAssets());

		eventIv = (ImageView) rootView.findViewById(R.id.image);

		eventPicTv = (TextView) rootView.findViewById(R.id.event_pic_tv);
		UtilFunction.labelTypeFace(eventPicTv, act.getAssets());

		dateTv = (TextView) rootView.findViewById(R.id.date_tv);
		UtilFunction.labelTypeFace(dateTv, act.getAssets());

		timeTv = (TextView) rootView.findViewById(R.id.time_tv);
		UtilFunction.labelTypeFace(timeTv, act.getAssets());

		myLocationTv = (TextView) rootView.findViewById(R.id.my_location_tv);
		UtilFunction.labelTypeFace(myLocationTv, act.getAssets());

		visibleGroupRb = (RadioGroup) rootView
				.findViewById(R.id.visibility_group);
		visibleGroupRb
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkedId) {
						// Fires for every change, including clearCheck(), which reports checkedId
						// -1. That id matches no branch, so clearing sends nothing.
						if (hitService) {
		
							// These duration strings must match the ones updateUI compares
							// against. The button with id visible_for_fifteenminute sends and
							// restores "30".
							if (checkedId == R.id.visible_for_fifteenminute) {
								selectedEvent.setVisibilty(true);
								selectedEvent.setDuration("30");
								setVisibility("30");
								
							} else if (checkedId == R.id.visible_for_fortyfiveminute) {
								selectedEvent.setVisibilty(true);
								selectedEvent.setDuration("45");
								setVisibility("45");
							} else if (checkedId == R.id.visible_till_reach_the_location) {
								selectedEvent.setVisibilty(true);
								selectedEvent.setDuration("reach");
								setVisibility("reach");
							} else if (checkedId == R.id.visible_till_the_app_on) {
								selectedEvent.setVisibilty(true);
								selectedEvent.setDuration("on");
								setVisibility("on");
								
								
							}
						}
					}
				});
		
		visible15Rb = (RadioButton) rootView
				.findViewById(R.id.visible_for_fifteenminute);
		UtilFunction.radioTypeFace(visible15Rb, act.getAssets());
		// Each button also reports to onCheckedChanged, which marks the switch icon as on.
		visible15Rb.setOnCheckedChangeListener(this);
		
		visible45Rb = (RadioButton) rootView
				.findViewById(R.id.visible_for_fortyfiveminute);
		UtilFunction.radioTypeFace(visible45Rb, act.getAssets());
		visible45Rb.setOnCheckedChangeListener(this);
		
		visibleTillReachRb = (RadioButton) rootView
				.findViewById(R.id.visible_till_reach_the_location);
		UtilFunction.radioTypeFace(visibleTillReachRb, act.getAssets());
		visibleTillReachRb.setOnCheckedChangeListener(this);
		
		visibleTillAppRb = (RadioButton) rootView
				.findViewById(R.id.visible_till_the_app_on);
		UtilFunction.radioTypeFace(visibleTillAppRb, act.getAssets());
		visibleTillAppRb.setOnCheckedChangeListener(this);

		venueEt = (EditText) rootView.findViewById(R.id.venue_et);
		UtilFunction.TypeFace(venueEt, act.getAssets());

		inviteCodeEt = (EditText) rootView.findViewById(R.id.invite_code_et);
		UtilFunction.TypeFace(inviteCodeEt, act.getAssets());

		eventNameEt = (EditText) rootView.findViewById(R.id.event_name_et);
		UtilFunction.TypeFace(eventNameEt, act.getAssets());
		dateEt = (EditText) rootView.findViewById(R.id.date_et);

		UtilFunction.TypeFace(dateEt, act.getAssets());

		timeEt = (EditText) rootView.findViewById(R.id.time_et);

		UtilFunction.TypeFace(timeEt, act.getAssets());
	}
	
	/**
	 * Marks the event as read and saves it, then fills the fields. If visibility is "1", it
	 * selects the switch and checks the radio that matches the stored duration. An unknown
	 * duration leaves all radios unchecked.
	 */
	void updateUI(){
		if(selectedEvent!=null){
				selectedEvent.setUnread(false);
				db.updateEvent(selectedEvent);
				// Received events cannot be edited, so the edit action is hidden.
				if(selectedEvent.getType().equals("received"))
					editTv.setVisibility(View.GONE);
				
				venueEt.setText(selectedEvent.getVenue());
				eventNameEt.setText(selectedEvent.getName());
				dateEt.setText(selectedEvent.getDate());
				timeEt.setText(selectedEvent.getTime());
				inviteCodeEt.setText(selectedEvent.getEventCode());
				// The image is fetched in the background only for a non-empty URL. ImageDownloader
				// is given this fragment, and setEventPic is the public method that shows a
				// bitmap.
				if (selectedEvent.getImageUrl() != null
						&& !selectedEvent.getImageUrl().equals("")) {
					new ImageDownloader(act, this, selectedEvent.getImageUrl(),
							false).execute();
				}
				if (selectedEvent.getVisibility().equals("1")) {
					locationSwitchIv.setSelected(true);
					if (selectedEvent.getVisibilityDuration().equals("30"))
						visibleGroupRb.check(R.id.visible_for_fifteenminute);
					else if (selectedEvent.getVisibilityDuration().equals("45"))
						visibleGroupRb.check(R.id.visible_for_fortyfiveminute);
					else if (selectedEvent.getVisibilityDuration().equals("on"))
						visibleGroupRb.check(R.id.visible_till_the_app_on);
					else if(selectedEvent.getVisibilityDuration().equals("reach"))
						visibleGroupRb.check(R.id.visible_till_reach_the_location);
				}
				
				// Radios are only ever enabled here; an unselected switch leaves their layout
				// state as it is.
				if (locationSwitchIv.isSelected()) {
					visible15Rb.setEnabled(true);
					visible45Rb.setEnabled(true);
					visibleTillAppRb.setEnabled(true);
					visibleTillReachRb.setEnabled(true);
				}
				// Set last, after every check() above, so the restored state never goes to the
				// server.
				hitService = true;
			}
	}

	/**
	 * A null bitmap is ignored and the current image is kept.
	 */
	public void setEventPic(Bitmap bmp) {
		if (bmp != null) {
			try {
				eventIv.setImageBitmap(bmp);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_tv:
			// hide keyboard
			UtilFunction.hideSoftKeyboard(act, this);
			try {
				Fragment frag = new NavigationFrag();
				Bundle bundle = new Bundle();
				// Sends getId(), the same key the view button sends, not the event id used for the
				// server request.
				bundle.putString("id", selectedEvent.getId());
				frag.setArguments(bundle);
				transaction = manager.beginTransaction().replace(R.id.frame_container, frag);
				transaction.addToBackStack(null);
				transaction.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.invite_et:
			
			// The invitee dialog opens only for events not of type "received" and only when there
			// is at least one contact.
			if (!selectedEvent.getType().equals("received") && contacts.size() > 0)
				showInvitesDialog();
			break;
		case R.id.edit_tv:
			Fragment frag = new InvitationFrag();
			Bundle bundle = new Bundle();
			bundle.putParcelable("event", selectedEvent);
			frag.setArguments(bundle);
			transaction = manager.beginTransaction().replace(R.id.frame_container, frag);
			transaction.addToBackStack(null);
			transaction.commit();
			
			break;
		case R.id.location_switch_iv:
			// Turning off clears the radios first. clearCheck makes onCheckedChanged select the
			// icon again for the unchecked button, so setSelected(false) must come last.
			if (locationSwitchIv.isSelected()) {
				visibleGroupRb.clearCheck();
				selectedEvent.setDuration("off");
				selectedEvent.setVisibilty(false);
				setVisibility("off");
				locationSwitchIv.setSelected(false);
			} else {
				locationSwitchIv.setSelected(true);
				// Turning on checks the fifteen-minute radio. Because hitService is true, the
				// group listener then posts duration "30".
				visibleGroupRb.check(R.id.visible_for_fifteenminute);
			}
			break;
		case R.id.view_btn:
			try {
				Fragment navigationFrag = new NavigationFrag();
				Bundle b = new Bundle();
				b.putString("id", selectedEvent.getId());
				navigationFrag.setArguments(b);
				transaction = manager.beginTransaction().replace(R.id.frame_container, navigationFrag);
				transaction.addToBackStack(null);
				transaction.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	/**
	 * Lists the event's contacts with an adapter that knows the event id. Long-pressing a row
	 * opens that row's delete control.
	 */
	void showInvitesDialog() {
		final Dialog invitesDialog = new Dialog(act);
		invitesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		invitesDialog.setContentView(R.layout.invites_dialog);
		// setting custom layout to dialog
		invitesDialog.setCancelable(false);
		invitesDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));

		ListView invitesLv = (ListView) invitesDialog
				.findViewById(R.id.invites_lv);
		final ContactsListAdapter contactsAdapter = new ContactsListAdapter(act, this, contacts, false);
		contactsAdapter.setEventId(selectedEvent.getEventId());
		invitesLv.setAdapter(contactsAdapter);
		// As InviteFrag does for events: a long press opens this row's delete button only.
		invitesLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long arg3) {
				for (int i = 0; i < contacts.size(); i++)
					contacts.get(i).setDeleteOpen(false);
				contacts.get(position).setDeleteOpen(true);
				contactsAdapter.notifyDataSetChanged();
				return true;
			}
		});

		ImageView closeBtn = (ImageView) invitesDialog
				.findViewById(R.id.close_btn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				invitesDialog.cancel();
			}
		});
		invitesDialog.show();
	}
	
	/**
	 * Posts token, user id, duration and event id as multipart form fields under method
	 * "visibleUser", with the loader shown. The reply is read by getServerResponse.
	 */
	void setVisibility(String duration){
		String userId = writer.getString("user_id");
		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			RequestBean rBean = new RequestBean();
			reqEntity.addPart("token", new StringBody((writer.getString("token"))));
			reqEntity.addPart("userId", new StringBody(userId));
			reqEntity.addPart("duration", new StringBody(duration));
			reqEntity.addPart("eventId", new StringBody(selectedEvent.getEventId()));
				
			rBean.setFragment(this);
			rBean.setActivity(act);
			rBean.setMethodName("visibleUser");
			rBean.setLoader(true);
			NetworkHandler networkHandler = new NetworkHandler(rBean);
			networkHandler.execute(reqEntity);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Replies are checked by status and then by requestKey. Failures show the server message in a
	 * dialog, or a network toast when the reply is null, but only while the fragment is attached.
	 */
	public void getServerResponse(JSONObject jsonResponseData) {
		try {
			if (jsonResponseData != null && jsonResponseData.getString("status").equalsIgnoreCase(
					"SUCCESS")) {
				if (!jsonResponseData.isNull("requestKey")
						&& jsonResponseData.getString("requestKey").equalsIgnoreCase("visibleUser")) {
					// On success with the switch off, the duration set to "off" is replaced by the
					// one already stored. For example, stored "45", switched off: "off" is sent,
					// then "45" is kept and visibility false is saved.
					if(!locationSwitchIv.isSelected())
						selectedEvent.setDuration(db.getEvent(selectedEvent.getId(),false).getVisibilityDuration());
					db.updateEvent(selectedEvent);
				}
			} else {
				if (jsonResponseData != null && isAdded()) {
					NetworkConnect.showFailureDialog(act, jsonResponseData.getString("message"), "Error");
				} else {
					if (isAdded())
						Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton btnView, boolean isChecked) {
		switch (btnView.getId()) {
		case R.id.visible_for_fortyfiveminute:
			locationSwitchIv.setSelected(true);
			break;
		case R.id.visible_for_fifteenminute:
			locationSwitchIv.setSelected(true);
			break;
		case R.id.visible_till_reach_the_location:
			locationSwitchIv.setSelected(true);
			break;
		case R.id.visible_till_the_app_on:
			locationSwitchIv.setSelected(true);
			break;
		}
	}
}
