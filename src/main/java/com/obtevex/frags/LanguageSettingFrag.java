/*
 * Lets the user choose one of five languages and saves the choice under the "language" preference
 * key. onCreateView inflates the layout once and keeps it in rootView, and initViews wires the
 * views and checks the box that matches the stored value. Each checkbox's listener unchecks the
 * other four when it becomes checked, so at most one box is checked at a time. Tapping a label
 * checks its box. The save button writes the name of the first checked box and shows a toast, and
 * nothing is stored before that.
 */
package com.obtevex.frags;

import android.content.Context;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.obtevex.act.HomeAct;
import com.obtevex.act.R;
import com.obtevex.sharedpreference.SharedPreferenceWriter;
import com.obtevex.utils.UtilFunction;

public class LanguageSettingFrag extends Fragment implements View.OnClickListener {
	TextView hindiLangTv, englishLangTv, portugueseLangTv, spanishLangTv,
			chineseLangTv;
	CheckBox hindiCb, englishCb, portugueseCb, spanishCb, chineseCb;
	Button saveBtn;
	/**
	 * Refreshed on every onCreateView and used by the back label to pop the back stack.
	 */
	FragmentManager manager;
	FragmentActivity act;
	FragmentTransaction transaction;
	SharedPreferenceWriter writer;
	TextView headerTv, backTv;
	/**
	 * Kept across onCreateView calls, so the views and checkbox state survive when the fragment
	 * comes back from the back stack.
	 */
	private View rootView;

	@Override
	public void onStart() {
		super.onStart();
		 FlurryAgent.onStartSession(getActivity());
	}
	
	@Override
	public void onStop(){
		// Ends the session before super.onStop(), in reverse order to onStart, which opens it
		// after super.onStart().
		FlurryAgent.onEndSession(getActivity());
		super.onStop();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try{
			// act is set in onCreateView, which runs before this callback. Any failure while
			// hiding the keyboard is printed and ignored so the screen still opens.
			InputMethodManager imm = (InputMethodManager)act.getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		act = getActivity();
		// The first call inflates and wires the views. Later calls reuse the cached view, which
		// may still be attached to its old container.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.set_language_frag, container,
					false);
			initViews();
		} else {
			try {
				// The cached view is detached from its old parent so the framework can attach it
				// again. If there is no parent, the resulting exception is caught and printed.
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The hosting activity must be a HomeAct, because the cast below would fail otherwise.
		manager = act.getSupportFragmentManager();
		((HomeAct) act).showFooter();
		UtilFunction.hideSoftKeyboard(act, this);
		return rootView;
	}

	void initViews() {
		// The shared writer is used both to read the stored language below and to write it on
		// save.
		writer = SharedPreferenceWriter.getInstance(act);
		backTv = (TextView) rootView.findViewById(R.id.back_tv);
		UtilFunction.backTypeFace(backTv, act.getAssets());
		backTv.setOnClickListener(this);
		headerTv = (TextView) rootView.findViewById(R.id.header_tv);
		UtilFunction.titleTypeFace(headerTv, act.getAssets());
		saveBtn = (Button) rootView.findViewById(R.id.save_btn);
		UtilFunction.ButtonTypeFace(saveBtn, act.getAssets());
		saveBtn.setOnClickListener(this);

		hindiLangTv = (TextView) rootView.findViewById(R.id.hindi_lang_tv);
		hindiLangTv.setOnClickListener(this);
		UtilFunction.labelTypeFace(hindiLangTv, act.getAssets());
		englishLangTv = (TextView) rootView.findViewById(R.id.eng_lang_tv);
		englishLangTv.setOnClickListener(this);
		UtilFunction.labelTypeFace(englishLangTv, act.getAssets());
		portugueseLangTv = (TextView) rootView
				.findViewById(R.id.portuguese_lang_tv);
		portugueseLangTv.setOnClickListener(this);
		UtilFunction.labelTypeFace(portugueseLangTv, act.getAssets());
		spanishLangTv = (TextView) rootView.findViewById(R.id.spanish_lang_tv);
		spanishLangTv.setOnClickListener(this);
		UtilFunction.labelTypeFace(spanishLangTv, act.getAssets());
		chineseLangTv = (TextView) rootView.findViewById(R.id.chinese_lang_tv);
		chineseLangTv.setOnClickListener(this);
		UtilFunction.labelTypeFace(chineseLangTv, act.getAssets());

		hindiCb = (CheckBox) rootView.findViewById(R.id.hindi_cb);
		// The listener refers to checkboxes that are assigned further down. This works because no
		// box is checked programmatically until all five have been found.
		hindiCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Unchecking the others fires their listeners with isChecked false, and those do
				// nothing, so the calls never cascade.
				if (isChecked) {
					englishCb.setChecked(false);
					portugueseCb.setChecked(false);
					spanishCb.setChecked(false);
					chineseCb.setChecked(false);
				}
			}
		});
		englishCb = (CheckBox) rootView.findViewById(R.id.eng_cb);
		englishCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					hindiCb.setChecked(false);
					portugueseCb.setChecked(false);
					spanishCb.setChecked(false);
					chineseCb.setChecked(false);
				}
			}
		});
		portugueseCb = (CheckBox) rootView.findViewById(R.id.portuguese_cb);
		portugueseCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					englishCb.setChecked(false);
					hindiCb.setChecked(false);
					spanishCb.setChecked(false);
					chineseCb.setChecked(false);
				}
			}
		});
		spanishCb = (CheckBox) rootView.findViewById(R.id.spanish_cb);
		spanishCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					englishCb.setChecked(false);
					portugueseCb.setChecked(false);
					hindiCb.setChecked(false);
					chineseCb.setChecked(false);
				}
			}
		});
		chineseCb = (CheckBox) rootView.findViewById(R.id.chinese_cb);
		chineseCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					englishCb.setChecked(false);
					portugueseCb.setChecked(false);
					spanishCb.setChecked(false);
					hindiCb.setChecked(false);
				}
			}
		});

		// This runs after all five listeners are set, so checking a box here also clears the rest.
		// For example, a stored "Spanish" checks spanishCb. An empty value defaults to English,
		// and any other value leaves all boxes unchecked.
		String lang = writer.getString("language");
		if(lang.equals("Hindi")){
			hindiCb.setChecked(true);
		}else if(lang.equals("English")){
			englishCb.setChecked(true);
		}else if(lang.equals("Portuguese")){
			portugueseCb.setChecked(true);
		}else if(lang.equals("Spanish")){
			spanishCb.setChecked(true);
		}else if(lang.equals("Chinese")){
			chineseCb.setChecked(true);
		}else if(lang.equals("")){
			englishCb.setChecked(true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Hides the keyboard, then returns to the previous screen without saving.
		case R.id.back_tv:
			UtilFunction.hideSoftKeyboard(act, this);
			try {
				manager.popBackStack();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// Checks the boxes in the order Hindi, English, Portuguese, Spanish, Chinese and saves the
		// first one that is checked. If none is checked, nothing is written and no toast appears.
		case R.id.save_btn:
			if (hindiCb.isChecked()) {
				writer.writeStringValue("language", "Hindi");
				Toast.makeText(act, getString(R.string.toast_hindi_language_applied), Toast.LENGTH_LONG).show();
			} else if (englishCb.isChecked()) {
				writer.writeStringValue("language", "English");
				Toast.makeText(act, getString(R.string.toast_english_language_applied), Toast.LENGTH_LONG).show();
			} else if (portugueseCb.isChecked()) {
				writer.writeStringValue("language", "Portuguese");
				Toast.makeText(act, getString(R.string.toast_portuguese_language_applied), Toast.LENGTH_LONG).show();
			} else if (spanishCb.isChecked()) {
				writer.writeStringValue("language", "Spanish");
				Toast.makeText(act, getString(R.string.toast_spanish_language_applied), Toast.LENGTH_LONG).show();
			} else if (chineseCb.isChecked()) {
				writer.writeStringValue("language", "Chinese");
				Toast.makeText(act, getString(R.string.toast_chinese_language_applied), Toast.LENGTH_LONG).show();
			}
			break;
		// Label taps only ever check a box and never uncheck it. The box's listener then clears
		// the other four.
		case R.id.hindi_lang_tv:
			hindiCb.setChecked(true);
			break;
		case R.id.eng_lang_tv:
			englishCb.setChecked(true);
			break;
		case R.id.portuguese_lang_tv:
			portugueseCb.setChecked(true);
			break;
		case R.id.spanish_lang_tv:
			spanishCb.setChecked(true);
			break;
		case R.id.chinese_lang_tv:
			chineseCb.setChecked(true);
			break;
		}
	}

}
