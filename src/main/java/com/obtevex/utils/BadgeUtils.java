/*
 * Updates the app icon's badge count through a system broadcast naming the app's package and its
 * launcher activity.
 */
package com.obtevex.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Sets the launcher icon's badge with the BADGE_COUNT_UPDATE broadcast that launchers listen for.
 * Launchers without badge support ignore it.
 */
public class BadgeUtils {

	public static void setBadge(Context context, int count) {
		String launcherClassName = getLauncherClassName(context);
		// An app with no launch activity sends nothing.
		if (launcherClassName == null) {
			return;
		}
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", launcherClassName);
		context.sendBroadcast(intent);
	}

	public static void clearBadge(Context context) {
		// Clearing sends a count of 0. It does not send a separate remove request.
		setBadge(context, 0);
	}

	static String getLauncherClassName(Context context) {
		Intent launchIntent = context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName());
		if (launchIntent == null || launchIntent.getComponent() == null) {
			return null;
		}
		return launchIntent.getComponent().getClassName();
	}
}
