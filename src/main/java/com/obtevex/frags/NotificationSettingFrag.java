/*
 * Shows the push notification settings screen, with a switch image that turns push on or off and a
 * radio group of three ringtones. Both values live in SharedPreferenceWriter under "push" and
 * "ring", and initViews reads them once to set up the views. A click on the switch writes "push"
 * at once, while checking a ringtone plays a preview and keeps the choice only in selectedRing
 * until the Set button writes "ring". One MediaPlayer field holds the current preview and is
 * released when the fragment is destroyed.
 */
package com.obtevex.frags;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.obtevex.act.HomeAct;
import com.obtevex.act.R;
import com.obtevex.sharedpreference.SharedPreferenceWriter;
import com.obtevex.utils.UtilFunction;

public class NotificationSettingFrag extends Fragment implements
		View.OnClickListener {
	private View rootView;
	FragmentActivity act;
	FragmentManager manager;
	FragmentTransaction transaction;
	SharedPreferenceWriter writer;
	TextView backTv, headerTv, pushTv, selectRingTv, selectedRingTv;
	ImageView pushSwitchIv;
	Button setBtn;
	RadioGroup ringGroup;
	RadioButton ring1Rb, ring2Rb, ring3Rb;
	/**
	 * Stays true while initViews checks the stored ringtone, so that programmatic check fires the
	 * listener without playing a preview; it is cleared at the end of initViews, and every later
	 * check plays sound.
	 */
	boolean firstLoad = true;
	MediaPlayer mediaPlayer;
	/**
	 * Holds "Ring1", "Ring2" or "Ring3"; the listener updates it on every check and the Set button
	 * persists it.
	 */
	String selectedRing;

	@Override
	public void onStart() {
		super.onStart();
		// Opens a Flurry analytics session each time the fragment starts; onStop ends it before
		// calling the superclass.
		FlurryAgent.onStartSession(getActivity());
	}

	@Override
	public void onStop() {
		FlurryAgent.onEndSession(getActivity());
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// The last ringtone preview is released with the screen.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Hides the soft keyboard using this fragment's view token; any failure, such as a null
		// view, is only logged.
		try {
			InputMethodManager imm = (InputMethodManager) act
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		act = getActivity();

		// The inflated view is kept in a field, so when the fragment comes back from the back
		// stack its old view, with its checks, is reused and initViews does not run again; it must
		// first be detached from its previous parent, or adding it to the new container would
		// fail.
		if (rootView == null) {

			rootView = inflater.inflate(R.layout.push_notification, container,
					false);

			initViews();

		} else {
			try {
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		manager = act.getSupportFragmentManager();

		InputMethodManager inputManager = (InputMethodManager) act
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// getCurrentFocus returns null when nothing has focus, so the resulting
		// NullPointerException is caught and logged.
		try {
			inputManager.hideSoftInputFromWindow(act.getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}

		((HomeAct) act).showFooter();

		
		UtilFunction.hideSoftKeyboard(act, this);

		return rootView;
	}

	void initViews() {
		writer = SharedPreferenceWriter.getInstance(act);

		backTv = (TextView) rootView.findViewById(R.id.back_tv);
		UtilFunction.backTypeFace(backTv, act.getAssets());
		backTv.setOnClickListener(this);

		headerTv = (TextView) rootView.findViewById(R.id.header_tv);
		UtilFunction.titleTypeFace(headerTv, act.getAssets());
	
		pushSwitchIv = (ImageView) rootView.findViewById(R.id.switch_iv);
		pushSwitchIv.setOnClickListener(this);

		setBtn = (Button) rootView.findViewById(R.id.set_btn);
		UtilFunction.ButtonTypeFace(setBtn, act.getAssets());
		setBtn.setOnClickListener(this);

		pushTv = (TextView) rootView.findViewById(R.id.push_tv);
		UtilFunction.labelTypeFace(pushTv, act.getAssets());

		// An empty stored "ring" means nothing was saved yet, and the first ringtone is used as
		// the default.
		if ((!writer.getString("ring").equals(""))) {
			selectedRing = writer.getString("ring");
		} else {
			selectedRing = "Ring1";
		}

		ringGroup = (RadioGroup) rootView.findViewById(R.id.ring_group);
		// The listener is registered before the initial check below so that check also sets the
		// selected-ringtone label; selectedRingTv is looked up before that check runs, otherwise
		// the listener would throw on the label.
		ringGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						RadioButton btn = (RadioButton) rootView
								.findViewById(checkedId);
						selectedRingTv.setText(btn.getText());

						try {
							if (btn.getId() == R.id.ring1) {
								selectedRing = "Ring1";

								// Each branch stops and releases the previous preview before
								// creating a new one, so at most one player is held at a time.
								if (!firstLoad) {
									if (mediaPlayer != null) {
										mediaPlayer.stop();
										mediaPlayer.release();
										mediaPlayer = null;
									}
									mediaPlayer = MediaPlayer.create(act,
											R.raw.galaxys5);
									mediaPlayer.start();
								}
							} else if (btn.getId() == R.id.ring2) {
								selectedRing = "Ring2";
								if (!firstLoad) {
									if (mediaPlayer != null) {
										mediaPlayer.stop();
										mediaPlayer.release();
										mediaPlayer = null;
									}
									mediaPlayer = MediaPlayer.create(act,
											R.raw.newnotific);
									mediaPlayer.start();
								}
							} else if (btn.getId() == R.id.ring3) {
								selectedRing = "Ring3";
								if (!firstLoad) {
									if (mediaPlayer != null) {
										mediaPlayer.stop();
										mediaPlayer.release();
										mediaPlayer = null;
									}
									mediaPlayer = MediaPlayer.create(act,
											R.raw.wifinotifi);
									mediaPlayer.start();
								}
							}
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}

					}
				});

		selectRingTv = (TextView) rootView.findViewById(R.id.select_ringtone_tv);
		UtilFunction.labelTypeFace(selectRingTv,
				act.getAssets());
		
		selectedRingTv = (TextView) rootView.findViewById(R.id.selected_ringtone_tv);
		UtilFunction.labelTypeFace(selectedRingTv,
				act.getAssets());
		
		ring1Rb = (RadioButton) rootView.findViewById(R.id.ring1);
		UtilFunction.radioTypeFace(ring1Rb, act.getAssets());

		ring2Rb = (RadioButton) rootView.findViewById(R.id.ring2);
		UtilFunction.radioTypeFace(ring2Rb, act.getAssets());

		ring3Rb = (RadioButton) rootView.findViewById(R.id.ring3);
		UtilFunction.radioTypeFace(ring3Rb, act.getAssets());

		// The ringtone choices can only be changed while push is on, and the switch image's
		// selected state mirrors the stored flag.
		if (writer.getBoolean("push")) {
			pushSwitchIv.setSelected(true);
			ring1Rb.setEnabled(true);
			ring2Rb.setEnabled(true);
			ring3Rb.setEnabled(true);
		} else {
			pushSwitchIv.setSelected(false);
			pushSwitchIv.setSelected(false);
			ring1Rb.setEnabled(false);
			ring2Rb.setEnabled(false);
			ring3Rb.setEnabled(false);
		}

		if (selectedRing.equals("Ring1")) {
			ring1Rb.setChecked(true);
		} else if (selectedRing.equals("Ring2")) {
			ring2Rb.setChecked(true);
		} else if (selectedRing.equals("Ring3")) {
			ring3Rb.setChecked(true);
		} else if (selectedRing.equals("")) {
			ring1Rb.setChecked(true);
		}
		// From here on, a check made by the user plays a preview.
		firstLoad = false;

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

		case R.id.switch_iv:
			// Toggles the switch and stores the new "push" value at once, enabling or disabling
			// the ringtone buttons to match.
			if (pushSwitchIv.isSelected()) {
				pushSwitchIv.setSelected(false);
				writer.writeBooleanValue("push", false);
				ring1Rb.setEnabled(false);
				ring2Rb.setEnabled(false);
				ring3Rb.setEnabled(false);
			} else {
				pushSwitchIv.setSelected(true);
				writer.writeBooleanValue("push", true);
				ring1Rb.setEnabled(true);
				ring2Rb.setEnabled(true);
				ring3Rb.setEnabled(true);
			}
			break;
		case R.id.set_btn:
			// The ringtone choice reaches preferences only here, so leaving through back after
			// trying other tones leaves the stored value unchanged.
			writer.writeStringValue("ring", selectedRing);
			if (selectedRing.equals("Ring1")) {
				Toast.makeText(act, getString(R.string.toast_ring1_selected),
						Toast.LENGTH_SHORT).show();
			} else if (selectedRing.equals("Ring2")) {
				Toast.makeText(act, getString(R.string.toast_ring2_selected),
						Toast.LENGTH_SHORT).show();
			} else if (selectedRing.equals("Ring3")) {
				Toast.makeText(act, getString(R.string.toast_ring3_selected),
						Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

}
