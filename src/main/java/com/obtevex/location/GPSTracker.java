package com.obtevex.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.obtevex.act.R;
import com.obtevex.network.NetworkHandler;
import com.obtevex.network.RequestBean;
import com.obtevex.sharedpreference.SharedPreferenceWriter;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Reads the device position from the GPS and network providers: the last known fix at once, then
 * each new one. Every new fix is passed on to the listener given to the constructor (if any) and,
 * while a user is logged in, uploaded with updateLocation through the activity the tracker was
 * built with, so the reply reaches that activity's getServerResponse.
 */
public class GPSTracker implements LocationListener {

	// Updates come at most every 10 seconds and only after a move of 10 metres or more.
	private static final long MIN_TIME_BW_UPDATES = 10 * 1000;
	private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

	private final Context mContext;
	private final LocationListener listener;
	private LocationManager locationManager;
	private Location location;

	/**
	 * @param listener told of each new position; may be null.
	 */
	public GPSTracker(Context context, LocationListener listener) {
		this.mContext = context;
		this.listener = listener;
		locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		startListening(LocationManager.NETWORK_PROVIDER);
		startListening(LocationManager.GPS_PROVIDER);
	}

	// Takes the provider's last known fix (the GPS one wins, as it is read last) and asks for
	// updates on the main thread. A device without the provider throws IllegalArgumentException.
	private void startListening(String provider) {
		try {
			locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES,
					MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
			Location last = locationManager.getLastKnownLocation(provider);
			if (last != null)
				location = last;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/** True when the GPS or the network provider is on. */
	public boolean canGetLocation() {
		try {
			return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
					|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** The latest known position, or null when none is known yet. */
	public Location getLocation() {
		return location;
	}

	/** Latitude of the latest known position, 0 when none is known. */
	public double getLatitude() {
		return location != null ? location.getLatitude() : 0;
	}

	/** Longitude of the latest known position, 0 when none is known. */
	public double getLongitude() {
		return location != null ? location.getLongitude() : 0;
	}

	/** Stops listening for positions. */
	public void stopUsingGPS() {
		if (locationManager != null)
			locationManager.removeUpdates(this);
	}

	/** Tells the user location is off and offers to open the location settings. */
	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
		alertDialog.setTitle(R.string.gps_settings_title);
		alertDialog.setMessage(R.string.gps_settings_message);
		alertDialog.setPositiveButton(R.string.gps_settings_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				if (!(mContext instanceof Activity))
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
		});
		alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		if (newLocation == null)
			return;
		location = newLocation;
		if (listener != null)
			listener.onLocationChanged(newLocation);
		uploadLocation(newLocation);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	private void uploadLocation(Location loc) {
		SharedPreferenceWriter writer = SharedPreferenceWriter.getInstance(mContext);
		if (!writer.getBoolean("logged_in") || !(mContext instanceof Activity))
			return;
		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			RequestBean rBean = new RequestBean();
			reqEntity.addPart("token", new StringBody(writer.getString("token")));
			reqEntity.addPart("userId", new StringBody(writer.getString("user_id")));
			reqEntity.addPart("latitude", new StringBody(String.valueOf(loc.getLatitude())));
			reqEntity.addPart("longitude", new StringBody(String.valueOf(loc.getLongitude())));
			rBean.setActivity((Activity) mContext);
			// No fragment: the reply goes to the activity's getServerResponse.
			rBean.setMethodName("updateLocation");
			rBean.setLoader(false);
			NetworkHandler networkHandler = new NetworkHandler(rBean);
			networkHandler.execute(reqEntity);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
