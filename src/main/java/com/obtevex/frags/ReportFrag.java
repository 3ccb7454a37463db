/*
 * A screen for sending a bug report or a suggestion about a chosen area of the app, with free
 * message text. onCreateView inflates the layout once and reuses it; initViews wires two radio
 * groups whose listeners keep the reportType and reportFor fields current and sets their defaults.
 * A submit click with non-blank text calls sendBugReport, which builds a multipart form from
 * stored credentials, those fields and the message, and hands it to NetworkHandler together with
 * this fragment. getServerResponse handles the JSON reply by clearing the text and showing a
 * toast, or by showing the server's error.
 */
package com.obtevex.frags;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.obtevex.act.HomeAct;
import com.obtevex.act.R;
import com.obtevex.network.NetworkConnect;
import com.obtevex.network.NetworkHandler;
import com.obtevex.network.RequestBean;
import com.obtevex.sharedpreference.SharedPreferenceWriter;
import com.obtevex.utils.UtilFunction;

import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportFrag extends Fragment implements OnClickListener {

	TextView backTv, headerTv;
	Button submitBtn;
	RadioGroup reportTypeGroup, reportForGroup;
	FragmentActivity act;
	FragmentTransaction transaction;
	RadioButton bugReportRb, suggestionRb, MapRb, chatRb, searchRb, othersRb;
	FragmentManager manager;
	EditText reportEt;
	SharedPreferenceWriter writer;
	/**
	 * These become the reportType and reportFor form parts. They are seeded in initViews and
	 * overwritten only by the radio listeners, so they keep the last choice while rootView is
	 * reused.
	 */
	String reportType, reportFor;
	private View rootView;
	
	/**
	 * Each start opens an analytics session for the host activity, and onStop closes it before the
	 * fragment stops.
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
		// Hiding fails with an exception if getView() is null at this point; the catch keeps that
		// from crashing the screen.
		try {
			InputMethodManager imm = (InputMethodManager) act
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		act = getActivity();

		// The inflated view survives the fragment returning from the back stack, so typed text and
		// radio choices persist. A view can have only one parent, so a reused view must first be
		// detached from its old container or adding it again would throw.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.bug_report, container, false);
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
		try {
			// getCurrentFocus() may return null when nothing has focus; the resulting exception is
			// caught and only logged.
			inputManager.hideSoftInputFromWindow(act.getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		((HomeAct) act).showFooter();
		((HomeAct) act).setSettingIconSelected();
		UtilFunction.hideSoftKeyboard(act, this);
		return rootView;
	}

	void initViews() {
		// The footer is hidden while the keyboard is up so it does not sit above it.
		final View activityRootView = rootView.findViewById(R.id.main);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// As in InviteFrag: the listener outlives this screen and must not show the footer over another.
						if (!isVisible())
							return;
						try {
							Rect r = new Rect();
							activityRootView.getWindowVisibleDisplayFrame(r);
							// A large gap between root and visible frame means the soft keyboard is shown
							int heightDiff = activityRootView.getRootView()
									.getHeight() - (r.bottom - r.top);
							// Worked example: root height 1920 and a visible frame from 0 to 1100
							// gives 820, so the footer hides; a frame from 0 to 1860 gives 60, so
							// it shows.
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
		writer = SharedPreferenceWriter.getInstance(act);
		backTv = (TextView) rootView.findViewById(R.id.back_tv);
		UtilFunction.backTypeFace(backTv, act.getAssets());
		backTv.setOnClickListener(this);
		headerTv = (TextView) rootView.findViewById(R.id.header_tv);
		UtilFunction.titleTypeFace(headerTv, act.getAssets());

		submitBtn = (Button) rootView.findViewById(R.id.submit_btn);
		UtilFunction.ButtonTypeFace(submitBtn, act.getAssets());
		submitBtn.setOnClickListener(this);

		reportTypeGroup = (RadioGroup) rootView
				.findViewById(R.id.report_type_rg);
		reportTypeGroup
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {

						// Any checked id other than the bug option is treated as a suggestion.
						if (checkedId == R.id.bug_report_rb)
							reportType = "Bug";
						else
							reportType = "Suggesstion";

					}
				});

		reportForGroup = (RadioGroup) rootView.findViewById(R.id.report_for_rg);
		reportForGroup
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {

						// The value sent is the button's visible label, so changing the label text
						// changes what the server receives.
						RadioButton btn = (RadioButton) rootView
								.findViewById(checkedId);
						reportFor = btn.getText().toString();
					}
				});

		bugReportRb = (RadioButton) rootView.findViewById(R.id.bug_report_rb);
		UtilFunction.radioTypeFace(bugReportRb, act.getAssets());
		suggestionRb = (RadioButton) rootView.findViewById(R.id.suggestion_rb);
		UtilFunction.radioTypeFace(suggestionRb, act.getAssets());
		MapRb = (RadioButton) rootView.findViewById(R.id.map_rb);
		UtilFunction.radioTypeFace(MapRb, act.getAssets());
		chatRb = (RadioButton) rootView.findViewById(R.id.chat_rb);
		UtilFunction.radioTypeFace(chatRb, act.getAssets());
		searchRb = (RadioButton) rootView.findViewById(R.id.search_rb);
		UtilFunction.radioTypeFace(searchRb, act.getAssets());
		othersRb = (RadioButton) rootView.findViewById(R.id.others_rb);
		UtilFunction.radioTypeFace(othersRb, act.getAssets());

		reportEt = (EditText) rootView.findViewById(R.id.report_et);
		UtilFunction.TypeFace(reportEt, act.getAssets());

		// These defaults are sent if the user submits without touching either group.
		reportType = "Bug";
		reportFor = MapRb.getText().toString();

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

		case R.id.submit_btn:
			UtilFunction.hideSoftKeyboard(act, this);

			// Trimming means a whitespace-only message gets the toast instead of a request.
			if(reportEt.getText().toString().trim().length() > 0)
				sendBugReport();
			else {
				// getString needs an attached fragment, hence the isAdded check.
				if(isAdded() && act != null) {
					Toast.makeText(act, getString(R.string.toast_no_message), Toast.LENGTH_LONG).show();
				}
			}
			break;
		}
	}

	private void sendBugReport() {
		String userId = writer.getString("user_id");

		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			RequestBean rBean = new RequestBean();
			reqEntity.addPart("token", new StringBody(writer.getString("token")));
			reqEntity.addPart("userId", new StringBody(userId));
			reqEntity.addPart("reportType", new StringBody(reportType));
			reqEntity.addPart("reportFor", new StringBody(reportFor));
			// Only the message is given an explicit UTF-8 charset; the other parts use the
			// StringBody default.
			reqEntity.addPart("reportMessage", new StringBody(reportEt.getText().toString(), Charset.forName("UTF-8")));

			rBean.setActivity(act);
			rBean.setFragment(this);
			// This method name matches the requestKey that getServerResponse checks before
			// treating a reply as a sent report.
			rBean.setMethodName("bugReport");
			rBean.setLoader(true);
			NetworkHandler networkHandler = new NetworkHandler(rBean);
			// The request runs asynchronously, so this method returns before any reply; the loader
			// flag asks the handler to show progress meanwhile.
			networkHandler.execute(reqEntity);
		} catch (Exception e) {
			// StringBody construction can throw an encoding exception; it is logged and nothing is
			// sent.
			e.printStackTrace();
		}
	}

	public void getServerResponse(JSONObject jsonResponseData) {
		try {
			// A null reply skips to the network-error toast; the status check ignores case.
			if (jsonResponseData != null && jsonResponseData.getString(
					"status").equalsIgnoreCase("SUCCESS")) {
				if (!jsonResponseData.isNull("requestKey")) {
					if (jsonResponseData.getString("requestKey")
							.equalsIgnoreCase("bugReport")) {
						reportEt.setText("");
						
						// The toast follows the radio state when the reply arrives, not when the
						// report was sent; with neither checked no toast appears.
						if(bugReportRb.isChecked()) {
							if(isAdded() && act != null) {
								Toast.makeText(act, getString(R.string.toast_bug_report_sent), Toast.LENGTH_LONG).show();
							}
						}else if(suggestionRb.isChecked()) {
							if(isAdded() && act != null) {
								Toast.makeText(act, getString(R.string.toast_suggestion_sent), Toast.LENGTH_LONG).show();
							}
						}
						
					}

				}

			}else {
				if (jsonResponseData != null) {
					if(isAdded() && act != null) {
						// The server's message is shown; if the reply has no "message" key,
						// getString throws and the catch below only logs it.
						NetworkConnect.showFailureDialog(act, jsonResponseData.getString("message"), "Error");
					}
				} else {
					if(isAdded() && act != null) {
						Toast.makeText(act, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
