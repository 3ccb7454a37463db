/*
 * Initializes the Facebook SDK and the Flurry agent, with Flurry logging turned off, once when the
 * app process starts. It also holds an activity reference that callers set and read.
 */
package com.obtevex.act;

import android.app.Activity;
import android.app.Application;

import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;

public class ObteVexApplication extends Application {

	private final String FLURRY_API_KEY="YOUR_FLURRY_API_KEY";
	
	
	private Activity mCurrentActivity = null;

	@Override
	public void onCreate() {

		super.onCreate();
		FacebookSdk.sdkInitialize(getApplicationContext());

		FlurryAgent.setLogEnabled(false);
		FlurryAgent.init(this, FLURRY_API_KEY);
		
	}

	public Activity getCurrentActivity() {

		return mCurrentActivity;
	}

	public void setCurrentActivity(Activity mCurrentActivity) {

		this.mCurrentActivity = mCurrentActivity;
	}


}
