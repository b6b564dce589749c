package com.solravex.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known fix.
 */
public class CurrentLocation {

	private final Context context;

	public CurrentLocation(Context context) {
		this.context = context;
	}

	/**
	 * The last GPS fix, else the last network fix; null when there is none.
	 */
	public Location getLocation() {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return location;
	}
}
