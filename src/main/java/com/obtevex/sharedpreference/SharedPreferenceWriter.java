/*
 * Wraps the app's private preferences file with typed getters that give defaults and setters that
 * write at once. One shared instance is kept, tied to the application context.
 */
package com.obtevex.sharedpreference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file. Unset values read as "", false and 0.
 */
public class SharedPreferenceWriter {

	private static final String PREF_NAME = "obtevex_prefs";
	/**
	 * Replaced whenever getInstance gets a different application context. Callers should not keep
	 * old references across that change.
	 */
	private static SharedPreferenceWriter instance;
	Context mContext;
	SharedPreferences prefs;

	private SharedPreferenceWriter(Context context) {
		this.mContext = context;
		prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	// The instance is kept per application context, so a new application gets a fresh one.
	public static synchronized SharedPreferenceWriter getInstance(Context context) {
		// Falls back to the given context when it has no application context.
		Context appContext = context.getApplicationContext() != null ? context
				.getApplicationContext() : context;
		// The contexts are compared by identity, so the instance is kept only while callers give
		// the very same context object.
		if (instance == null || instance.mContext != appContext) {
			instance = new SharedPreferenceWriter(appContext);
		}
		return instance;
	}

	public String getString(String key) {
		return prefs.getString(key, "");
	}

	public boolean getBoolean(String key) {
		return prefs.getBoolean(key, false);
	}

	public int getInt(String key) {
		return prefs.getInt(key, 0);
	}

	public void writeStringValue(String key, String value) {
		// Each write opens its own edit and commits it at once. Two writes are two separate disk
		// commits, and the boolean that commit returns is ignored.
		prefs.edit().putString(key, value).commit();
	}

	public void writeBooleanValue(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public void writeIntValue(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	public void clearPreferenceValues() {
		// Removes every key, including any login values, so later reads return the defaults.
		prefs.edit().clear().commit();
	}
}
