/*
 * Holds the settings for one NetworkHandler call, which are read once when that task is built.
 */
package com.obtevex.network;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * What NetworkHandler needs for one call: who gets the reply, the server method, and the loader.
 */
public class RequestBean {

	/**
	 * Used as the context when it is set. It gets the reply only if no fragment is set.
	 */
	Activity activity;
	/**
	 * Gets the reply ahead of any activity, and gives its own activity as the context when no
	 * activity is set.
	 */
	Fragment fragment;
	String methodName;
	/**
	 * Read only in the constructor, so changing it after the task is built has no effect.
	 */
	boolean loader;
	boolean loaderCancelable;

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public Fragment getFragment() {
		return fragment;
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public boolean isLoader() {
		return loader;
	}

	public void setLoader(boolean loader) {
		this.loader = loader;
	}

	public boolean isLoaderCancelable() {
		return loaderCancelable;
	}

	public void setLoaderCancelable(boolean loaderCancelable) {
		this.loaderCancelable = loaderCancelable;
	}
}
