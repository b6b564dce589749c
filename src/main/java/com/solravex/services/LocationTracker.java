package com.solravex.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.solravex.app.TheApp;
import com.solravex.callback.StatusCallback;
import com.solravex.callback.ToggleListener;

import org.json.JSONObject;

import java.util.Map;

/**
 * Connects the saved device and hands each GPS fix to the connector.
 */
public class LocationTracker implements LocationListener {

	private static final long MIN_UPDATE_INTERVAL_MS = 5000;

	private final Context context;
	/**
	 * Set once the location listener is registered, so a repeated connect adds no second one.
	 */
	private boolean updatesRequested = false;

	public LocationTracker(Context context) {
		this.context = context;
	}

	/**
	 * Connects with the saved GAPN and its driver id; once connected, requests GPS updates.
	 */
	public void connectOrStart() {
		SharedPreferences prefs = TheApp.getPrefs();
		String gapn = prefs.getString("pref_gapn", "");
		String driverId = prefs.getString("pref_driver_id" + gapn, "");
		TheApp.getGapnClient().initializeConnection(gapn, driverId, new StatusCallback() {
			@Override
			public void onSuccess(boolean status) {
				requestLocationUpdates();
			}

			@Override
			public void onFailure() {
				Log.v("LocationTracker", "Device not authorised");
			}
		});
	}

	private void requestLocationUpdates() {
		if (!updatesRequested) {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_UPDATE_INTERVAL_MS, 0, this, Looper.getMainLooper());
			updatesRequested = true;
		}
	}

	/**
	 * A command changed under DCmd/<deviceKey>; its value is the JSON text of a status request.
	 */
	public void handleCommand(String key, Object value) {
		String command = value instanceof Map ? new JSONObject((Map<?, ?>) value).toString() : String.valueOf(value);
		TheApp.getGapnClient().buildCommandResponse(command);
	}

	@Override
	public void onLocationChanged(Location location) {
		TheApp.getGapnClient().addLocation(location, new ToggleListener() {
			@Override
			public void onToggle(boolean state) {
				Log.v("LocationTracker", "Locations sent");
			}
		});
	}
}
