/*
 * Shows the user's profile, with name, mobile number and picture read from SharedPreferenceWriter,
 * plus a back link and an edit link. onCreateView inflates the layout once and initViews binds the
 * views. Each onResume then refills the fields from preferences, so values changed in
 * EditProfileFrag appear when the user comes back. A non-empty "user_img_url" is passed with this
 * fragment to ImageDownloader, and setProfilePic places a bitmap into the rounded image view;
 * without a URL a placeholder drawable is shown.
 */
package com.obtevex.frags;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.obtevex.act.HomeAct;
import com.obtevex.act.R;
import com.obtevex.sharedpreference.SharedPreferenceWriter;
import com.obtevex.utils.ImageDownloader;
import com.obtevex.utils.MLRoundedImageView;
import com.obtevex.utils.UtilFunction;

public class ProfileSettingsFrag extends Fragment implements
		View.OnClickListener {
	private View rootView;
	FragmentActivity act;
	FragmentManager manager;
	FragmentTransaction transaction;
	SharedPreferenceWriter writer;

	TextView backTv, headerTv, editTv;
	EditText nameEt, mobileEt;
	MLRoundedImageView profilePicIv;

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
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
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

		// The view is inflated only once and reused when the fragment returns from the back stack,
		// after it is detached from its old parent, which would otherwise refuse the re-add.
		if (rootView == null) {

			rootView = inflater.inflate(R.layout.profile_frag, container, false);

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
		((HomeAct) act).setSettingIconSelected();
		return rootView;
	}

	@Override
	public void onResume() {
		// Runs on every resume, not only the first, so the mobile number and picture follow any
		// edit made in the meantime.
		updateUI();

		UtilFunction.hideSoftKeyboard(act, this);

		// The name field is filled 100 ms after resume from the "user_name" preference, through a
		// fresh lookup in rootView, rather than in updateUI.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				EditText nameEt = (EditText) rootView
						.findViewById(R.id.name_et);
				nameEt.setText(SharedPreferenceWriter.getInstance(act)
						.getString("user_name"));
			}
		}, 100);

		super.onResume();
	}

	void initViews() {
		writer = SharedPreferenceWriter.getInstance(act);

		backTv = (TextView) rootView.findViewById(R.id.back_tv);
		UtilFunction.backTypeFace(backTv, act.getAssets());
		backTv.setOnClickListener(this);

		headerTv = (TextView) rootView.findViewById(R.id.header_tv);
		UtilFunction.titleTypeFace(headerTv, act.getAssets());

		editTv = (TextView) rootView.findViewById(R.id.edit_tv);
		editTv.setOnClickListener(this);

		nameEt = (EditText) rootView.findViewById(R.id.name_et);
		UtilFunction.TypeFace(nameEt, act.getAssets());

		mobileEt = (EditText) rootView.findViewById(R.id.mobile_et);
		UtilFunction.TypeFace(mobileEt, act.getAssets());

		profilePicIv = (MLRoundedImageView) rootView.findViewById(R.id.profile_pic_iv);

	}

	void updateUI() {

		mobileEt.setText(writer.getString("user_mobile"));

		// Both a null and an empty URL fall back to the placeholder picture.
		if (writer.getString("user_img_url") != null
				&& !writer.getString("user_img_url").equals("")) {

			ImageDownloader imageLoader = new ImageDownloader(act, this,
					writer.getString("user_img_url"), true);
			imageLoader.execute();
		} else {
			profilePicIv.setImageResource(R.drawable.dummy_profile_pic);
		}
	}

	public void setProfilePic(Bitmap bmp) {
		// A null bitmap is ignored, leaving whatever image is already shown.
		if (bmp != null) {
			try {
				profilePicIv.setImageBitmap(bmp);
			} catch (Exception e) {
				e.printStackTrace();
			}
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
		case R.id.edit_tv:
			// Adding to the back stack lets back return here, where the kept view is reused and
			// onResume reloads the saved profile.
			transaction = manager.beginTransaction().replace(
					R.id.frame_container, new EditProfileFrag());
			transaction.addToBackStack(null);
			transaction.commit();
			break;
		default:
			break;
		}
	}

}
