/*
 * A form screen that creates an event, edits an event already sent, or saves a local draft. It
 * takes a venue, name, invite code, date and time, reminder, picture, and chat and calendar-sync
 * switches. onCreateView inflates the layout once and reuses rootView, and initViews wires the
 * views and fills them from an "event" argument through updateUI. Send checks the fields, then
 * createEvent or updateEvent posts a multipart request through NetworkHandler, and
 * getServerResponse handles the reply by its requestKey: it stores the event in DatabaseHandler,
 * sets createdEvent and opens the invite dialog. The invite dialog's friend list feeds selectedIds
 * through addId and removeId, and sendInvitePush sends them, which needs createdEvent to be set
 * first.
 */
package com.obtevex.frags;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.flurry.android.FlurryAgent;
import com.obtevex.act.HomeAct;
import com.obtevex.act.R;
import com.obtevex.act.TakeImage;
import com.obtevex.adapters.FriendsAdapter;
import com.obtevex.beans.Event;
import com.obtevex.beans.Friend;
import com.obtevex.beans.FriendItem;
import com.obtevex.beans.GooglePlace;
import com.obtevex.beans.Group;
import com.obtevex.datetimepicker.SlideDateTimeListener;
import com.obtevex.datetimepicker.SlideDateTimePicker;
import com.obtevex.network.NetworkConnect;
import com.obtevex.network.NetworkHandler;
import com.obtevex.network.RequestBean;
import com.obtevex.sharedpreference.SharedPreferenceWriter;
import com.obtevex.utils.DatabaseHandler;
import com.obtevex.utils.ImageDownloader;
import com.obtevex.utils.UtilFunction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view click is routed to one onClick, which branches on the view id; dialogs use their own
 * anonymous listeners instead.
 */
public class InvitationFrag extends Fragment implements OnClickListener {

	/**
	 * Passed to showImagePickerDialog, which starts TakeImage from the hosting Activity with this
	 * code, so the result arrives at that Activity and not at this fragment.
	 */
	public static final int REQUEST_CODE_IMAGEPIC = 100;
	TextView dateTv, backTv, timeTv, venueTv, eventPicTv, reminderTv,
			eventNameTv, syncTv, headerTv, groupChatTv, inviteTv;
	Button saveBtn, sendBtn;
	EditText timeEt, venueEt, eventNameEt, dateEt, reminderEt, selectImgIv,
			eventCodeEt;
	ImageView mapIv, eventIv, chatSwitchIv, syncSwitchIv, deleteIv, codeInfoIv;
	FragmentActivity act;
	FragmentManager manager;
	FragmentTransaction transaction;
	DatabaseHandler db;
	GooglePlace selectedPlace;
	String imagePath;
	/**
	 * Lookaheads require at least one digit, one lowercase letter and one of !@#$%^&*, and the
	 * whole code must be 5 to 15 characters long. For example "Jack@12" passes, while "Jack12"
	 * fails because it has no special character.
	 */
	private final String EVENT_CODE_PATTERN = "((?=.*\\d)(?=.*[a-z])(?=.*[!@#$%^&*]).{5,15})";
	/**
	 * Compiled in initViews; isValidCode reuses it and stores its latest matcher in the field
	 * below.
	 */
	private Pattern pattern;
	private Matcher matcher;

	HorizontalScrollView parent;
	/**
	 * Set by setVenue once the map picker returns a place. After that, initViews and updateUI stop
	 * overwriting selectedPlace and the venue text with the values from the arguments when the
	 * reused view is set up again.
	 */
	boolean mapLoaded;
	/**
	 * Comma-joined friend or group ids, rebuilt on each sendInvitePush call.
	 */
	String selectedIDsStr;
	/**
	 * Groups from the local database, listed before the friends in showFriendsListDialog.
	 */
	ArrayList<Group> groups;
	/**
	 * Ticked ids from the friends list; key and value are the same id, so ticking the same entry
	 * twice keeps a single entry.
	 */
	HashMap<String, String> selectedIds;
	Dialog inviteDialog;
	/**
	 * Event instant in epoch millis, computed by createEvent or updateEvent and read again in
	 * getServerResponse for the calendar entry and the stored Event; it stays 0 when the date or
	 * time cannot be parsed.
	 */
	long eventMillis;
	/**
	 * Set only in getServerResponse after a successful create or edit; the invite dialog's Done
	 * button and sendInvitePush read its ids.
	 */
	Event createdEvent;
	View selectedGroupView;
	/**
	 * Phone numbers from the reply's "inviteFriends" array, replaced on each successful create or
	 * edit.
	 */
	ArrayList<String> nonAppUsersList;
	 /**
	  * Set true by the picker's remove button and by each create or update request, and set false
	  * when setEventPic(String) takes a picture.
	  */
	 boolean  noImage =false;
	/**
	 * Starts an analytics session for this screen; onStop ends it, so the two calls stay paired
	 * with the fragment's visible lifetime.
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

	/**
	 * Hides the soft keyboard once the Activity exists; any failure, such as a missing view token,
	 * is ignored.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			InputMethodManager I = (InputMethodManager) act
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			I.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		} catch (Exception e) {

		}
	}

	/**
	 * Kept across onCreateView calls, so typed values survive when this fragment comes back from
	 * the back stack, for example after the map screen.
	 */
	private View rootView;
	ArrayList<Friend> friends;
	Dialog friendsDialog;

	/**
	 * 
	 * called when layout is created.
	 * ***/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		act = getActivity();
		manager = act.getSupportFragmentManager();
		// The first call inflates the layout. Later calls detach the kept view from its old
		// parent, because a view with a parent cannot be added to a new container.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.add_venue_detail_off,
					container, false);
		} else {
			try {
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Runs on every onCreateView, including reuse, so the date and time fields are reset to
		// the current moment each time unless an "event" argument fills them again.
		initViews();
		InputMethodManager inputManager = (InputMethodManager) act
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// getCurrentFocus can return null when nothing has focus; the resulting exception is
		// swallowed.
		try {
			inputManager.hideSoftInputFromWindow(
					act.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
		}

		// The "isDraft" argument decides which footer icon HomeAct highlights; the footer itself
		// is hidden in both cases.
		if (getArguments() != null && getArguments().getBoolean("isDraft")) {
			((HomeAct) act).setInviteIconSelected();
		} else {
			((HomeAct) act).setHomeIconSelected();
		}
		((HomeAct) act).hideFooter();
		UtilFunction.hideSoftKeyboard(act, this);

		return rootView;
	}

	/**
	 * Binds every view, applies typefaces and listeners, sets the defaults and then loads any
	 * event passed in. Because onCreateView calls it again on reuse, it must tolerate running more
	 * than once on the same rootView.
	 */
	void initViews() {
		pattern = Pattern.compile(EVENT_CODE_PATTERN);
		selectedIds = new HashMap<String, String>();
		final View activityRootView = rootView.findViewById(R.id.main);

		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// The listener stays on the window after this form is left; hiding the
						// footer then hides it on the screen shown instead (the home map's tabs).
						if (!isVisible())
							return;
						try {
							Rect r = new Rect();
							activityRootView.getWindowVisibleDisplayFrame(r);
							// Root view height minus the visible window frame height. For example,
							// 1920 − 1100 = 820 pixels when the keyboard covers part of the
							// window.
							int heightDiff = activityRootView.getRootView()
									.getHeight() - (r.bottom - r.top);
							if (heightDiff > 100) { // if more than 100 pixels,
													// its probably a keyboard...
								((HomeAct) act).hideFooter();
							} else {
								((HomeAct) act).hideFooter();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		db = new DatabaseHandler(act);
		// A "place" argument is read only while no map result has arrived, so a venue picked on
		// the map survives the view being set up again.
		try {
			if (getArguments() != null
					&& getArguments().getParcelable("place") != null
					&& !mapLoaded)
				selectedPlace = getArguments().getParcelable("place");
		} catch (Exception e) {
			e.printStackTrace();
		}
		backTv = (TextView) rootView.findViewById(R.id.back_tv);
		UtilFunction.backTypeFace(backTv, act.getAssets());
		backTv.setOnClickListener(this);
		headerTv = (TextView) rootView.findViewById(R.id.header_tv);
		UtilFunction.titleTypeFace(headerTv, act.getAssets());
		venueTv = (TextView) rootView.findViewById(R.id.venue_tv);
		UtilFunction.labelTypeFace(venueTv, act.getAssets());
		eventNameTv = (TextView) rootView.findViewById(R.id.event_name_tv);
		UtilFunction.labelTypeFace(eventNameTv, act.getAssets());
		inviteTv = (TextView) rootView.findViewById(R.id.invite_tv);
		UtilFunction.labelTypeFace(inviteTv, act.getAssets());
		eventPicTv = (TextView) rootView.findViewById(R.id.event_pic_tv);
		UtilFunction.labelTypeFace(eventPicTv, act.getAssets());
		dateTv = (TextView) rootView.findViewById(R.id.date_tv);
		UtilFunction.labelTypeFace(dateTv, act.getAssets());
		timeTv = (TextView) rootView.findViewById(R.id.time_tv);
		UtilFunction.labelTypeFace(timeTv, act.getAssets());
		reminderTv = (TextView) rootView.findViewById(R.id.reminder_tv);
		UtilFunction.labelTypeFace(reminderTv, act.getAssets());
		groupChatTv = (TextView) rootView.findViewById(R.id.group_chat_tv);
		UtilFunction.labelTypeFace(groupChatTv, act.getAssets());
		// Selected state on these labels is set here alongside the switches; the layout decides
		// how a selected label looks.
		groupChatTv.setSelected(true);
		codeInfoIv = (ImageView) rootView.findViewById(R.id.code_info_iv);
		codeInfoIv.setOnClickListener(this);
		syncTv = (TextView) rootView.findViewById(R.id.sync_tv);
		UtilFunction.labelTypeFace(syncTv, act.getAssets());
		syncTv.setSelected(true);

		chatSwitchIv = (ImageView) rootView.findViewById(R.id.chat_switch_iv);
		chatSwitchIv.setOnClickListener(this);
		// Chat and calendar sync start switched on; their selected state is later read as on or
		// off by save, createEvent and updateEvent.
		chatSwitchIv.setSelected(true);
		syncSwitchIv = (ImageView) rootView.findViewById(R.id.sync_switch_iv);
		syncSwitchIv.setOnClickListener(this);
		syncSwitchIv.setSelected(true);
		parent = (HorizontalScrollView) rootView
				.findViewById(R.id.et_scrollview);
		mapIv = (ImageView) rootView.findViewById(R.id.map_iv);
		mapIv.setOnClickListener(this);
		venueEt = (EditText) rootView.findViewById(R.id.venue_et);
		UtilFunction.TypeFace(venueEt, act.getAssets());
		// The address is written after a 300 ms delay through a Handler on the current thread, not
		// immediately.
		if (selectedPlace != null) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					venueEt.setText(selectedPlace.getAddress());
				}
			}, 300);

		}
		deleteIv = (ImageView) rootView.findViewById(R.id.delete_iv);
		deleteIv.setOnClickListener(this);

		eventNameEt = (EditText) rootView.findViewById(R.id.event_name_et);
		UtilFunction.TypeFace(eventNameEt, act.getAssets());
		eventCodeEt = (EditText) rootView.findViewById(R.id.invite_et);
		UtilFunction.TypeFace(eventCodeEt, act.getAssets());
		dateEt = (EditText) rootView.findViewById(R.id.date_et);
		UtilFunction.TypeFace(dateEt, act.getAssets());
		dateEt.setOnClickListener(this);
		timeEt = (EditText) rootView.findViewById(R.id.time_et);
		UtilFunction.TypeFace(timeEt, act.getAssets());
		timeEt.setOnClickListener(this);
		selectImgIv = (EditText) rootView.findViewById(R.id.select_img_et);
		UtilFunction.TypeFace(selectImgIv, act.getAssets());
		selectImgIv.setOnClickListener(this);
		reminderEt = (EditText) rootView.findViewById(R.id.reminder_et);
		UtilFunction.TypeFace(reminderEt, act.getAssets());
		reminderEt.setOnClickListener(this);
		eventIv = (ImageView) rootView.findViewById(R.id.image);
		saveBtn = (Button) rootView.findViewById(R.id.save_btn);
		UtilFunction.ButtonTypeFace(saveBtn, act.getAssets());
		saveBtn.setOnClickListener(this);
		sendBtn = (Button) rootView.findViewById(R.id.send_btn);
		UtilFunction.ButtonTypeFace(sendBtn, act.getAssets());
		sendBtn.setOnClickListener(this);
		// Defaults are set to now using "dd/MM/yyyy" and "hh:mm a", the same patterns that
		// isValidTime and createEvent parse, so an untouched form is still parseable.
		Calendar cal = Calendar.getInstance();
		Date date = cal.getTime();
		java.text.DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		java.text.DateFormat tf = new SimpleDateFormat("hh:mm a");
		dateEt.setText(df.format(date));
		timeEt.setText(tf.format(date));
 
		// Loads groups now, so showFriendsListDialog can list them without another database read.
		getGroups();
		// An "event" argument fills the form. Unless the map already set a place, selectedPlace is
		// rebuilt from the event's coordinates with its venue as the address.
		if (getArguments() != null
				&& getArguments().getParcelable("event") != null) {
			Event event = getArguments().getParcelable("event");
			updateUI(event);
			if (!mapLoaded)
				selectedPlace = new GooglePlace(event.getLatitude(),
						event.getLongitude(), event.getVenue(), "", event.getVenue());
			}

	}

	/**
	 * Fills the form from a stored event. When "isDraft" is false the event was already sent: its
	 * code is locked, the main button reads Update and draft saving is hidden. A draft instead
	 * gets a Create button.
	 */
	void updateUI(Event event) {
		if (!getArguments().getBoolean("isDraft")) {
			eventCodeEt.setFocusable(false);
			sendBtn.setText("Update");
			saveBtn.setVisibility(View.GONE);
		} else {
			sendBtn.setText("Create");

		}
		if (!mapLoaded)
			venueEt.setText(event.getVenue());
		eventNameEt.setText(event.getName());
		eventCodeEt.setText(event.getEventCode());
		dateEt.setText(event.getDate());
		timeEt.setText(event.getTime());
		// A bare number becomes a plural label, for example "2" gives "2 hours prior". The checks
		// below then give "1" the singular label and "" the label "None". A value longer than 3
		// characters is already a full label, as saved by the draft path, and is shown as it is.
		reminderEt.setText(event.getReminderTime() + " hours prior");

		if (event.getReminderTime().equals("1"))
			reminderEt.setText(event.getReminderTime() + " hour prior");
		else if (event.getReminderTime().equals(""))
			reminderEt.setText("None");
		else if (event.getReminderTime().trim().length() > 3)
			reminderEt.setText(event.getReminderTime());

		// for chat status
		if (event.getChatStatus().equals("on"))
			chatSwitchIv.setSelected(true);
		else
			chatSwitchIv.setSelected(false);
		// A value containing "http" is fetched by ImageDownloader in the background; any other
		// value is treated as a local file path and decoded directly.
		if (event.getImageUrl() != null && !event.getImageUrl().equals("")) {
			rootView.findViewById(R.id.add_img_tv).setVisibility(View.GONE);
			imagePath = event.getImageUrl();
			if (imagePath.contains("http")) {
				new ImageDownloader(act, this, imagePath, false).execute();
			    
			}
			else {
				Bitmap bmp = BitmapFactory.decodeFile(imagePath);
				setEventPic(bmp);
			}
		} else {
			rootView.findViewById(R.id.add_img_tv).setVisibility(View.VISIBLE);
		}
	}
 
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_tv:
			UtilFunction.hideSoftKeyboard(act, this);
			try {
				manager.popBackStack();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// Opens the map screen with the current coordinates and sets this fragment as its target
		// under request code 101; selectedPlace must already be set at this point. setVenue is the
		// public entry for a returned place.
		case R.id.map_iv:
			Fragment mapFrag = new ObteVexFrag();
			Bundle mapBundle = new Bundle();
			mapBundle.putBoolean("update", true);
			mapBundle.putDouble("lat", selectedPlace.getLattitude());
			mapBundle.putDouble("lng", selectedPlace.getLongitude());
			mapFrag.setArguments(mapBundle);
			mapFrag.setTargetFragment(this, 101);
			transaction = (FragmentTransaction) manager.beginTransaction()
					.replace(R.id.frame_container, mapFrag);
			transaction.addToBackStack(null);
			transaction.commit();
			break;
		// Only the text is cleared; selectedPlace keeps its old coordinates, which save, create
		// and update still send.
		case R.id.delete_iv:
			venueEt.setText("");
			break;
		case R.id.code_info_iv:
			showInfoDialog("Please create your own invite code for sending to guests. They will enter this in - Invites-Code to download your invite. Must use 1 Alphabet, 1 Number & 1 Special charac. 5-15 Characters. eg. Jack@12.");
			break;
		case R.id.select_img_et:
			UtilFunction.hideSoftKeyboard(act, this);
			showImagePickerDialog(act, REQUEST_CODE_IMAGEPIC);
			break;
		// The date and time fields open the same combined picker, limited to now or later; its
		// listener rewrites both fields.
		case R.id.date_et:
			UtilFunction.hideSoftKeyboard(act, this);
			new SlideDateTimePicker.Builder(manager).setListener(listener)
					.setInitialDate(new Date()).setMinDate(new Date())
					.setTheme(1).build().show();
			break;
		case R.id.time_et:
			UtilFunction.hideSoftKeyboard(act, this);
			new SlideDateTimePicker.Builder(manager).setListener(listener)
					.setInitialDate(new Date()).setMinDate(new Date())
					.setTheme(1).build().show();
			break;

		case R.id.reminder_et:
			UtilFunction.hideSoftKeyboard(act, this);
			showReminderDialog(reminderEt.getText().toString());
			break;
		case R.id.chat_switch_iv:
			UtilFunction.hideSoftKeyboard(act, this);
			if (chatSwitchIv.isSelected())
				chatSwitchIv.setSelected(false);
			else
				chatSwitchIv.setSelected(true);
			break;
		case R.id.sync_switch_iv:
			UtilFunction.hideSoftKeyboard(act, this);
			if (syncSwitchIv.isSelected())
				syncSwitchIv.setSelected(false);
			else
				syncSwitchIv.setSelected(true);
			break;
		// Checks run in a fixed order, and the first failing one shows its toast and stops: venue,
		// code present, code pattern, name, date, time, and then an event time not in the past. A
		// passing form updates the event when an event argument exists and is not a draft, and
		// creates one otherwise, which includes promoting a draft.
		case R.id.send_btn:
			UtilFunction.hideSoftKeyboard(act, this);

			if (venueEt.getText().toString().trim().length() > 0) {
				if (eventCodeEt.getText().toString().trim().length() > 0) {
					if (isValidCode(eventCodeEt.getText().toString().trim())) {
						if (eventNameEt.getText().toString().trim().length() > 0) {
							if (dateEt.getText().toString().trim()
									.length() > 0) {
								if (timeEt.getText().toString().trim()
										.length() > 0) {
									if (isValidTime()) {
										if (getArguments().getParcelable(
												"event") != null
												&& !getArguments().getBoolean(
														"isDraft"))
											updateEvent();
										else
											createEvent();
									} else {
										
										Toast.makeText(
												act,
												getString(R.string.toast_invalid_time),
												Toast.LENGTH_LONG).show();
								

									}
								} else {
									Toast.makeText(act,
											getString(R.string.toast_select_time),
											Toast.LENGTH_LONG).show();
								

								}
							} else {
								Toast.makeText(act,
										getString(R.string.toast_select_date),
										Toast.LENGTH_LONG).show();
							

							}
						} else {
							Toast.makeText(act,
									getString(R.string.toast_no_event_name),
									Toast.LENGTH_LONG).show();
					

						}
					}

					else {
						Toast.makeText(act, getString(R.string.toast_valid_event_code),Toast.LENGTH_LONG).show();
					}
				}

				else {
					Toast.makeText(act, getString(R.string.toast_no_event_code), Toast.LENGTH_LONG).show();
			
				}
			} else {
				Toast.makeText(act, getString(R.string.toast_no_venue_name),Toast.LENGTH_LONG).show();

			}
			break;
		// Saving a draft needs only a venue and a name. The code, date and time are stored as
		// typed, and the reminder is stored as its full label, such as "2 hours prior", which
		// updateUI later shows unchanged.
		case R.id.save_btn:

			UtilFunction.hideSoftKeyboard(act, this);
			if (venueEt.getText().toString().trim().length() > 0) {
				if (eventNameEt.getText().toString().trim().length() > 0) {
					String userId = SharedPreferenceWriter.getInstance(act)
							.getString("user_id");
					String name, venue, date, time, code, reminder, imageUrl, chatStatus;
					double latitude = selectedPlace.getLattitude();
					double longitude = selectedPlace.getLongitude();
					name = eventNameEt.getText().toString().trim();
					date = dateEt.getText().toString().trim();
					time = timeEt.getText().toString().trim();
					code = eventCodeEt.getText().toString().trim();
					if (chatSwitchIv.isSelected()) {
						chatStatus = "on";
					} else {
						chatStatus = "off";
					}
					imageUrl = imagePath;

					venue = venueEt.getText().toString();
					reminder = reminderEt.getText().toString();
					// The creation stamp is the current time converted by
					// UtilFunction.toServerTime.
					long timeInMillis = System.currentTimeMillis();
					long creation = UtilFunction.toServerTime(timeInMillis);
					Event event = new Event("", code, userId, "", latitude,
							longitude, name, date, time, chatStatus, venue,
							imageUrl, "draft", "0", "", reminder, creation, 0,
							false, "no");
					// Without the draft flag a new draft row is created. With it, the row is
					// updated, reusing the local id of the draft passed in. Both paths then return
					// to the previous screen.
					if (!getArguments().getBoolean("isDraft")) {
						Event event2 = event;
						db.createDraft(event2);
						if (isAdded())
							Toast.makeText(act,
									getString(R.string.toast_event_saved_as_draft),
									Toast.LENGTH_LONG).show();

						try {
							manager.popBackStack();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						Event event2 = event;
						event2.setId(((Event) getArguments().getParcelable(
								"event")).getId());
						db.updateDraft(event2);
						if (isAdded())
							Toast.makeText(act,
									getString(R.string.toast_draft_updated),
									Toast.LENGTH_LONG).show();

						try {
							manager.popBackStack();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					if (isAdded()) {
						Toast.makeText(act,
								getString(R.string.toast_no_event_name),
								Toast.LENGTH_LONG).show();

					}
				}
			} else {
				if (isAdded()) {
					Toast.makeText(act, getString(R.string.toast_no_venue_name),
							Toast.LENGTH_LONG).show();

				}
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Shows a one-button dialog with the given text on a fully transparent window background,
	 * since a colour of 0 is transparent.
	 */
	private void showInfoDialog(String txt) {
		final Dialog dialog = new Dialog(act);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.text_dialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		TextView labelTv = (TextView) dialog.findViewById(R.id.label_tv);
		UtilFunction.labelTypeFace(labelTv, act.getAssets());
		labelTv.setText(txt);
		Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
		UtilFunction.ButtonTypeFace(okBtn, act.getAssets());
		okBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();

			}
		});
		dialog.show();
	}

	/**
	 * Uses matches(), so the whole trimmed code must fit the pattern, not just a part of it.
	 */
	public boolean isValidCode(String event_code) {
		matcher = pattern.matcher(event_code);
		return matcher.matches();

	}

	/**
	 * Joins the date and time fields into one "dd/MM/yyyy hh:mm a" string. It returns true when
	 * that instant is not before now, so exactly now still counts; text that cannot be parsed
	 * gives false.
	 */
	boolean isValidTime() {
		boolean flag = false;
		try {
		String date = dateEt.getText().toString().trim();
		String time = timeEt.getText().toString().trim();
		SimpleDateFormat eventSdf = new SimpleDateFormat(
				"dd/MM/yyyy hh:mm a");
		Date currentDate = null;
		Date eventDate = eventSdf.parse(date + " " + time);
		currentDate = new Date();
		if (!eventDate.before(currentDate)) {
			flag = true;
		}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * Takes a picked image path, decodes it and writes a fresh JPEG copy at quality 85 into a
	 * folder named after the app on external storage. The file name includes the current millis,
	 * so each call makes a new file. The copy is also added to the media store, and imagePath ends
	 * up pointing at it, which is what createEvent and updateEvent upload. If decoding fails, it
	 * returns early with imagePath still set to the original path.
	 */
	public void setEventPic(String path) throws IOException {
		if (path != null) {
			rootView.findViewById(R.id.add_img_tv).setVisibility(View.GONE);
			eventIv.setVisibility(View.VISIBLE);
			imagePath = path;
			noImage=false;
			Bitmap bitmap1 = BitmapFactory.decodeFile(imagePath);
			if (bitmap1 == null)
				return;
			File file = new File(Environment.getExternalStorageDirectory()
					+ "/" + getString(R.string.app_name), "mmm1_"
					+ System.currentTimeMillis() + ".jpeg");
			if (file.exists()) {
				file.delete();
			}
			OutputStream fOut = null;
			// Stream errors are thrown to the caller as IOException instead of being caught here.
			fOut = new FileOutputStream(file);
			bitmap1.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
			fOut.flush();
			fOut.close();

			MediaStore.Images.Media.insertImage(getActivity()
					.getContentResolver(), file.getAbsolutePath(),
					file.getName(), file.getName());
			imagePath = file.getAbsolutePath();
			if (bitmap1 != null) {
				eventIv.setImageBitmap(bitmap1);
			}
		}
	}

	/**
	 * Only displays the bitmap; imagePath is left unchanged, so whatever path or URL was already
	 * stored is still what gets sent.
	 */
	public void setEventPic(Bitmap bmp) {
		if (bmp != null) {
			try {
				rootView.findViewById(R.id.add_img_tv).setVisibility(View.GONE);
				eventIv.setImageBitmap(bmp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	void getGroups() {
		groups = db.getAllGroups();
	}

	// ------------Push methods------------
	void createEvent() {
		String name, venue, time, date, chatStatus, reminder = null, code;
		name = eventNameEt.getText().toString().trim();
		venue = venueEt.getText().toString().trim();
		date = dateEt.getText().toString().trim();
		time = timeEt.getText().toString().trim();
		code = eventCodeEt.getText().toString().trim();
		// "None" becomes "" and any other label keeps only its first character, for example "3
		// hours prior" gives "3". An empty field leaves reminder null.
		if (reminderEt.getText().toString().trim()
				.equalsIgnoreCase("None")) {
			reminder = "";
		} else if (reminderEt.getText().toString().trim().length() > 0)
			reminder = reminderEt.getText().toString().trim().substring(0, 1);

		if (chatSwitchIv.isSelected()) {
			chatStatus = "on";
		} else {
			chatStatus = "off";
		}
		java.text.DateFormat formatFrom = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
		eventMillis = 0;
		try {
			// Create time
			Date dd = formatFrom.parse(date + " " + time);
			java.text.DateFormat format = new SimpleDateFormat();
			TimeZone gmtTime = TimeZone.getTimeZone("GMT");
			format.setTimeZone(gmtTime);
			eventMillis = (format.parse(format.format(dd)).getTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// for time
		SimpleDateFormat currentFormat = new SimpleDateFormat("hh:mm a");
		SimpleDateFormat serviceFormat = new SimpleDateFormat("HH:mm");
		Date newDate;
		try {
			newDate = currentFormat.parse(time);
			time = serviceFormat.format(newDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String token = SharedPreferenceWriter.getInstance(act).getString(
				"token");
		MultipartEntity reqEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
	
		try {
			RequestBean rBean = new RequestBean();
			// Name and venue are encoded as UTF-8, so non-ASCII text is kept; the other parts use
			// StringBody's default charset.
			reqEntity.addPart("name", new StringBody(name, Charset.forName("UTF-8")));
			reqEntity.addPart("venue", new StringBody(venue, Charset.forName("UTF-8")));
			reqEntity.addPart("latitude",
					new StringBody("" + selectedPlace.getLattitude()));
			reqEntity.addPart("longitude",
					new StringBody("" + selectedPlace.getLongitude()));
			// Only a local path, one without "http", is attached as a file part; a remote image
			// URL is not uploaded again.
			if (imagePath != null && !imagePath.contains("http"))
				reqEntity.addPart("imageUrl", new FileBody(new File(imagePath)));
			noImage = true;
			reqEntity.addPart("imageUrl", new StringBody(""));

			reqEntity.addPart("date", new StringBody(date));
			reqEntity.addPart("time", new StringBody(time));
			reqEntity.addPart("setreminder", new StringBody(reminder));
			reqEntity.addPart("friend", new StringBody(""));
			reqEntity.addPart("chatStatus", new StringBody(chatStatus));
			// The "timezone" part carries eventMillis, not a zone name.
			reqEntity.addPart("timezone", new StringBody(eventMillis + ""));
			reqEntity.addPart("token", new StringBody(token));
			reqEntity.addPart("code", new StringBody(code));

			if (syncSwitchIv.isSelected())
				reqEntity.addPart("syn", new StringBody("on"));
			else
				reqEntity.addPart("syn", new StringBody("off"));
			rBean.setActivity(act);
			rBean.setFragment(this);
			// getServerResponse checks "createEvent" as a requestKey value to handle this reply.
			rBean.setMethodName("createEvent");
			rBean.setLoader(true);
			NetworkHandler networkHandler = new NetworkHandler(rBean);
			networkHandler.execute(reqEntity);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors createEvent for an event already sent. It also sends the argument event's server id
	 * as "eventId", sends no code because the code field is locked, and uses "editEvent" as its
	 * request name.
	 */
	void updateEvent() {
		String token = SharedPreferenceWriter.getInstance(act).getString(
				"token");
		Event event = getArguments().getParcelable("event");
		String name, venue, time, date, chatStatus, reminder = null;
		name = eventNameEt.getText().toString().trim();
		venue = venueEt.getText().toString().trim();
		date = dateEt.getText().toString().trim();
		time = timeEt.getText().toString().trim();
		if (reminderEt.getText().toString().trim()
				.equalsIgnoreCase("None")) {
			reminder = "";
		} else if (reminderEt.getText().toString().trim().length() > 0)
			reminder = reminderEt.getText().toString().trim().substring(0, 1);

		if (chatSwitchIv.isSelected()) {
			chatStatus = "on";
		} else {
			chatStatus = "off";
		}
		java.text.DateFormat formatFrom = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
		eventMillis = 0;
		try {
			// Create Time
			Date dd = formatFrom.parse(date + " " + time);
			java.text.DateFormat format = new SimpleDateFormat();
			TimeZone gmtTime = TimeZone.getTimeZone("GMT");
			format.setTimeZone(gmtTime);
			eventMillis = (format.parse(format.format(dd)).getTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// for time
		SimpleDateFormat currentFormat = new SimpleDateFormat("hh:mm a");
		SimpleDateFormat serviceFormat = new SimpleDateFormat("HH:mm");
		Date newDate;
		try {
			newDate = currentFormat.parse(time);
			time = serviceFormat.format(newDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		MultipartEntity reqEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			RequestBean rBean = new RequestBean();
			reqEntity.addPart("name", new StringBody(name, Charset.forName("UTF-8")));
			reqEntity.addPart("venue", new StringBody(venue, Charset.forName("UTF-8")));
			reqEntity.addPart("latitude",
					new StringBody("" + selectedPlace.getLattitude()));
			reqEntity.addPart("longitude",
					new StringBody("" + selectedPlace.getLongitude()));
			if (imagePath != null && !imagePath.contains("http"))
				reqEntity.addPart("imageUrl", new FileBody(new File(imagePath)));
			noImage = true;
			reqEntity.addPart("imageUrl", new StringBody(""));

			reqEntity.addPart("date", new StringBody(date));
			reqEntity.addPart("time", new StringBody(time));
			// The reminder rule matches createEvent: "None" is sent as "", another label is sent
			// as its first character, and an empty field is sent as null.
			reqEntity.addPart("setreminder", new StringBody(reminder));
			if (syncSwitchIv.isSelected())
				reqEntity.addPart("syn", new StringBody("on"));
			else
				reqEntity.addPart("syn", new StringBody("off"));
			reqEntity.addPart("friend", new StringBody(""));
			reqEntity.addPart("chatStatus", new StringBody(chatStatus));
			reqEntity.addPart("eventId", new StringBody(event.getEventId()));
			reqEntity.addPart("timezone", new StringBody(eventMillis + ""));
			reqEntity.addPart("token", new StringBody(token));
			rBean.setActivity(act);
			rBean.setFragment(this);
			rBean.setMethodName("editEvent");
			rBean.setLoader(true);
			NetworkHandler networkHandler = new NetworkHandler(rBean);
			networkHandler.execute(reqEntity);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/***************
	 * Datepicker listener
	 ****************************/
	private SlideDateTimeListener listener = new SlideDateTimeListener() {

		@Override
		public void onDateTimeSet(Date date) {
			String MM = (String) DateFormat.format("MM", date);
			String yyyy = (String) DateFormat.format("yyyy", date);
			String dd = (String) DateFormat.format("dd", date);
			String hh = (String) DateFormat.format("hh", date);
			String mm = (String) DateFormat.format("mm a", date);
			dateEt.setText(dd + "/" + MM + "/" + yyyy);
			timeEt.setText(hh + ":" + mm);

		}

		@Override
		public void onDateTimeCancel() {
		}
	};

	/**
	 * Show Invitation Dialog
	 * */
	void showInviteDialog(final String eventId) {
		inviteDialog = new Dialog(act);
		inviteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		inviteDialog.setContentView(R.layout.invite_dialog);
		inviteDialog.setCancelable(false);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = inviteDialog.getWindow();
		lp.copyFrom(window.getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);
		final TextView headerTv = (TextView) inviteDialog
				.findViewById(R.id.title_tv);
		UtilFunction.titleTypeFace(headerTv, act.getAssets());
		Button mmmIv, emailIv, smsIv, fbIv;
		mmmIv = (Button) inviteDialog.findViewById(R.id.obtevex_switch_iv);
		emailIv = (Button) inviteDialog.findViewById(R.id.email_switch_iv);
		fbIv = (Button) inviteDialog.findViewById(R.id.fb_switch_iv);
		smsIv = (Button) inviteDialog.findViewById(R.id.sms_switch_iv);
		ImageView infoIv = (ImageView) inviteDialog
				.findViewById(R.id.mmm_info_iv);
		infoIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showInfoDialog("Contacts you have connected with at least once through ObteVex");

			}
		});
		if (getArguments() != null && getArguments().getBoolean("isDraft"))
			headerTv.setText("Event Created, Invite Via:");

		mmmIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getFriendList(eventId);
			}
		});
		emailIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Send Invite to email
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						"ObteVex Invite");
				emailIntent
						.putExtra(
								android.content.Intent.EXTRA_TEXT,
								Html.fromHtml(SharedPreferenceWriter.getInstance(
										act).getString("user_name")
										+ " has invited you for : "
										+ eventNameEt.getText().toString()
										+ ".\n"
										+ "To view Invite details & get live directions please enter the following code in "
										+ "<b>ObteVex app - Invites - Code</b>\n"
										+ "Your Invitation Code : "
										+ eventCodeEt.getText().toString()+" ( Code is Case Sensitive)"
										+ "\n"
										+ "If you do not have ObteVex, please download it from : Android http://market.android.com/details?id=com.obtevex.act, For iOS http://itunes.apple.com/us/app/ObteVex/idYOUR_APP_STORE_ID "));
				act.startActivity(Intent.createChooser(emailIntent,
						"Send mail..."));

			}
		});
		fbIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Messenger share runs only when the "com.facebook.orca" package is installed;
				// otherwise a toast explains what is needed.
				if (UtilFunction.appInstalledOrNot(act,
						"com.facebook.orca")) {
					ShareLinkContent content = new ShareLinkContent.Builder()
							.setContentUrl(
									Uri.parse("https://www.meetplanner.example"))
							.setContentDescription(
									"Please enter above code in <b>ObteVex app-Invites-Code.</b>")
							.setContentTitle("Invite Code:" + eventCodeEt.getText().toString())
							.build();
					MessageDialog.show(act, content);
				} else {
					Toast.makeText(
							act,
							"You must have Facebook Messenger to send code via Facebook",
							Toast.LENGTH_SHORT).show();
				}

			}
		});
		smsIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The SMS helper gets an empty recipient list, with only the event name and code
				// as content.
				UtilFunction.sendSms(act, new ArrayList<String>(), eventNameEt
						.getText().toString().trim(), 
						eventCodeEt.getText().toString());

			}
		});
		Button doneBtn = (Button) inviteDialog.findViewById(R.id.done_btn);
		UtilFunction.ButtonTypeFace(doneBtn, act.getAssets());
		doneBtn.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				inviteDialog.cancel();
				Fragment frag = new NavigationFrag();
				Bundle bundle = new Bundle();
				// On the create path this id is the local database row id set in
				// getServerResponse; on the edit path it is the id of the argument event.
				bundle.putString("id", createdEvent.getId());
				frag.setArguments(bundle);
				try {
					// The transaction is built first. Any "navigation" entry and the current entry
					// are then popped, and the new screen is committed under the name
					// "navigation", so at most one entry with that name stays on the back stack.
					transaction = (FragmentTransaction) manager
							.beginTransaction().replace(R.id.frame_container,
									frag);
					manager.popBackStack("navigation",
							FragmentManager.POP_BACK_STACK_INCLUSIVE);
					manager.popBackStack();
					transaction.addToBackStack("navigation");
					transaction.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		inviteDialog.show();
	}

	/**
	 * Asks the server for friends to invite to this event. The reply returns as "friendlist" to
	 * getServerResponse, and exceptions while building the request are ignored.
	 */
	void getFriendList(String eventId) {
		String token = SharedPreferenceWriter.getInstance(act).getString(
				"token");
		MultipartEntity reqEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			RequestBean rBean = new RequestBean();
			reqEntity.addPart("eventid", new StringBody(eventId));
			reqEntity.addPart("token", new StringBody(token));
			rBean.setActivity(act);
			rBean.setFragment(this);
			rBean.setMethodName("friendlist");
			rBean.setLoader(true);
			NetworkHandler networkHandler = new NetworkHandler(rBean);
			networkHandler.execute(reqEntity);
		} catch (Exception e) {
		}
	}

	/**
	 * Show Image picker Dialog
	 * */
	public void showImagePickerDialog(final Context mContext, final int requestCode) {
		final Dialog imagepickerDialog = new Dialog(mContext);
		imagepickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		imagepickerDialog.setContentView(R.layout.imagepicker_dialog);
		imagepickerDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		TextView tv = (TextView) imagepickerDialog.findViewById(R.id.tv);
		UtilFunction.labelTypeFace(tv, mContext.getAssets());
		Button cameraBtn = (Button) imagepickerDialog
				.findViewById(R.id.camera_btn);
		UtilFunction.ButtonTypeFace((Button) cameraBtn, mContext.getAssets());
		Button galleryBtn = (Button) imagepickerDialog
				.findViewById(R.id.gallery_btn);
		UtilFunction.ButtonTypeFace((Button) galleryBtn, mContext.getAssets());
		Button removeBtn = (Button) imagepickerDialog.findViewById(R.id.remove_btn);
		UtilFunction.ButtonTypeFace((Button) removeBtn, mContext.getAssets());

		// views listener
		cameraBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The old path is kept while TakeImage runs, so a cancel keeps the picture shown.
				// The result goes to the hosting Activity under requestCode, because the Activity
				// starts it and not this fragment.
				Intent intent = new Intent(mContext, TakeImage.class);
				intent.putExtra("from", "camera");
				imagepickerDialog.cancel();
				((Activity) mContext).startActivityForResult(intent,
						requestCode);
			}
		});
		galleryBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext, TakeImage.class);
				intent.putExtra("from", "gallery");
				imagepickerDialog.cancel();
				((Activity) mContext).startActivityForResult(intent,
						requestCode);
			}
		});
		removeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				imagepickerDialog.cancel();
				// Clearing imagePath means the next create or update sends no local file part, and
				// the placeholder text returns in place of the picture.
				noImage =true;
				imagePath = null;
				UtilFunction.hideSoftKeyboard(act, InvitationFrag.this);
				eventIv.setVisibility(View.INVISIBLE);
				rootView.findViewById(R.id.add_img_tv).setVisibility(
						View.VISIBLE);
			}
		});
		imagepickerDialog.show();
	}

	/**
	 * Show Reminder Dialog
	 * 
	 * */
	void showReminderDialog(String txt) {
		final Dialog reminderDialog = new Dialog(act);
		reminderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		reminderDialog.setContentView(R.layout.reminder_dialog);
		RadioGroup group = (RadioGroup) reminderDialog
				.findViewById(R.id.hr_group);
		RadioButton rb1 = (RadioButton) reminderDialog
				.findViewById(R.id.one_hr_rb);
		UtilFunction.radioTypeFace(rb1, act.getAssets());
		RadioButton rb2 = (RadioButton) reminderDialog
				.findViewById(R.id.two_hr_rb);
		UtilFunction.radioTypeFace(rb2, act.getAssets());
		RadioButton rb3 = (RadioButton) reminderDialog
				.findViewById(R.id.three_hr_rb);
		UtilFunction.radioTypeFace(rb3, act.getAssets());
		// set radiobox default up default value
		if (txt.equalsIgnoreCase("") || txt.equalsIgnoreCase("None"))
			group.check(R.id.none_rb);
		else if (txt.equalsIgnoreCase("1 hour prior"))
			group.check(R.id.one_hr_rb);
		else if (txt.equalsIgnoreCase("2 hours prior"))
			group.check(R.id.two_hr_rb);
		else if (txt.equalsIgnoreCase("3 hours prior"))
			group.check(R.id.three_hr_rb);

		group.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton btn = (RadioButton) reminderDialog
						.findViewById(checkedId);
				// A chosen button's own text becomes the label, which createEvent later cuts to
				// its first character, so the button texts must start with their hour count.
				if (checkedId != R.id.none_rb) {
					reminderEt.setText(btn.getText());
				} else
					reminderEt.setText("None");
				reminderDialog.cancel();
			}
		});

		reminderDialog.show();
	}

	/**
	 * Handles replies from NetworkHandler for this fragment. A SUCCESS status goes to the matching
	 * requestKey branch. Any other status shows the server's message, but only while the fragment
	 * is attached, and a null reply shows a network error toast. JSON errors anywhere drop the
	 * rest of the handling.
	 */
	public void getServerResponse(JSONObject jsonResponseData) {
		try {
			if (jsonResponseData != null
					&& jsonResponseData.getString("status").equalsIgnoreCase(
							"SUCCESS")) {
				if (!jsonResponseData.isNull("requestKey")
						&& jsonResponseData.getString("requestKey")
								.equalsIgnoreCase("createEvent")) {
					try {
						if (isAdded())
							Toast.makeText(act.getApplicationContext(),
									getString(R.string.toast_event_created),
									Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// success response
					JSONObject jsonObj = null;
					String id, code, userId, name, date, time;
					String venue, chatStatus, reminder, imageUrl, visibility, status, visibleDuration, createdAt;
					double latitude, longitude;
					jsonObj = jsonResponseData.getJSONObject("eventInfo");
					id = jsonObj.getString("id");
					code = jsonObj.getString("code");
					userId = SharedPreferenceWriter
							.getInstance(act).getString("user_id");
					name = jsonObj.getString("name");
					date = jsonObj.getString("date");
					time = jsonObj.getString("time");
					venue = jsonObj.getString("venue");
					chatStatus = jsonObj.getString("chat_status");
					imageUrl = jsonObj.getString("imageUrl");
					// Coordinates come from selectedPlace, not from the reply.
					latitude = selectedPlace.getLattitude();
					longitude = selectedPlace.getLongitude();
					status = "sent";
					visibility = "0";
					visibleDuration = "";
					reminder = jsonObj.getString("setreminder");
					// The server's 24-hour time is turned back into the form's format, for example
					// "19:30" becomes "07:30 PM", so stored events match the text updateUI puts in
					// the field.
					SimpleDateFormat currentFormat = new SimpleDateFormat(
							"HH:mm");
					SimpleDateFormat serviceFormat = new SimpleDateFormat(
							"hh:mm a");
					Date newDate;
					try {
						newDate = currentFormat.parse(time);
						time = serviceFormat.format(newDate);
					} catch (Exception e) {
						e.printStackTrace();
					}
					createdAt = jsonObj.getString("createdOn");
					// create server time
					long created = UtilFunction.serverTimeToMillis(createdAt);
					Event event = new Event(id, code, userId, "", latitude,
							longitude, name, date, time, chatStatus, venue,
							imageUrl, status, visibility, visibleDuration,
							reminder, created, eventMillis, false, "no");

					createdEvent = event;
					// Push event to the Calender
					if (syncSwitchIv.isSelected())
						UtilFunction.pushAppointmentsToCalender(act, name, "",
								venue, 0, eventMillis, true, true);
					// Create Event TO DB
					long eventId = db.createEvent(event);
					Event event2 = event;
					event2.setId(eventId + "");
					// SAVE Non-App users list
					JSONArray arr = jsonObj.getJSONArray("inviteFriends");
					nonAppUsersList = new ArrayList<String>();
					for (int i = 0; i < arr.length(); i++) {
						JSONObject friendObj = arr.getJSONObject(i);
						String phone = friendObj.getString("phone");
						nonAppUsersList.add(phone);
					}
					
					// When Draft event create new Event and Delete Draft
					// Event
					if (getArguments() != null
							&& getArguments().getBoolean("isDraft")) {
						event = getArguments().getParcelable("event");
						db.deleteDraft(event);
					}
					showInviteDialog(createdEvent.getEventId());

				}
				// Unlike the create branch, this reads the chat state from "chatstatus". It keeps
				// the argument event's visibility values, updates the existing local row under
				// that event's id, and pushes nothing to the calendar.
				if (!jsonResponseData.isNull("requestKey")
						&& jsonResponseData.getString("requestKey")
								.equalsIgnoreCase("editEvent")) {
					try {
						if (isAdded())
							Toast.makeText(act.getApplicationContext(),
									getString(R.string.toast_event_updated),
									Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					JSONObject jsonObj = null;
					String id, code, userId, name, date, time;
					String venue, chatStatus, reminder, imageUrl, visibility, status, visibleDuration, createdAt;
					double latitude, longitude;
					jsonObj = jsonResponseData.getJSONObject("eventInfo");
					id = jsonObj.getString("id");
					code = jsonObj.getString("code");
					userId = SharedPreferenceWriter
							.getInstance(act).getString("user_id");
					name = jsonObj.getString("name");
					date = jsonObj.getString("date");
					time = jsonObj.getString("time");
					venue = jsonObj.getString("venue");
					chatStatus = jsonObj.getString("chatstatus");
					imageUrl = jsonObj.getString("imageUrl");
					latitude = selectedPlace.getLattitude();
					longitude = selectedPlace.getLongitude();
					status = "sent";
					visibility = "0";
					visibleDuration = "";
					if (getArguments() != null
							&& getArguments().getParcelable("event") != null) {
						Event event = getArguments().getParcelable(
								"event");
						visibility = event.getVisibility();
						visibleDuration = event.getVisibilityDuration();
					}
					reminder = jsonObj.getString("setreminder");
					SimpleDateFormat currentFormat = new SimpleDateFormat(
							"HH:mm");
					SimpleDateFormat serviceFormat = new SimpleDateFormat(
							"hh:mm a");
					Date newDate;
					try {
						newDate = currentFormat.parse(time);
						time = serviceFormat.format(newDate);
					} catch (Exception e) {
						e.printStackTrace();
					}
					createdAt = jsonObj.getString("createdOn");
					// create server time
					long created = UtilFunction.serverTimeToMillis(createdAt);
					Event event = new Event(id, code, userId, "", latitude,
							longitude, name, date, time, chatStatus, venue,
							imageUrl, status, visibility, visibleDuration,
							reminder, created, eventMillis, false, "no");

					createdEvent = event;
					createdEvent.setId(((Event) getArguments().getParcelable(
							"event")).getId());
					// update event
					db.updateEvent(createdEvent);

					// SAVE Non-App users list
					JSONArray arr = jsonObj.getJSONArray("inviteFriends");
					nonAppUsersList = new ArrayList<String>();
					for (int i = 0; i < arr.length(); i++) {
						JSONObject friendObj = arr.getJSONObject(i);
						String phone = friendObj.getString("phone");
						nonAppUsersList.add(phone);
					}
					// Show Invite Dialog
					showInviteDialog(createdEvent.getEventId());

				}
				if (!jsonResponseData.isNull("requestKey")
						&& jsonResponseData.getString("requestKey")
								.equalsIgnoreCase("friendlist")) {
					// get list of friends
					JSONArray jsonArr = jsonResponseData.getJSONArray("Friend");
					friends = new ArrayList<Friend>();
					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject obj = jsonArr.getJSONObject(i);
						String id = null, name = null, phone = null, type = null, email = null, imageUrl;
						if (obj.has("id"))
							id = obj.getString("id");
						if (obj.has("name"))
							name = obj.getString("name");
						if (obj.has("phone"))
							phone = obj.getString("phone");
						if (obj.has("type"))
							type = obj.getString("type");
						if (obj.has("email"))
							email = obj.getString("email");

						// Phone contacts carry their picture under "imageUrl", and other friends
						// (also those with no "type") under "image".
						if ("phone".equals(type))
							imageUrl = obj.getString("imageUrl");
						else
							imageUrl = obj.getString("image");

						Friend friend = new Friend(id, name, phone, type,
								email, imageUrl);
						friends.add(friend);

					}
					// The dialog opens only when at least one friend came back; an empty list
					// shows a toast instead.
					if (friends.size() > 0) 					{
						showFriendsListDialog();
					}
					else
					{
					Toast.makeText(act, "Friends List not found.", Toast.LENGTH_SHORT).show();
					}
				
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

	/**
	 * Shows groups first and then friends in one list, at full width and with a height of half the
	 * second value from getDeviceDimen. Group items carry their contact ids string and a true
	 * flag. The adapter gets this fragment, and the ticks reach selectedIds through addId and
	 * removeId.
	 */
	void showFriendsListDialog() {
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
		
		ArrayList<FriendItem> friendsItems = new ArrayList<FriendItem>();

		// Adding groups to list
		for (int i = 0; i < groups.size(); i++) {
			Group group = groups.get(i);
			FriendItem item = new FriendItem(group.getName(),
					group.getContactsIds(), null, true);
			friendsItems.add(item);
		}

		// Adding friends to the List
		for (int i = 0; i < friends.size(); i++) {
			Friend friend = friends.get(i);
			FriendItem item = new FriendItem(friend.getName(), friend.getId(),
					friend.getImageUrl(), false);
			friendsItems.add(item);
		}
		friendsLv.setAdapter(new FriendsAdapter(act, this, friendsItems));
		// Done btn to add checked users to the list
		Button doneBtn = (Button) friendsDialog.findViewById(R.id.done_btn);
		UtilFunction.ButtonTypeFace(doneBtn, act.getAssets());
		doneBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Done sends invites only when something is ticked; either way the dialog closes.
				if (selectedIds.size() > 0)
					sendInvitePush();
				friendsDialog.cancel();
			}
		});
		friendsDialog.show();
	}

	/**
	 * Joins the selected values with commas in HashMap order, so {"12","7"} may become "12,7" or
	 * "7,12". One trailing comma is then trimmed. The request needs createdEvent, so it can only
	 * run after a successful create or edit.
	 */
	void sendInvitePush() {
		String token = SharedPreferenceWriter.getInstance(act).getString(
				"token");
		Iterator<String> itr = selectedIds.keySet().iterator();
		boolean flag = false;
		while (itr.hasNext()) {
			String s = itr.next();
			String value = selectedIds.get(s);
			if (!flag) {
				selectedIDsStr = value;
				flag = true;
			} else {
				selectedIDsStr = selectedIDsStr + "," + value;
			}
		}

		if (selectedIDsStr.endsWith(","))
			selectedIDsStr = selectedIDsStr.substring(0,
					selectedIDsStr.length() - 1);
		MultipartEntity reqEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			RequestBean rBean = new RequestBean();
			reqEntity.addPart("token", new StringBody(token));
			reqEntity.addPart("eventid", new StringBody(createdEvent
					.getEventId()));
			reqEntity.addPart("friend", new StringBody(selectedIDsStr));
			rBean.setActivity(act);
			rBean.setFragment(this);
			rBean.setMethodName("addUserInevent");
			rBean.setLoader(true);
			NetworkHandler networkHandler = new NetworkHandler(rBean);
			networkHandler.execute(reqEntity);
		} catch (Exception e) {
		}
	}

	/**
	 * Receives a place picked on the map. Setting mapLoaded stops arguments from replacing it
	 * later, and the address text is written after 200 ms. A null place is ignored.
	 */
	public void setVenue(GooglePlace place) {
		if (place != null) {
			mapLoaded = true;
			selectedPlace = place;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					venueEt.setText(selectedPlace.getAddress());
				}
			}, 200);

		}
	}

	/**
	 * Show Proceed Dialog
	 * */
	void showProceedDialog(final String txt, final Event event) {
		final Dialog proceedDialog = new Dialog(act);
		proceedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		proceedDialog.setContentView(R.layout.delete_confirmation_dialog);
		proceedDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		TextView tv = (TextView) proceedDialog.findViewById(R.id.tv);
		tv.setText(act.getString(R.string.proceed_dialog_title));
		UtilFunction.labelTypeFace(tv, act.getAssets());
		Button yesBtn = (Button) proceedDialog.findViewById(R.id.yes_btn);
		yesBtn.setText(act.getString(R.string.proceed));
		UtilFunction.ButtonTypeFace((Button) yesBtn, act.getAssets());
		Button noBtn = (Button) proceedDialog.findViewById(R.id.no_btn);
		noBtn.setText(act.getString(R.string.back_txt));
		UtilFunction.ButtonTypeFace((Button) noBtn, act.getAssets());

		// views listener
		yesBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (txt.equals("update")) {
					updateEvent();

				} else if (txt.equals("create")) {
					createEvent();

				} else if (txt.equals("draft")) {
					db.createDraft(event);
					if (isAdded())
						Toast.makeText(act,
								getString(R.string.toast_event_saved_as_draft),
								Toast.LENGTH_LONG).show();

					try {
						manager.popBackStack();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (txt.equals("draft_update")) {
					db.updateDraft(event);
					if (isAdded())
						Toast.makeText(act,
								getString(R.string.toast_draft_updated),
								Toast.LENGTH_LONG).show();

					try {
						manager.popBackStack();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				proceedDialog.cancel();
			}
		});
		noBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				proceedDialog.cancel();
			}
		});
		proceedDialog.show();
	}

	/**
	 * Called from the friends list adapter when an item is ticked; a repeated id replaces its own
	 * entry.
	 */
	public void addId(String id) {
		selectedIds.put(id, id);
	}

	/**
	 * Removing an id that is not present leaves the map unchanged.
	 */
	public void removeId(String id) {
		selectedIds.remove(id);
	}

}
