package com.solravex.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;

import com.solravex.ajax.AjaxClient;
import com.solravex.callback.SolraVexConnector;
import com.solravex.phonegps.R;
import com.solravex.phonegps.WifiApController;
import com.solravex.services.LocationTracker;

/**
 * The application: creates the shared preferences, clients and tracker that the screens use.
 */
public class TheApp extends Application {

	public static WifiManager wifiManager;
	/**
	 * Null where the device lacks the hotspot methods.
	 */
	public static WifiApController wifiToggle;

	private static SharedPreferences prefs;
	private static SolraVexConnector gapnClient;
	private static AjaxClient ajaxClient;
	private static LocationTracker locationTracker;

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = getSharedPreferences(getString(R.string.AppIdentifier), Context.MODE_PRIVATE);
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiToggle = WifiApController.create(wifiManager);
		ajaxClient = new AjaxClient(this);
		gapnClient = new SolraVexConnector(this, null);
		locationTracker = new LocationTracker(this);
	}

	public static SharedPreferences getPrefs() {
		return prefs;
	}

	public static SolraVexConnector getGapnClient() {
		return gapnClient;
	}

	public static AjaxClient getAjaxClient() {
		return ajaxClient;
	}

	public static LocationTracker getLocationTracker() {
		return locationTracker;
	}

	/**
	 * Turns Wi-Fi on when it is off.
	 */
	public static void enableWifi() {
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
	}
}
