/*
 * A settings menu whose rows each open another screen. onCreateView inflates the layout once and
 * reuses it, as ReportFrag does. initViews styles the labels, hides the language row and its
 * divider, makes this fragment the click listener for every row, and then adapts the menu for
 * guests. onClick routes each row: most swap a new fragment into the shared frame_container and
 * add it to the back stack, while the others start activities for login, the tutorial video, the
 * store listing or the tour.
 */
package com.obtevex.frags;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.obtevex.act.HomeAct;
import com.obtevex.act.LoginAct;
import com.obtevex.act.R;
import com.obtevex.act.TakeTourAct;
import com.obtevex.sharedpreference.SharedPreferenceWriter;
import com.obtevex.utils.UtilFunction;

public class SettingsFrag extends Fragment implements OnClickListener
{
	TextView headerTv, profileSettingTv, tutorialVideoTv, langSettingTv, notifSettingTv, createGroupTv, rateUsTv, takeTourTv, faqTv, reportTv;
	FragmentActivity act;
	FragmentManager manager;
	private View rootView;
	FragmentTransaction transaction;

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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		act = getActivity();

		// Because initViews runs only on first inflation, the guest adjustments reflect the login
		// state at that moment; a fragment instance reused after logging in keeps the guest
		// layout.
		if(rootView == null) {
			rootView = inflater.inflate(R.layout.settings_frag, container, false);
			initViews();
		}else {
			try {
				ViewGroup parent = (ViewGroup) rootView.getParent(); 
				parent.removeView(rootView); 
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		// The manager is refreshed on every view creation and used by onClick for all fragment
		// transactions.
		manager = act.getSupportFragmentManager();
		InputMethodManager inputManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		try {
			// getCurrentFocus() can be null; the exception is caught and only logged.
			inputManager.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}catch(Exception e) {
			e.printStackTrace();
		}
		((HomeAct)act).showFooter();
		((HomeAct)act).setSettingIconSelected();
		return rootView;
	}

	void initViews() {
		headerTv = (TextView) rootView.findViewById(R.id.header_tv);
		UtilFunction.titleTypeFace(headerTv, act.getAssets());

		profileSettingTv = (TextView) rootView.findViewById(R.id.profile_setting_tv);
		UtilFunction.labelTypeFace(profileSettingTv, act.getAssets());

		tutorialVideoTv = (TextView) rootView.findViewById(R.id.tutorial_tv);
		UtilFunction.labelTypeFace(tutorialVideoTv, act.getAssets());

		langSettingTv = (TextView) rootView.findViewById(R.id.language_setting_tv);
		// The language row and its divider are hidden, but a listener is still attached to the row
		// below.
		langSettingTv.setVisibility(View.GONE);
		rootView.findViewById(R.id.lang_set_divider_iv).setVisibility(View.GONE);
		UtilFunction.labelTypeFace(langSettingTv, act.getAssets());

		notifSettingTv = (TextView) rootView.findViewById(R.id.notif_setting_tv);
		UtilFunction.labelTypeFace(notifSettingTv, act.getAssets());

		createGroupTv = (TextView) rootView.findViewById(R.id.create_groups_tv);
		UtilFunction.labelTypeFace(createGroupTv, act.getAssets());

		rateUsTv = (TextView) rootView.findViewById(R.id.rate_us_tv);
		UtilFunction.labelTypeFace(rateUsTv, act.getAssets());

		takeTourTv = (TextView) rootView.findViewById(R.id.take_tour_tv);
		UtilFunction.labelTypeFace(takeTourTv, act.getAssets());

		faqTv = (TextView) rootView.findViewById(R.id.faq_tv);
		UtilFunction.labelTypeFace(faqTv, act.getAssets());

		reportTv = (TextView) rootView.findViewById(R.id.report_tv);
		UtilFunction.labelTypeFace(reportTv, act.getAssets());
		
		profileSettingTv.setOnClickListener(this);
		tutorialVideoTv.setOnClickListener(this);
		langSettingTv.setOnClickListener(this);
		notifSettingTv.setOnClickListener(this);
		createGroupTv.setOnClickListener(this);
		rateUsTv.setOnClickListener(this);
		takeTourTv.setOnClickListener(this);
		faqTv.setOnClickListener(this);
		reportTv.setOnClickListener(this);
		// Must run after the views are looked up, since it changes their text and visibility.
		onUserNotLoggedIn();
	}
	
	private void onUserNotLoggedIn() {
		// Guests see the profile row relabelled as a login prompt, and the notification, group and
		// report rows and their icons are hidden because those need an account.
		if(!SharedPreferenceWriter.getInstance(act).getBoolean("logged_in")) {
			profileSettingTv.setText("Login /Sign up now");
			notifSettingTv.setVisibility(View.GONE);
			createGroupTv.setVisibility(View.GONE);
			reportTv.setVisibility(View.GONE);
			rootView.findViewById(R.id.img_manage_group).setVisibility(View.GONE);
			rootView.findViewById(R.id.img_notification).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.profile_setting_tv:
			try {
				// Login state is checked again at click time, so the row opens login or the
				// profile editor according to the current value, not the one used when the layout
				// was set up.
				if(!SharedPreferenceWriter.getInstance(act).getBoolean("logged_in")) {
					Intent intent =  new Intent(act, LoginAct.class);
					intent.putExtra("notLoggedIn", "notLoggedIn");
					// CLEAR_TOP removes activities above an existing LoginAct in the task instead
					// of stacking a second one.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					act.startActivity(intent);
				}else {
					Fragment editProfileFrag = new ProfileSettingsFrag();
					// replace plus addToBackStack lets Back return here, and onCreateView then
					// reuses the kept rootView.
					transaction = manager.beginTransaction().replace(R.id.frame_container, editProfileFrag);
					transaction.addToBackStack(null);
					transaction.commit(); 
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.tutorial_tv:
			// Unlike the rating row, no fallback handles the absence of an app that can view the
			// link.
			startActivity(new Intent(Intent.ACTION_VIEW, 
					Uri.parse("https://youtu.be/dfd0jhX68JQ")));
			break;
		case R.id.language_setting_tv:
			try {
				Fragment langFrag = new LanguageSettingFrag();
				transaction = manager.beginTransaction().replace(R.id.frame_container, langFrag);
				transaction.addToBackStack(null);
				transaction.commit();
			}catch(Exception e) {
				e.printStackTrace();
			}
			break;

		case R.id.notif_setting_tv:
			try {
				Fragment notifFrag = new NotificationSettingFrag();
				transaction = manager.beginTransaction().replace(R.id.frame_container, notifFrag);
				transaction.addToBackStack(null);
				transaction.commit();
			}catch(Exception e) {
				e.printStackTrace();
			}
			break;
			
		case R.id.create_groups_tv:
			try {
				Fragment groupFrag = new CreateGroupFrag();
				transaction = manager.beginTransaction().replace(R.id.frame_container, groupFrag);
				transaction.addToBackStack(null);
				transaction.commit();
			}catch(Exception e) {
				e.printStackTrace();
			}
			break;
			
		case R.id.rate_us_tv:
			// Open the Play Store app, falling back to the web page
			Uri uri = Uri.parse("market://details?id=" + act.getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				// If no app handles the market scheme, the catch opens the web listing instead.
				startActivity(goToMarket);
			}catch(ActivityNotFoundException e)
			{
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id=" + act.getPackageName())));
			}
			
			break;
		case R.id.take_tour_tv:
			// The boolean "setting" extra is passed to the tour activity so it can tell it was
			// opened from here.
			startActivity(new Intent(act,TakeTourAct.class).putExtra("setting", true));
			break;
			
		case R.id.faq_tv:  
			try {
				Fragment faqFrag = new FAQFrag();
				transaction = manager.beginTransaction().replace(R.id.frame_container, faqFrag);
				transaction.addToBackStack(null);
				transaction.commit();
			}catch(Exception e) {
				e.printStackTrace();
			}
			break;
			
		case R.id.report_tv:
			try {
				// This opens ReportFrag, the screen that sends reports; its row is hidden for
				// guests.
				Fragment reportFrag = new ReportFrag();
				transaction = manager.beginTransaction().replace(R.id.frame_container, reportFrag);
				transaction.addToBackStack(null);
				transaction.commit();
			}catch(Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}
}
