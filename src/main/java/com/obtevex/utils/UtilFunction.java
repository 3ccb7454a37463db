/*
 * Static helpers shared by the screens: they apply bundled fonts to views, build circular map
 * marker images, open the SMS app with an invitation message, convert GMT server time strings,
 * size a list to its rows, pick the nearest point, add events to the device calendar and compute
 * distances. None of them keeps state between calls; each one works only on its arguments and the
 * context it is given.
 */
package com.obtevex.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.obtevex.act.R;
import com.obtevex.sharedpreference.SharedPreferenceWriter;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class UtilFunction {

	/**
	 * Each typeface helper loads a font from the app assets on every call and sets it on the view;
	 * createFromAsset is static, so calling it through a null variable still works.
	 */
	@SuppressWarnings("static-access")
	public static void TypeFace(EditText tv, AssetManager asm) {
		Typeface fontsStyle = null;
		fontsStyle = fontsStyle.createFromAsset(asm, "fonts/OpenSans-Regular_2.ttf");
		tv.setTypeface(fontsStyle);
	}

	@SuppressWarnings("static-access")
	public static void TypeFace(TextView tv, AssetManager asm) {
		Typeface fontsStyle = null;
		fontsStyle = fontsStyle.createFromAsset(asm, "fonts/OPENSANS-BOLD_2.TTF");
		tv.setTypeface(fontsStyle);
	}

	@SuppressWarnings("static-access")
	public static void ButtonTypeFace(Button tv, AssetManager asm) {
		Typeface fontsStyle = null;
		fontsStyle = fontsStyle.createFromAsset(asm, "fonts/OPENSANS-BOLD_2.TTF");
		tv.setTypeface(fontsStyle);
	}

	@SuppressWarnings("static-access")
	public static void titleTypeFace(TextView tv, AssetManager asm) {
		Typeface fontsStyle = null;
		fontsStyle = fontsStyle.createFromAsset(asm, "fonts/OpenSans-Semibold.ttf");
		tv.setTypeface(fontsStyle);
	}

	@SuppressWarnings("static-access")
	public static void labelTypeFace(TextView tv, AssetManager asm) {
		Typeface fontsStyle = null;
		fontsStyle = fontsStyle.createFromAsset(asm, "fonts/OpenSans-Semibold.ttf");
		tv.setTypeface(fontsStyle);
	}

	@SuppressWarnings("static-access")
	public static void backTypeFace(TextView tv, AssetManager asm) {
		Typeface fontsStyle = null;
		fontsStyle = fontsStyle.createFromAsset(asm, "fonts/OpenSans-Regular_2.ttf");
		tv.setTypeface(fontsStyle);
	}

	@SuppressWarnings("static-access")
	public static void radioTypeFace(RadioButton rb, AssetManager asm) {
		Typeface fontsStyle = null;
		fontsStyle = fontsStyle.createFromAsset(asm, "fonts/OpenSans-Semibold.ttf");
		rb.setTypeface(fontsStyle);
	}

	@SuppressWarnings("static-access")
	public static void checkboxTypeFace(CheckBox cb, AssetManager asm) {
		Typeface fontsStyle = null;
		fontsStyle = fontsStyle.createFromAsset(asm, "fonts/OpenSans-Semibold.ttf");
		cb.setTypeface(fontsStyle);
	}

	@SuppressWarnings("static-access")
	public static void headerTypeFace(TextView tv, AssetManager asm) {
		Typeface fontsStyle = null;
		fontsStyle = fontsStyle.createFromAsset(asm, "fonts/COMICBD.TTF");
		tv.setTypeface(fontsStyle);
	}

	/**
	 * Any failure, such as a fragment that has no view yet, is swallowed and the keyboard is left
	 * as it is.
	 */
	public static void hideSoftKeyboard(Activity activity, Fragment frag) {
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) activity
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(frag.getView()
					.getWindowToken(), 0);
		} catch (Exception e) {

		}
	}

	/**
	 * Builds a marker image with the text on top and the circular picture on a bubble below it.
	 */
	public static Bitmap getRoundMarker(Context context, Bitmap bitmap,
			String txt) {
		Resources resources = context.getResources();
		float scale = resources.getDisplayMetrics().density;
		Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintText.setColor(Color.BLACK);
		paintText.setStyle(Style.FILL);
		paintText.setTextSize((int) (18 * scale));
		paintText.setTypeface(Typeface.createFromAsset(context.getAssets(),
				"fonts/OPENSANS-BOLD_2.TTF"));
		paintText.setDither(true);
		Rect rectText = new Rect();
		paintText.getTextBounds(txt, 0, txt.length(), rectText);
		Bitmap bmp = getCircleBitmap(bitmap);
		// The width is the larger of the text width and the circle's width of 60 px, so short text
		// never crops the picture.
		int sz = (int) paintText.measureText(txt);
		if (sz < bmp.getWidth()) {
			sz = bmp.getWidth();
		}
		// Height is the circle's 60 px plus the text's ascent plus a 20 px margin; for an ascent
		// of 25 px that gives 105 px.
		Bitmap output = Bitmap.createBitmap(sz, bmp.getHeight()
				+ Math.abs(rectText.top) + 20, Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		canvas.drawARGB(0, 0, 0, 0);

		Bitmap image = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.bubble);
		Bitmap mutableBitmap = Bitmap.createScaledBitmap(image, sz, sz, true);

		canvas.drawText(txt, 0, Math.abs(rectText.top), paintText);
		canvas.drawBitmap(mutableBitmap, 0, rectText.height(), null);
		// Centres the circle horizontally: with sz 100 and a 60 px circle it starts at x = 20,
		// just below the text.
		canvas.drawBitmap(bmp, (sz - bmp.getWidth()) / 2, rectText.height(), null);
		return output;

	}

	/**
	 * Crops a bitmap to a 60 by 60 circle with transparent corners.
	 */
	public static Bitmap getCircleBitmap(Bitmap bitmap) {
		Bitmap output = null, bmp;
		bmp = Bitmap.createScaledBitmap(bitmap, 60, 60, false);
		output = Bitmap.createBitmap(60, 60, Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final int color = 0xffff0000;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		final RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// The red oval acts only as a mask: SRC_IN then keeps the bitmap's pixels where the oval
		// is drawn and nothing outside it, so the red itself never shows.
		canvas.drawOval(rectF, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bmp, rect, rect, paint);
		return output;
	}

	/**
	 * Opens the messaging app with every recipient and an invitation text that holds the user's
	 * name, the event name and the code.
	 */
	public static void sendSms(Context ctx,
			ArrayList<String> recepients, String eventName, String code) {
		SharedPreferenceWriter.getInstance(ctx).getString("user_name");
		String toNumbers = "";
		for (String recepientCountryCode : recepients) {
			// Each entry gets a plus sign and a trailing semicolon, so ["1555", "44777"] becomes
			// "+1555;+44777;".
			toNumbers = toNumbers + "+" + recepientCountryCode + ";";
		}
		toNumbers = toNumbers.substring(0, toNumbers.length() - 0);
		String message = SharedPreferenceWriter.getInstance(ctx).getString(
				"user_name")
				+ " has invited you for : "
				+ eventName
				+ ".\nTo view Invite details & get live directions please enter the following code in ObteVex app - Invites - Code\nYour Invitation Code : "
				+ code
				+ " ( Code is Case Sensitive)\nIf you do not have ObteVex, please download it from : Android http://market.android.com/details?id=com.obtevex.act, For iOS http://itunes.apple.com/us/app/ObteVex/id934303313 ";
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"
				+ toNumbers));
		intent.putExtra("sms_body", message);
		ctx.startActivity(intent);
	}
	
	/**
	 * The uri argument is a package name; the result is true only when the package manager finds
	 * that package.
	 */
	public static boolean appInstalledOrNot(Context context, String uri) {
		PackageManager pm = context.getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}
	
	/**
	 * The context must be an Activity, or the cast throws; the result is {width, height} in
	 * pixels.
	 */
	public static int[] getDeviceDimen(Context mContext){
		DisplayMetrics displaymetrics = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int height = displaymetrics.heightPixels;
		int width = displaymetrics.widthPixels;
		int[] dimen = { width, height };
		return dimen;
	}
	
	public static String getCurrentTopActivity(Context mContext)
	{
		ActivityManager mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for the single most recent running task and returns the class name of the activity
		// at its top.
		ActivityManager.RunningTaskInfo ar  = mActivityManager.getRunningTasks(1).get(0);
		return  ar.topActivity.getClassName().toString();
	}
	
	/**
	 * Deletes depth first, children before their directory, because a directory can only be
	 * deleted once empty.
	 */
	public static void DeleteRecursive(File fileOrDirectory) {
		try {
			if (fileOrDirectory.isDirectory())
				for (File child : fileOrDirectory.listFiles())
					DeleteRecursive(child);

			// If listFiles returns null, the exception is caught and printed, and the directory is
			// not deleted.
			fileOrDirectory.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*** convert a GMT server time string to milliseconds ***/
	public static long serverTimeToMillis(String time){

		// Stays 0 when parsing fails, so callers receive 0 for unreadable input.
		long timeInMillis = 0;
		try {
			TimeZone gmtTime = TimeZone.getTimeZone("GMT");
			SimpleDateFormat isoFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			isoFmt.setTimeZone(gmtTime);

			Date dd = isoFmt.parse(time);

			DateFormat fmt = new SimpleDateFormat();
			fmt.setTimeZone(gmtTime);
			// Round-trips the date through the default locale's short date-time pattern in GMT, so
			// the result keeps only the fields that pattern prints; milliseconds are always lost.
			timeInMillis = fmt.parse(fmt.format(dd)).getTime();

		} catch (Exception e) {
			e.printStackTrace();

		}
		return timeInMillis;
	}
	
	/*** convert a GMT server time string to the chat date format in client local time ***/
	public static String serverTimeToChatFormat(String time){
		// Stays null when the input does not match the server format.
		String newTime = null;
		
		// Server times arrive as GMT in this pattern, for example "2015-03-02 14:05:00".
		String OLD_FORMAT = "yyyy-MM-dd HH:mm:ss";
		String NEW_FORMAT = "dd MMM hh:mm a";
		
		
		SimpleDateFormat sdf = new SimpleDateFormat(OLD_FORMAT);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		SimpleDateFormat sdf1 = new SimpleDateFormat(NEW_FORMAT);
		sdf1.setTimeZone(TimeZone.getDefault());
		try {
			Date d = sdf.parse(time);
			sdf1 = new SimpleDateFormat(NEW_FORMAT);
			newTime = sdf1.format(d);

		} catch (Exception e) {
			e.printStackTrace();

		}
		return newTime;
	}
	
	/**
	 * Uses the same short-pattern round trip as serverTimeToMillis, but starts from a millisecond
	 * value instead of a string; 0 is returned on failure.
	 */
	public static long toServerTime(long millisec){
		long timeInMillis = 0;
		try {
			TimeZone gmtTime = TimeZone.getTimeZone("GMT");
			SimpleDateFormat isoFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			isoFmt.setTimeZone(gmtTime);

			Date dd = new Date(millisec);

			DateFormat fmt = new SimpleDateFormat();
			fmt.setTimeZone(gmtTime);
			timeInMillis = fmt.parse(fmt.format(dd)).getTime();

		} catch (Exception e) {
			e.printStackTrace();

		}
		return timeInMillis;
	}
	
	/**
	 * Sets a list's height to the sum of its rows so it can sit inside another scrolling view
	 * without scrolling itself.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter != null) {
			int desiredWidth = MeasureSpec.makeMeasureSpec(listView.getWidth(),
					MeasureSpec.UNSPECIFIED);
			int totalHeight = 0;
			View view = null;
			// Each row is measured with no height limit; the previous row view is passed back as
			// the convert view for the adapter to reuse.
			for (int i = 0; i < listAdapter.getCount(); i++) {
				view = listAdapter.getView(i, view, listView);
				// Only the first row gets layout params, so measure has params to read.
				if (i == 0)
					view.setLayoutParams(new ViewGroup.LayoutParams(
							desiredWidth, LayoutParams.WRAP_CONTENT));
				view.measure(desiredWidth, MeasureSpec.UNSPECIFIED);
				totalHeight += view.getMeasuredHeight();
			}
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			// Adds one divider between each pair of rows: three rows of 100 px with a 2 px divider
			// give 300 + 2 * 2 = 304 px.
			params.height = totalHeight
					+ (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
			listView.setLayoutParams(params);
			listView.requestLayout();
		}
	}
	
	/**
	 * The list must not be empty, since the first element is read before the loop.
	 */
	public static LatLng getNearestPoint(LatLng currentPoint, List<LatLng> pointsList){
		LatLng nearestPoint = pointsList.get(0);
		float[] res = new float[1];
		Location.distanceBetween(currentPoint.latitude, currentPoint.longitude, nearestPoint.latitude, nearestPoint.longitude, res);
		float prevDistance = res[0];
		// The loop also checks the first element again; because the test is strict, the earliest
		// of equally near points is kept.
		for(LatLng point : pointsList){
			float[] results = new float[1];
			Location.distanceBetween(currentPoint.latitude, currentPoint.longitude, point.latitude, point.longitude, results);
			if(results[0] < prevDistance){
				prevDistance = results[0];
				nearestPoint = point;
			}
		}
		return nearestPoint;
	}
	
	/**
	 * Inserts an event into calendar 1 of the device calendar provider, then optionally a reminder
	 * and one attendee, and returns the new event's id.
	 */
	public static long pushAppointmentsToCalender(Activity curActivity, String title, String addInfo, String place, int status, long startDate, boolean needReminder, boolean needMailService)
	{
		/***************** Event *******************/
		
		String eventUriString = "content://com.android.calendar/events";
		ContentValues eventValues = new ContentValues();
		
		eventValues.put("calendar_id", 1); // id, We need to choose from
											// our mobile for primary its 1
		eventValues.put("title", title);
		eventValues.put("description", addInfo);
		eventValues.put("eventLocation", place);

		// Every event lasts one hour: a start of 1,000,000 ms gives an end of 4,600,000 ms.
		long endDate = startDate + 1000 * 60 * 60; // For next 1hr

		eventValues.put("dtstart", startDate);
		eventValues.put("dtend", endDate);

		eventValues.put("eventStatus", status); // tentative (0),
												// confirmed (1) or
												// canceled (2)
		
				eventValues.put("hasAlarm", 1); // 0 for false, 1 for true
				String timeZone = TimeZone.getDefault().getID();
				eventValues.put("eventTimezone", timeZone);

				Uri eventUri = curActivity
						.getApplicationContext()
						.getContentResolver()
						.insert(Uri.parse(eventUriString), eventValues);
				// The provider returns the new row's URI; its last segment is the event id that
				// the reminder and attendee rows below refer to.
				long eventID = Long.parseLong(eventUri.getLastPathSegment());
				
		// The reminder alerts 5 minutes before the start.
		if(needReminder)
		{
			
			/***************** Event: Reminder(with alert) Adding reminder to event *******************/

			String reminderUriString = "content://com.android.calendar/reminders";

			ContentValues reminderValues = new ContentValues();

			reminderValues.put("event_id", eventID);
			reminderValues.put("minutes", 5); // Minutes is a integer
			reminderValues.put("method", 1); // Alert Methods: Default(0),
												// Alert(1), Email(2),
												// SMS(3)

			curActivity
					.getApplicationContext()
					.getContentResolver()
					.insert(Uri.parse(reminderUriString), reminderValues);
			
		}
		// Only one fixed attendee row is added per call.
		if (needMailService){
			/***************** Adding Attendees to the event *******************/

			String attendeesUriString = "content://com.android.calendar/attendees";

			/********
			 * To add multiple attendees need to insert ContentValues multiple
			 * times
			 ***********/
			ContentValues attendeesValues =new ContentValues();

			attendeesValues.put("event_id", eventID);
			attendeesValues.put("attendeeName", "xxxxx"); // Attendees name
			attendeesValues.put("attendeeEmail", "yyyy@gmail.com");// Attendee
																	// E
																	// mail
																	// id
			attendeesValues.put("attendeeRelationship", 0); // Relationship_Attendee(1),
															// Relationship_None(0),
															// Organizer(2),
															// Performer(3),
															// Speaker(4)
			attendeesValues.put("attendeeType", 0); // None(0), Required(1),
													// Optional(2), Resource(3)
			attendeesValues.put("attendeeStatus", 0); // NOne(0), Accepted(1),
														// Decline(2),
														// Invited(3),
														// Tentative(4)

			curActivity
					.getApplicationContext()
					.getContentResolver()
					.insert(Uri.parse(attendeesUriString), attendeesValues);
		}

		return eventID;
	}
	
	/**
	 * Great-circle distance in meters by the spherical law of cosines; the angle in degrees times
	 * 60 gives nautical miles, times 1.1515 statute miles, then kilometers and meters.
	 */
	public static long distance(double lat1, double lon1, double lat2, double lon2) {
		double theta = lon1 - lon2;
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
		dist = Math.acos(dist);
		dist = rad2deg(dist);

		// Two points on the equator one degree of longitude apart: 1 * 60 * 1.1515 = 69.09 miles,
		// then 111.19 km, rounded to about 111,189 m.
		dist = dist * 60 * 1.1515;

		dist = dist * 1.609344;//kilometer
		dist = dist * 1000;//meter
		return Math.round(dist);
	}

	/**
	 * Converts degrees to radians for the trigonometric calls in distance.
	 */
	public static double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	/**
	 * Converts the arc back to degrees, which distance then scales to miles.
	 */
	public static double rad2deg(double rad) {
		return (rad * 180.0 / Math.PI);
	}

}
