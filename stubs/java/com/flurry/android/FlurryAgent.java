/*
 * Plain stand-in for the Flurry Analytics SDK (com.flurry.android.FlurryAgent), which no package
 * registry here serves. Only the members the app calls; it sends nothing and only logs when
 * logging is enabled.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static boolean logEnabled = true;

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void init(Context context, String apiKey) {
        log("init");
    }

    public static void onStartSession(Context context) {
        log("onStartSession " + context);
    }

    public static void onEndSession(Context context) {
        log("onEndSession " + context);
    }

    private static void log(String msg) {
        if (logEnabled)
            Log.d(TAG, msg);
    }
}
