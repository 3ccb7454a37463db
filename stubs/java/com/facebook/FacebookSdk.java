/*
 * Plain stand-in for the Facebook Android SDK (com.facebook.FacebookSdk), which no package
 * registry here serves. Only the member the app calls; it does nothing.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
    }
}
