/*
 * Main screen that checks device readiness and lets the user pick a route. onCreate checks Google
 * Play services and the saved GAPN and driver ID. If either is missing it sends the user to
 * LoginActivity; otherwise it turns off the access point, enables Wi-Fi and starts the location
 * tracker. Each onResume refreshes a checklist of device settings (location, automatic time and
 * zone, power saving, app version), each with a good or bad icon and, when bad, a tappable link.
 * It then loads vehicles and draws one button per saved account ID; confirming a button calls
 * login, which reconnects and stores that route.
 */
package com.solravex.phonegps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.solravex.app.TheApp;
import com.solravex.callback.ResultCallback;
import com.solravex.callback.StatusCallback;
import com.solravex.dialog.DialogHelper;
import com.solravex.services.LocationTracker;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /*Android TextView elements*/
    private TextView             autoTimeView;
    private TextView             autoTimeZoneView;
    private TextView             gpsModeView;
    private TextView             gpsEnabledView;
    private TextView             powerSavingView;
    private TextView             latestVersionView;
    private TextView             gapnView;
    /**
     * Taken from TheApp in onCreate and read by most methods afterwards; holds pref_gapn,
     * pref_driver_id suffixed with the GAPN, pref_google_account_ids and pref_latest_version.
     */
    private SharedPreferences    prefs;
    /**
     * Null until the first login; login creates it and both of its callbacks close it through
     * dismissProgress.
     */
    private ProgressDialog       progressDialog;

    /**
     * Bus entries keyed by their "id", rebuilt from each loadVehicles result. showRoutes reads it to
     * label buttons with the "route" name.
     */
    private JSONObject busesById;
    /**
     * Route whose button gets the green background; set from the stored driver ID in onCreate and
     * from the confirmed route after a successful login.
     */
    private String selectedRouteId;
    /**
     * JSON object text whose keys become the route buttons; an empty string makes showRoutes open
     * LoginActivity instead of drawing anything.
     */
    private String googleAccountIds;

    public MainActivity() {
    }

    /*********************************************************************************************
     * UI FUNCTIONALITY
     * *********************************************************************************************/

    private void dismissProgress() {
        // Any exception from dismiss is swallowed, so a failing dismiss cannot abort the login
        // callback that calls it.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Shows the GAPN and requests the bus list. A null result leaves the screen as it was.
     */
    private void loadRoutes(String gapn) {
        gapnView.setText(gapn);
        // The client hands back a map, which is wrapped in a JSONObject so the buses array can be
        // read with the org.json getters.
        TheApp.getGapnClient().loadVehicles(new ResultCallback() {
            @Override
            public void onResult(HashMap<String, Object> returnValues) {
                if (returnValues != null) {
                    JSONObject result = new JSONObject(returnValues);

                    try {
                        JSONArray allBuses = result.getJSONArray("buses");

                        busesById = new JSONObject();
                        // Each bus is indexed by its id string, so a later entry with the same id
                        // replaces the earlier one; an entry that is not an object or has no id is
                        // logged and skipped without stopping the loop.
                        for (int i = 0; i < allBuses.length(); i++) {
                            try {
                                JSONObject currentBusInfo = allBuses.getJSONObject(i);
                                String id = currentBusInfo.getString("id");

                                busesById.put(id, currentBusInfo);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Reached only when the buses array was read; a result without it logs the
                        // exception and skips the redraw.
                        showRoutes();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    busesById = new JSONObject();
                }
            }
        });
    }

    private void showRoutes(){
        JSONObject googleIdsJsonObject = null;

        // No stored account IDs means there is nothing to list, so the login screen is opened
        // instead.
        if (googleAccountIds.isEmpty()) {
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            try {
                // Text that fails to parse leaves the object null, so no buttons are drawn and the
                // old ones stay on screen.
                googleIdsJsonObject = new JSONObject(googleAccountIds);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (googleIdsJsonObject != null && googleIdsJsonObject.length() > 0) {
                LinearLayout routeButtonsHolder = findViewById(R.id.layoutRouteButtonsHolder);
                // Old buttons are removed first so that repeated resumes and logins do not stack
                // duplicates.
                routeButtonsHolder.removeAllViews();
                LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                @SuppressWarnings("ConstantConditions") Iterator<String> iterator = googleIdsJsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();

                    // Inflated without a parent; the view is attached by addView below.
                    LinearLayout eachView = (LinearLayout) inflater.inflate(R.layout.list_item_routes_info, null);
                    TextView txtRouteName = eachView.findViewById(R.id.txtRouteName);
                    TextView txtRouteId = eachView.findViewById(R.id.txtRouteId);
                    LinearLayout layout = eachView.findViewById(R.id.layoutRoot);

                    // A key with no matching bus hides the route name and shows only the ID.
                    if (busesById != null && busesById.has(key)) {
                        try {
                            txtRouteName.setText(busesById.getJSONObject(key).getString("route"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        txtRouteName.setVisibility(View.GONE);
                    }

                    txtRouteId.setText(key);
                    routeButtonsHolder.addView(eachView);

                    // compareTo returns zero only for identical strings, so with keys 12 and 7 and
                    // selected route 7 the first button is grey and the second green.
                    if (key.compareTo(selectedRouteId) == 0) {
                        layout.setBackgroundResource(R.drawable.shape_round_l_r_green);
                    } else {
                        layout.setBackgroundResource(R.drawable.shape_round_l_r_grey);
                    }

                    eachView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The ID is read back from the tapped view's text, which was set to
                            // the key when the button was built.
                            final String clickedRouteId = ((TextView) v.findViewById(R.id.txtRouteId)).getText().toString();

                            DialogHelper.showConfirmDialog(MainActivity.this, getString(R.string.AreYouSure), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The GAPN is read from preferences at confirm time, not taken
                                    // from the value loadRoutes displayed.
                                    String gapn = prefs.getString("pref_gapn", "");

                                    login(gapn, clickedRouteId);
                                }
                            });

                        }
                    });
                }
            }
        }
    }

    private void showAppVersion() {
        try {
            @SuppressWarnings("ConstantConditions") final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
            PackageInfo packageInfo = getPackageManager().getPackageInfo(appPackageName, 0);
            // Built as a leading space, the app name, two spaces, V. and the version name; the
            // version name is also compared below.
            String versionAppName = " " + getString(R.string.app_name) + "  V. " + packageInfo.versionName;

            Spannable wordtoSpan = new SpannableString(versionAppName);
            // The span starts right after the name, so for " App  V. 1.2" only "  V. 1.2" is drawn
            // at half size.
            wordtoSpan.setSpan(new RelativeSizeSpan(0.50f), (" " + getString(R.string.app_name)).length(), versionAppName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            setTitle(wordtoSpan);

            final String latestVersion = TheApp.getPrefs().getString("pref_latest_version", "");
            String currentVersion = packageInfo.versionName;
            final String textForReactive = getString(R.string.AppIsOfLatestVersion) + " " + latestVersion;

            // Plain string comparison, so any difference, older or newer, counts as out of date;
            // an empty stored latest version shows the good icon.
            if (!latestVersion.isEmpty() && latestVersion.compareTo(currentVersion) != 0) {
                latestVersionView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bad, 0, 0, 0);
                Spannable spans = Spannable.Factory.getInstance().newSpannable(textForReactive);
                spans.setSpan(new ClickableSpan() {
                    public void onClick(View widget) {
                        try {
                            // The market scheme targets an installed store app; when nothing
                            // handles it, ActivityNotFoundException falls back to the web page for
                            // the same package.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                }, 0, textForReactive.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                latestVersionView.setLinksClickable(true);
                // LinkMovementMethod is what delivers taps to the ClickableSpan; without it the
                // text would not respond.
                latestVersionView.setMovementMethod(LinkMovementMethod.getInstance());
                latestVersionView.setText(spans);
            } else {
                latestVersionView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.good, 0, 0, 0);
                latestVersionView.setText(textForReactive);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void checkLocationSettings(){
        int currentapiVersion = Build.VERSION.SDK_INT;

        try {
            // LOCATION_MODE is read only from KitKat on; on older devices both location rows stay
            // as the layout left them.
            if (currentapiVersion >= Build.VERSION_CODES.KITKAT) {
                // If the setting is missing, SettingNotFoundException skips both rows.
                int locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
                final String enableLocationText = getString(R.string.LocationServiceEnabled);
                if(locationMode == Settings.Secure.LOCATION_MODE_OFF){
                    gpsEnabledView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bad, 0, 0, 0);
                    Spannable spans = Spannable.Factory.getInstance().newSpannable(enableLocationText);
                    spans.setSpan(new ClickableSpan() {
                        public void onClick(View widget) {
                            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(myIntent);
                        }
                    }, 0, enableLocationText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    gpsEnabledView.setLinksClickable(true);
                    gpsEnabledView.setMovementMethod(LinkMovementMethod.getInstance());
                    gpsEnabledView.setText(spans);
                }else {
                    gpsEnabledView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.good, 0, 0, 0);
                    gpsEnabledView.setText(enableLocationText);
                }

                final String locationModeText = getString(R.string.LocationModeSetAsHighAccuracy);
                // Any mode other than high accuracy, off included, marks this row bad, so with
                // location off both rows link to the location settings.
                if(locationMode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                    gpsModeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bad, 0, 0, 0);
                    Spannable spans = Spannable.Factory.getInstance().newSpannable(locationModeText);
                    spans.setSpan(new ClickableSpan() {
                        public void onClick(View widget) {
                            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(myIntent);
                        }
                    }, 0, locationModeText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    gpsModeView.setLinksClickable(true);
                    gpsModeView.setMovementMethod(LinkMovementMethod.getInstance());
                    gpsModeView.setText(spans);
                }else {
                    gpsModeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.good, 0, 0, 0);
                    gpsModeView.setText(locationModeText);
                }

            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void checkPowerSaving(){
        // isPowerSaveMode is called only from Lollipop on; below that the row is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            final String message = getString(R.string.PowerSavingModeIsDisabled);

            if (!powerManager.isPowerSaveMode()) {
                powerSavingView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.good, 0, 0, 0);
                powerSavingView.setText(message);
            }else {
                powerSavingView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bad, 0, 0, 0);
                Spannable spans = Spannable.Factory.getInstance().newSpannable(message);
                spans.setSpan(new ClickableSpan() {
                    public void onClick(View widget) {
                        Intent myIntent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
                        startActivity(myIntent);
                    }
                }, 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                powerSavingView.setLinksClickable(true);
                powerSavingView.setMovementMethod(LinkMovementMethod.getInstance());
                powerSavingView.setText(spans);
            }
        }
    }

    private void checkAutoTime() {
        // Settings.Global is read only from Jelly Bean MR1 on. Each setting has its own try, so a
        // missing time setting still lets the zone row update; a nonzero value means enabled.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                final String autoTimeString = getString(R.string.AutoTimeEnabled);
                if(Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME) != 0) {
                    autoTimeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.good, 0, 0, 0);
                    autoTimeView.setText(autoTimeString);
                }else {
                    autoTimeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bad, 0, 0, 0);
                    Spannable spans = Spannable.Factory.getInstance().newSpannable(autoTimeString);
                    spans.setSpan(new ClickableSpan() {
                        public void onClick(View widget) {
                            Intent myIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
                            startActivity(myIntent);
                        }
                    }, 0, autoTimeString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    autoTimeView.setLinksClickable(true);
                    autoTimeView.setMovementMethod(LinkMovementMethod.getInstance());
                    autoTimeView.setText(spans);
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            try {
                final String autoTimeZoneString = getString(R.string.AutoTimeZoneEnabled);
                if (Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME_ZONE) != 0) {
                    autoTimeZoneView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.good, 0, 0, 0);
                    autoTimeZoneView.setText(autoTimeZoneString);
                }else {
                    autoTimeZoneView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bad, 0, 0, 0);
                    Spannable spans = Spannable.Factory.getInstance().newSpannable(autoTimeZoneString);
                    spans.setSpan(new ClickableSpan() {
                        public void onClick(View widget) {
                            Intent myIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
                            startActivity(myIntent);
                        }
                    }, 0, autoTimeZoneString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    autoTimeZoneView.setLinksClickable(true);
                    autoTimeZoneView.setMovementMethod(LinkMovementMethod.getInstance());
                    autoTimeZoneView.setText(spans);
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private void checkPlayServices() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode		   = googleApiAvailability.isGooglePlayServicesAvailable(getApplicationContext());

        // Zero means available; other codes show a resolution dialog with request code 0, and only
        // when the user can fix the problem.
        if (resultCode != 0) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                googleApiAvailability.getErrorDialog(this, resultCode, 0).show();
            }
        }
    }

    public void login(final String gapn, final String clickedRouteId) {
        // Not cancelable, so the screen stays blocked until one of the connection callbacks
        // dismisses it.
        progressDialog = ProgressDialog.show(MainActivity.this, getString(R.string.PleaseWait), getString(R.string.Connecting), true);
        progressDialog.setCancelable(false);

        // Any existing connection is dropped before connecting with the new GAPN and route.
        TheApp.getGapnClient().disconnect();
        TheApp.getGapnClient().initializeConnection(gapn, clickedRouteId, new StatusCallback() {
            @Override
            public void onFailure() {
                dismissProgress();
                DialogHelper.showAlertDialog(MainActivity.this, getString(R.string.Warning), getString(R.string.AuthenticationFailed), 0, null);
            }

            @SuppressLint("ApplySharedPref")
            @Override
            public void onSuccess(boolean returnValue) {
                SharedPreferences.Editor editor = prefs.edit();
                // The key is suffixed with the GAPN, so GAPN abc stores under pref_driver_idabc,
                // the same concatenation onCreate uses to read it back.
                editor.putString("pref_driver_id" + gapn, clickedRouteId);
                editor.putString("pref_gapn", gapn);
                // commit writes synchronously, so both values are stored before the tracker starts
                // and the routes reload.
                editor.commit();
                dismissProgress();
                LocationTracker mLocationTracker = TheApp.getLocationTracker();
                if (mLocationTracker != null) {
                    mLocationTracker.connectOrStart();
                }
                // Set before loadRoutes so the redrawn buttons paint the newly chosen route green.
                selectedRouteId = clickedRouteId;
                loadRoutes(gapn);
            }
        });
    }

    /*********************************************************************************************
     * ACTIVITY LIFE CYCLE
     * *********************************************************************************************/

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);

        autoTimeView      = findViewById(R.id.txtAutoTime);
        autoTimeZoneView  = findViewById(R.id.txtAutoTimeZone);
        powerSavingView   = findViewById(R.id.txtPowerSavingMode);
        gpsModeView       = findViewById(R.id.txtGPSMode);
        gpsEnabledView    = findViewById(R.id.txtGPSEnabled);
        latestVersionView = findViewById(R.id.txtLatestVersion);
        gapnView          = findViewById(R.id.txtGAPN);

        // Must be assigned before the checks below and before onResume, which reads it.
        prefs = TheApp.getPrefs();

        checkPlayServices();

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // Checked a second time; any failure shows the error dialog with request code 10 and skips
        // the rest of setup.
        int resultCode	   = googleApiAvailability.isGooglePlayServicesAvailable(this);

        if (resultCode != 0) {
            googleApiAvailability.getErrorDialog(this, resultCode, 10).show();
        } else {
            String gapn          = prefs.getString("pref_gapn", "");
            String driverId      = prefs.getString("pref_driver_id" + gapn, "");
            googleAccountIds = prefs.getString("pref_google_account_ids", "");

            // Both the GAPN and its driver ID must be stored; otherwise the login screen opens and
            // this activity finishes.
            if (!driverId.isEmpty() && !gapn.isEmpty()) {
                selectedRouteId = driverId;
                // The access point is switched off before Wi-Fi is enabled; the toggle may be
                // null, in which case this step is skipped.
                if (TheApp.wifiToggle != null && TheApp.wifiToggle.isApEnabled()) {
                    TheApp.wifiToggle.setApEnabled(false);
                }

                TheApp.enableWifi();

                // TheApp may return no tracker, so it is started only when present.
                LocationTracker mLocationTracker = TheApp.getLocationTracker();
                if (mLocationTracker != null) {
                    mLocationTracker.connectOrStart();
                }
            } else {
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                MainActivity.this.finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the action menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.actions_menu_main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean baseValue = true;

        // Items handled here return true; unknown items fall through to the superclass result.
        switch (item.getItemId()) {
            case R.id.action_change_gapn:
                // Opens LoginActivity without finishing this one, so on return onResume reloads
                // using whatever pref_gapn then holds.
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                startActivity(intent);
                break;
            case R.id.action_help:
                break;
            case R.id.action_about:
                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    String message = getString(R.string.app_name) + " Version:  " + packageInfo.versionName;
                    DialogHelper.showAlertDialog(MainActivity.this, getString(R.string.About), message, 0, null);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            default:
                baseValue = super.onOptionsItemSelected(item);
                break;
        }

        return baseValue;
    }

    /**
     * The checks rerun on every resume because the user may have changed settings through the
     * links, then routes reload for the stored GAPN.
     */
    protected void onResume() {
        checkLocationSettings();
        checkAutoTime();
        checkPowerSaving();
        showAppVersion();
        String gapn = prefs.getString("pref_gapn", "");
        loadRoutes(gapn);

        super.onResume();
    }
}
