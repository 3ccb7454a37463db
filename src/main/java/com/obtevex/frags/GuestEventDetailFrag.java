/*
 * Shows one event to a guest (name, organiser, venue, date, time, code and picture) and lets the
 * guest turn location sharing on or off and choose how long it lasts. onCreateView reads the Event
 * from the arguments and calls updateUI, which fills the views and sets the switch and radio group
 * from the stored visibility. Later switch taps and radio choices change selectedEvent and post
 * the chosen duration to the server through setVisibility. getServerResponse then saves the event
 * to the local database or reports the error. The hitService flag, set only at the end of
 * updateUI, stops the radio checks made while loading from sending requests.
 */
package com.obtevex.frags;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.obtevex.act.HomeAct;
import com.obtevex.act.R;
import com.obtevex.beans.Event;
import com.obtevex.network.NetworkConnect;
import com.obtevex.network.NetworkHandler;
import com.obtevex.network.RequestBean;
import com.obtevex.sharedpreference.SharedPreferenceWriter;
import com.obtevex.utils.DatabaseHandler;
import com.obtevex.utils.ImageDownloader;
import com.obtevex.utils.UtilFunction;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class GuestEventDetailFrag extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{

	FragmentActivity act;
	FragmentTransaction transaction;
	FragmentManager manager;
	DatabaseHandler db;

	TextView backTv, headerTv, eventNameTv, eventAdminTv, atLabelTv, dateLabelTv, timeLabelTv, atTv,
	codeLabelTv, dateTv, timeTv, codeTv;
	ImageView eventIv, locationSwitchIv; 
	Button viewBtn;
	/**
	 * Set from the "pop" argument; when true, the view button returns to the previous screen
	 * instead of opening a new NavigationFrag.
	 */
	Boolean pop = false;
	Event selectedEvent;
	/**
	 * False until the first updateUI finishes, so the check() calls it makes to restore the saved
	 * duration do not post a request.
	 */
	boolean hitService;
	RadioButton visible15Rb, visible45Rb, visibleTillReachRb, visibleTillAppRb;
	RadioGroup visibleGroupRb;
	SharedPreferenceWriter writer;

	@SuppressLint("NewApi")
	public static int getDeviceWidth(Activity activity) {
		int width;
		final Point size = new Point();
		final WindowManager windowManager = activity.getWindowManager();		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			windowManager.getDefaultDisplay().getSize(size);
			width = size.x;
		} else {
			final Display display = windowManager.getDefaultDisplay();
			width = display.getWidth();
		}
		return width;
	}
	@SuppressLint("NewApi")
	public static int getDeviceHeight(Activity activity) {
		int height;
		final Point size = new Point();
		final WindowManager windowManager = activity.getWindowManager();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			windowManager.getDefaultDisplay().getSize(size);
			height = size.y;
		} else {
			final Display display = windowManager.getDefaultDisplay();
			height = display.getHeight();
		}
		return height;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so each visible period of the screen is one
		// analytics session.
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
		// getView() can be null here, and any exception is only logged, so failing to hide the
		// keyboard never stops the screen from loading.
		try {
			
			final InputMethodManager imm = (InputMethodManager) act.getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		act = getActivity();
		// The inflated view is kept across onCreateView calls; a reused view must first be removed
		// from its old parent, or adding it to a new container throws.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.guest_view_details, container,false);
			initViews();
		}
		else {
			try {
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}

		manager = act.getSupportFragmentManager();

		final InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		try {
			// getCurrentFocus() may be null when nothing has focus; the catch turns that into a
			// logged exception.
			inputManager.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		((HomeAct) act).hideFooter();
		UtilFunction.hideSoftKeyboard(act, this);
		
		// An Event is needed for updateUI to fill anything; with no "event" argument the labels
		// keep their layout text.
		if (getArguments() != null && getArguments().getParcelable("event") != null){
			selectedEvent = getArguments().getParcelable("event");
			if (getArguments().containsKey("pop")){
				if (getArguments().getBoolean("pop"))
					pop = true;
			}
		}

		updateUI();

		return rootView;
	}
	void initViews(){

		db = new DatabaseHandler(act);
		writer = SharedPreferenceWriter.getInstance(act);
		final View activityRootView = (View)rootView.findViewById(R.id.main);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(

				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// As in InviteFrag: the listener outlives this screen and must not hide the footer of another.
						if (!isVisible())
							return;
						try {
							Rect r = new Rect();
							//r will be populated with the coordinates of your view that area still visible.
							activityRootView.getWindowVisibleDisplayFrame(r);

							// The visible frame's height is taken from the root height; e.g. root
							// 1920 with frame 0..1100 gives 820, which is over 100. Both branches
							// hide the footer, so it stays hidden whether or not the keyboard is
							// open.
							final int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
							if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
								((HomeAct)act).hideFooter();
							}else{
								((HomeAct)act).hideFooter();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		backTv = (TextView) rootView.findViewById(R.id.back_tv);		
		UtilFunction.backTypeFace(backTv, act.getAssets());
		backTv.setOnClickListener(this);

		headerTv = (TextView) rootView.findViewById(R.id.header_tv);		
		UtilFunction.titleTypeFace(headerTv, act.getAssets());

		eventNameTv = (TextView) rootView.findViewById(R.id.event_name_tv);		
		UtilFunction.headerTypeFace(eventNameTv, act.getAssets());

		eventAdminTv = (TextView) rootView.findViewById(R.id.admin_tv);		
		UtilFunction.headerTypeFace(eventAdminTv, act.getAssets());

		atLabelTv = (TextView) rootView.findViewById(R.id.at_label_tv);		
		UtilFunction.TypeFace(atLabelTv, act.getAssets());

		dateLabelTv = (TextView) rootView.findViewById(R.id.date_label__tv);		
		UtilFunction.TypeFace(dateLabelTv, act.getAssets());

		timeLabelTv = (TextView) rootView.findViewById(R.id.time_label_tv);		
		UtilFunction.TypeFace(timeLabelTv, act.getAssets());

		codeLabelTv = (TextView) rootView.findViewById(R.id.code_label_tv);		
		UtilFunction.TypeFace(codeLabelTv, act.getAssets());

		atTv = (TextView) rootView.findViewById(R.id.at_tv);		
		UtilFunction.TypeFace(atTv, act.getAssets());

		dateTv = (TextView) rootView.findViewById(R.id.date_tv);		
		UtilFunction.TypeFace(dateTv, act.getAssets());

		timeTv = (TextView) rootView.findViewById(R.id.time_tv);		
		UtilFunction.TypeFace(timeTv, act.getAssets());

		codeTv = (TextView) rootView.findViewById(R.id.code_tv);		
		UtilFunction.TypeFace(codeTv, act.getAssets());

		viewBtn = (Button) rootView.findViewById(R.id.view_btn);		
		UtilFunction.ButtonTypeFace(viewBtn, act.getAssets());
		viewBtn.setOnClickListener(this);

		TextView pic_engl = (TextView) rootView.findViewById(R.id.pic_engl);		
		UtilFunction.TypeFace(pic_engl, act.getAssets());

		locationSwitchIv = (ImageView) rootView.findViewById(R.id.location_switch_iv);
		locationSwitchIv.setOnClickListener(this);

		eventIv = (ImageView) rootView.findViewById(R.id.event_pic_iv);
		eventIv.setOnClickListener(this);

		visibleGroupRb = (RadioGroup) rootView.findViewById(R.id.visibility_group);
		visibleGroupRb.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// A checkedId of -1 from clearCheck() matches no branch, so clearing the group
				// never posts a request. The button with id visible_for_fifteenminute posts the
				// duration "30".
				if (hitService){
					if (checkedId == R.id.visible_for_fifteenminute){
						selectedEvent.setVisibilty(true);
						selectedEvent.setDuration("30");
						setVisibility("30");
					}
					else if (checkedId == R.id.visible_for_fortyfiveminute){
						selectedEvent.setVisibilty(true);
						selectedEvent.setDuration("45");
						setVisibility("45");
					}
					else if (checkedId == R.id.visible_till_reach_the_location){
						selectedEvent.setVisibilty(true);
						selectedEvent.setDuration("reach");
						setVisibility("reach");
					}
					else if (checkedId == R.id.visible_till_the_app_on){
						selectedEvent.setVisibilty(true);
						selectedEvent.setDuration("on");
						setVisibility("on");
					}
				}
			}
		});

		visible15Rb = (RadioButton) rootView.findViewById(R.id.visible_for_fifteenminute);
		UtilFunction.radioTypeFace(visible15Rb, act.getAssets());
		// This fragment also listens to each radio button, so checking or unchecking any of them
		// marks the location switch as on (see onCheckedChanged).
		visible15Rb.setOnCheckedChangeListener(this);

		visible45Rb = (RadioButton) rootView.findViewById(R.id.visible_for_fortyfiveminute);
		UtilFunction.radioTypeFace(visible45Rb, act.getAssets());
		visible45Rb.setOnCheckedChangeListener(this);

		visibleTillReachRb = (RadioButton) rootView.findViewById(R.id.visible_till_reach_the_location);
		UtilFunction.radioTypeFace(visibleTillReachRb, act.getAssets());
		visibleTillReachRb.setOnCheckedChangeListener(this);

		visibleTillAppRb = (RadioButton) rootView.findViewById(R.id.visible_till_the_app_on);
		UtilFunction.radioTypeFace(visibleTillAppRb, act.getAssets());
		visibleTillAppRb.setOnCheckedChangeListener(this);
	}

	void updateUI(){

		if (selectedEvent != null){
			eventNameTv.setText(selectedEvent.getName());
			eventAdminTv.setText("by: " + selectedEvent.getEventAdmin());

			// The image is fetched only for a non-empty URL; otherwise eventIv keeps the layout's
			// image.
			if (!(selectedEvent.getImageUrl() == null) && !selectedEvent.getImageUrl().equals("")){
				new ImageDownloader(act, this, selectedEvent.getImageUrl(), false).execute();
			}
			if (!selectedEvent.hasUnreadMsg()){
				selectedEvent.setUnread(false);
				db.updateEvent(selectedEvent);
			}

			atTv.setText(selectedEvent.getVenue());
			dateTv.setText(selectedEvent.getDate());
			timeTv.setText(selectedEvent.getTime());
			codeTv.setText(selectedEvent.getEventCode());			

			// Visibility "1" restores the switch and the saved duration. A duration outside "30",
			// "45", "on" and "reach" leaves no radio checked.
			if (selectedEvent.getVisibility().equals("1")){
				locationSwitchIv.setSelected(true);
				if (selectedEvent.getVisibilityDuration().equals("30")){
					visibleGroupRb.check(R.id.visible_for_fifteenminute);
				}
				else if (selectedEvent.getVisibilityDuration().equals("45")){
					visibleGroupRb.check(R.id.visible_for_fortyfiveminute);
				}
				else if (selectedEvent.getVisibilityDuration().equals("on")){
					visibleGroupRb.check(R.id.visible_till_the_app_on);
				}
				else if (selectedEvent.getVisibilityDuration().equals("reach")){
					visibleGroupRb.check(R.id.visible_till_reach_the_location);
				}
			}
			// The radios are enabled only while the switch is on; when it is off they keep
			// whatever state the layout gave them.
			if (locationSwitchIv.isSelected()){
				visible15Rb.setEnabled(true);
				visible45Rb.setEnabled(true);
				visibleTillAppRb.setEnabled(true);
				visibleTillReachRb.setEnabled(true);
			}

			// Any chat status other than "on" overrides the block above: the switch is turned off,
			// stops reacting to taps and the radios are disabled, so no request can be sent from
			// this screen.
			if (!selectedEvent.getChatStatus().equals("on")){
				locationSwitchIv.setSelected(false);
				locationSwitchIv.setOnClickListener(null);
				visible15Rb.setEnabled(false);
				visible45Rb.setEnabled(false);
				visibleTillAppRb.setEnabled(false);
				visibleTillReachRb.setEnabled(false);
			}
			hitService= true;
			
		}	
	}
	public void setEventPic(Bitmap bmp){
		// A null bitmap is ignored, so a failed download leaves the current image in place.
		if (bmp != null){
			try {
				eventIv.setImageBitmap(bmp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton btnView, boolean isChecked) {
		// This fires on uncheck as well as check, which is why the switch tap handler turns the
		// switch off only after clearCheck().
		switch (btnView.getId()){
		case R.id.visible_for_fifteenminute:
		case R.id.visible_for_fortyfiveminute:
		case R.id.visible_till_reach_the_location:
		case R.id.visible_till_the_app_on:
			locationSwitchIv.setSelected(true);
			break;
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){

		case R.id.back_tv:
			UtilFunction.hideSoftKeyboard(act, this);
			try {
				manager.popBackStack();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case R.id.location_switch_iv:
			// Turning off clears the radios first, because unchecking them turns the switch back
			// on through onCheckedChanged; the setSelected(false) must come last.
			if (locationSwitchIv.isSelected()){
				visibleGroupRb.clearCheck();
				selectedEvent.setDuration("off");
				selectedEvent.setVisibilty(false);
				setVisibility("off");
				locationSwitchIv.setSelected(false);
			}
			else{
				locationSwitchIv.setSelected(true);
				// Turning on sends no request directly: checking this radio fires the group
				// listener, which posts "30".
				visibleGroupRb.check(R.id.visible_for_fifteenminute);
			}

			break;

		case R.id.view_btn:
			// Opens navigation for this event by its getId() value, which differs from the
			// getEventId() value posted in setVisibility.
			if (!pop){
				Fragment frag = new NavigationFrag();
				Bundle bundle = new Bundle();
				bundle.putString("id", selectedEvent.getId());
				frag.setArguments(bundle);
				transaction = manager
						.beginTransaction()
						.replace(R.id.frame_container, frag);
				transaction
				.addToBackStack(null);
				transaction.commit();
			}else{
				try {
					manager.popBackStack();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;

		case R.id.event_pic_iv:
			fullImageDialog();
			break;
		}
	}
	void setVisibility(String duration) {
		// The request carries the stored token, user id, the duration string ("30", "45", "reach",
		// "on" or "off") and the event id, sent as multipart form fields.
		String userId = writer.getString("user_id");

		MultipartEntity reqEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			RequestBean rBean = new RequestBean();

			reqEntity.addPart("token", new StringBody(writer.getString(
					"token")));
			reqEntity.addPart("userId", new StringBody(userId));
			reqEntity.addPart("duration", new StringBody(duration));
			reqEntity.addPart("eventId", new StringBody(selectedEvent.getEventId()));

			rBean.setFragment(this);
			rBean.setActivity(act);
			// getServerResponse matches the reply's requestKey against this same "visibleUser"
			// name.
			rBean.setMethodName("visibleUser");
			rBean.setLoader(true);
			NetworkHandler networkHandler = new NetworkHandler(rBean);
			networkHandler.execute(reqEntity);
		} catch (Exception e) {
			// StringBody creation can throw; the exception is only logged and no request is sent,
			// while selectedEvent keeps the values already set in memory.
			e.printStackTrace();
		}
	}
	public void getServerResponse(JSONObject jsonResponseData) {

		try {
			if (jsonResponseData != null
					&& jsonResponseData.getString("status")
					.equalsIgnoreCase("SUCCESS")) {

				if (!(jsonResponseData.isNull("requestKey"))) {

					if (jsonResponseData.getString("requestKey")
							.equalsIgnoreCase("visibleUser")) {

						// When the switch is off, "off" was sent, so the duration is reset to the
						// one already in the database before saving; reading it must happen before
						// updateEvent overwrites the row.
						if (!locationSwitchIv.isSelected())
							selectedEvent.setDuration(db.getEvent(selectedEvent.getId(), false).getVisibilityDuration());
						db.updateEvent(selectedEvent);
					}
				}
			} else if (jsonResponseData != null && isAdded()) {
				NetworkConnect.showFailureDialog(act, jsonResponseData.getString("message"), "Error");
			} else {
				if (isAdded()){
					Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void fullImageDialog() {

		final Dialog dialog = new Dialog(getActivity(),
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		final LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View myView = inflater.inflate(R.layout.full_image_dialog, null);

		dialog.setContentView(myView);

		final ImageView close = (ImageView) myView.findViewById(R.id.close_iv);
		final ImageView full_image = (ImageView) myView.findViewById(R.id.full_image);

		// Uses the same Drawable as eventIv, so the dialog shows whatever is there now, including
		// the layout's image if the download has not finished.
		full_image.setImageDrawable(eventIv.getDrawable());


		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		dialog.show();
	}
}
