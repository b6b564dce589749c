package com.solravex.callback;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.MutableData;
import com.firebase.client.Transaction;
import com.firebase.client.ValueEventListener;
import com.solravex.app.TheApp;
import com.solravex.location.CurrentLocation;
import com.solravex.phonegps.R;
import com.solravex.services.LocationTracker;
import com.solravex.services.MyFirebaseInstanceIDService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SolraVexConnector {

    /**
     * Static, so the root reference and the database name are shared by every instance.
     * connectDevice and initializeConnection overwrite them, and disconnect clears firebaseName
     * for all instances.
     */
    private static Firebase rootRef = null;
    private static String firebaseName;
    private final Context context;
    private final PrefStore prefStore;
    /**
     * Keyed "<firebaseName>_<accountId>", so reconnecting to the same database reuses the
     * reference and calls goOnline instead of building a new one.
     */
    private HashMap<String, Firebase> refCache = new HashMap<>();
    private boolean logEnabled;
    private String smsGateway;
    /**
     * The default is 120000 ms, two minutes. It is replaced by "sin" from the device config and
     * restored when "sin" is absent.
     */
    private long smsIntervalMs = 120000;
    /**
     * Set before an SMS send and cleared in both result callbacks, so at most one fallback SMS is
     * outstanding. Upload failures during that window send no SMS.
     */
    private boolean smsSending = false;
    private SmsSender smsSender;
    /**
     * Each child under DCnf/<deviceKey> is one setting, applied on add or change and reset on
     * removal.
     */
    private ChildEventListener configListener = new ChildEventListener() {

        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            log("SolraVexConnector", "mFirebaseConfigurationChangeListener onChildAdded " + dataSnapshot);
            if (dataSnapshot != null) {
                applyConfigValue(dataSnapshot.getKey(), dataSnapshot.getValue());
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            log("SolraVexConnector", "mFirebaseConfigurationChangeListener onChildChanged " + dataSnapshot);
            if (dataSnapshot != null) {
                applyConfigValue(dataSnapshot.getKey(), dataSnapshot.getValue());
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            log("SolraVexConnector", "mFirebaseConfigurationChangeListener onChildRemoved " + dataSnapshot);
            if (dataSnapshot != null) {
                resetConfigValue(dataSnapshot.getKey());
            }
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {
        }
    };
    /**
     * DBct is shared by every device of the account, unlike the per-device DCnf and DCmd paths.
     */
    private ChildEventListener broadcastListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            log("SolraVexConnector", "mFriebaseBroadcastListener onChildAdded " + dataSnapshot);
            if (dataSnapshot != null) {
                applyRemoteConfig(dataSnapshot.getKey(), dataSnapshot.getValue());
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            log("SolraVexConnector", "mFriebaseBroadcastListener onChildChanged " + dataSnapshot);
            if (dataSnapshot != null) {
                applyRemoteConfig(dataSnapshot.getKey(), dataSnapshot.getValue());
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            log("SolraVexConnector", "mFriebaseBroadcastListener onChildRemoved " + dataSnapshot);
            if (dataSnapshot != null) {
                resetConfig(dataSnapshot.getKey());
            }
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {
        }
    };
    /**
     * Only changes to existing children under DCmd/<deviceKey> reach the tracker. A newly added
     * command child is ignored until it changes.
     */
    private ChildEventListener commandListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            log("SolraVexConnector", "mFriebaseComamndListener onChildChanged " + dataSnapshot);
            if (dataSnapshot != null) {
                // With no tracker available the command is dropped, not kept for later.
                LocationTracker lt = TheApp.getLocationTracker();
                if (lt != null) {
                    lt.handleCommand(dataSnapshot.getKey(), dataSnapshot.getValue());

                }

            }

        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {
        }
    };
    private String connectionCredential = null;
    private String deviceKey;
    private String accountId;
    private boolean connected = false;

    private StateListener connectionListener = null;
    private String baseUrl;
    private Firebase configRef;
    private StatusCallback setupCallback;
    private long authLevel;
    private boolean ariBoth = false;
    private Firebase deviceRef;
    private String ariUrl = null;
    /**
     * Holds at most 10 locations (see addLocation). Each batch sends all of them.
     */
    private ArrayList<Location> pendingLocations = new ArrayList<>();
    /**
     * Lets only one batch request be in flight; both response callbacks clear it.
     */
    private boolean postInFlight = false;
    Handler handler = new Handler();

    public SolraVexConnector(Context ctx, String apiKey) {
        context = ctx;
        Firebase.setAndroidContext(context);
        prefStore = new PrefStore(context);
        smsSender = new SmsSender(context);
        baseUrl = ctx.getString(R.string.MoversTrackBaseUrl);
    }

    /**
     * Returns {"l1": {...}} with short keys: a latitude, o longitude and t fix time in ms. s
     * speed, d bearing and y accuracy appear only when the fix has them.
     */
    private JSONObject locationToJson(Location loc) {
        JSONObject jo = new JSONObject();
        JSONObject ja = new JSONObject();
        try {
            ja.put("a", loc.getLatitude());
            ja.put("o", loc.getLongitude());
            ja.put("t", loc.getTime());
            if (loc.hasSpeed()) ja.put("s", loc.getSpeed());
            if (loc.hasBearing()) ja.put("d", loc.getBearing());
            if (loc.hasAccuracy()) ja.put("y", loc.getAccuracy());

            jo.put("l1", ja);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jo;
    }

    /**
     * Sends every queued location as one object keyed "l1".."lN" in queue order to
     * <accountId>/DLoc/<deviceKey>.json. It does nothing while an earlier batch is pending or
     * before a device key is set.
     */
    private void postLocations(final ToggleListener i_oToggle) {
        if (!postInFlight) {
            if (deviceKey != null) {
                if (!deviceKey.isEmpty()) {
                    String targetUrl = "https://" + firebaseName + ".firebaseio.com/" + accountId + "/DLoc/" + deviceKey + ".json";
                    final JSONObject payLoad = new JSONObject();
                    for (int n = 0; n < pendingLocations.size(); n++) {
                        Location loc = pendingLocations.get(n);
                        JSONObject item = new JSONObject();
                        try {
                            item.put("a", loc.getLatitude());
                            item.put("o", loc.getLongitude());
                            item.put("t", loc.getTime());
                            if (loc.hasBearing()) item.put("d", loc.getBearing());
                            if (loc.hasAccuracy()) item.put("y", loc.getAccuracy());
                            if (loc.hasSpeed()) item.put("s", loc.getSpeed());
                            // Keys start at 1, so with 3 queued fixes the payload holds l1, l2 and
                            // l3, and l3 is the newest.
                            payLoad.put("l" + (n + 1), item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    JsonObjectRequest jsonReq;
                    jsonReq = new JsonObjectRequest(Request.Method.PUT, targetUrl, payLoad, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            postInFlight = false;
                            if (i_oToggle != null) {
                                i_oToggle.onToggle(true);
                                // The queue is cleared only when a toggle listener was passed.
                                // With a null listener the same locations stay queued and are sent
                                // again in the next batch.
                                pendingLocations.clear();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError e) {
                            postInFlight = false;
                            Log.v("SolraVexConnector", "Loc post failed  " + e.toString());

                            // The gateway is read back from preferences on every failure, so a
                            // number saved under an earlier config is used even after the
                            // in-memory field was cleared.
                            smsGateway = prefStore.getString("pref_sms_gateway" + accountId, "");
                            if (!smsSending && smsGateway != null && smsGateway.length() != 0) {
                                int len = payLoad.length();
                                if (len > 0) {
                                    try {
                                        // The key comes from the entry count, so with 3 entries
                                        // this reads "l3", the newest fix. Only that one fix goes
                                        // out by SMS, not the whole batch.
                                        JSONObject loc = payLoad.getJSONObject("l" + len);
                                        smsSending = true;
                                        smsSender.send(smsGateway, buildSmsPayload(loc), new SmsResultListener() {
                                            @Override
                                            public void onSuccess() {
                                                smsSending = false;
                                                if (i_oToggle != null) {
                                                    i_oToggle.onToggle(true);
                                                    pendingLocations.clear();
                                                }

                                            }

                                            @Override
                                            public void onFailure() {
                                                smsSending = false;

                                            }
                                        });
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }

                                }

                            }

                        }
                    });
                    // Set after the request is built and before it is queued, so a call that
                    // arrives before the response sees it and returns without sending.
                    postInFlight = true;
                    TheApp.getAjaxClient().addToRequestQueue(jsonReq);
                }

            }

        }
    }

    /**
     * Only the broadcast "Config" child is read; other keys are ignored. "ARI.both" and "ARI.url"
     * go into fields, and "ver" is stored as the preference pref_latest_version.
     */
    private void applyRemoteConfig(String key, Object value) {
        switch (key) {
            case "Config":
                HashMap<String, Object> map = (HashMap<String, Object>) value;
                if (map.containsKey("ARI")) {
                    HashMap<String, Object> ari = (HashMap<String, Object>) map.get("ARI");
                    if (ari.containsKey("both")) {
                        // A null "both" keeps the previous value.
                        Boolean z = (Boolean) ari.get("both");
                        if (z != null) {
                            ariBoth = z;
                        }
                    }
                    if (ari.containsKey("url")) {
                        ariUrl = (String) ari.get("url");
                    }
                }
                if (map.containsKey("ver")) {
                    // String.valueOf turns a numeric version such as 12 into "12".
                    String v = String.valueOf(map.get("ver"));
                    TheApp.getPrefs().edit().putString("pref_latest_version", v).commit();
                }
                break;
        }
    }

    /**
     * SMS body for one Location: {"t":0,"s":deviceKey,"d":{...}} with the same short keys. Unlike
     * buildSmsPayload it has no "g" account id.
     */
    private String locationToSmsJson(Location loc) {
        JSONObject ja = new JSONObject();
        JSONObject jo = new JSONObject();

        try {
            ja.put("a", loc.getLatitude());
            ja.put("o", loc.getLongitude());
            ja.put("t", loc.getTime());
            if (loc.hasSpeed()) ja.put("s", loc.getSpeed());
            if (loc.hasBearing()) ja.put("d", loc.getBearing());
            if (loc.hasAccuracy()) ja.put("y", loc.getAccuracy());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jo.put("t", 0);
            jo.put("s", deviceKey);
            jo.put("d", ja);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();

    }

    /**
     * Rebuilds the SMS body from an entry already in the upload payload. It copies a, o, t and the
     * optional s, d, y, and adds "g" with the account id.
     */
    private String buildSmsPayload(JSONObject loc) {
        JSONObject ja = new JSONObject();
        JSONObject jo = new JSONObject();

        try {
            ja.put("a", loc.getDouble("a"));
            ja.put("o", loc.getDouble("o"));
            ja.put("t", loc.getLong("t"));
            if (loc.has("s")) ja.put("s", loc.getDouble("s"));
            if (loc.has("d")) ja.put("d", loc.getDouble("d"));
            if (loc.has("y")) ja.put("y", loc.getDouble("y"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jo.put("g", accountId);
            jo.put("t", 0);
            jo.put("s", deviceKey);
            jo.put("d", ja);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();

    }

    /**
     * Applies one per-device setting. "log" must hold a Boolean. An empty "sgn" becomes null and
     * is not written, so a previously stored gateway stays in preferences.
     */
    private void applyConfigValue(String key, Object value) {
        switch (key) {
            case "log":
                logEnabled = (Boolean) value;
                break;
            case "sgn":
                smsGateway = (String) value;
                if ("".compareTo(smsGateway) == 0) smsGateway = null;
                if (smsGateway != null) prefStore.setString("pref_sms_gateway" + accountId, smsGateway);
                break;
        }

    }

    /**
     * Uploads one location as {"l1": {...}} to the same DLoc path as postLocations. It returns
     * that object before the request finishes, or null when loc or the device key is missing.
     */
    private JSONObject sendLocation(Location loc) {
        JSONObject jo = null;
        if (loc != null) {
            if (deviceKey != null) {
                if (!deviceKey.isEmpty()) {
                    String targetUrl = "https://" + firebaseName + ".firebaseio.com/" + accountId + "/DLoc/" + deviceKey + ".json";
                    jo = locationToJson(loc);
                    JsonObjectRequest jsonReq;
                    jsonReq = new JsonObjectRequest(Request.Method.PUT, targetUrl, jo, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError e) {
                            Log.v("SolraVexConnector", "Loc post failed  " + e.toString());

                            smsGateway = prefStore.getString("pref_sms_gateway" + accountId, null);
                            if (!smsSending && smsGateway != null) {
                                smsSending = true;
                                smsSender.send(smsGateway, locationToSmsJson(loc), new SmsResultListener() {
                                    @Override
                                    public void onSuccess() {
                                        smsSending = false;

                                    }

                                    @Override
                                    public void onFailure() {
                                        smsSending = false;
                                    }
                                });

                            }

                        }
                    });
                    TheApp.getAjaxClient().addToRequestQueue(jsonReq);
                }
            }

        }
        return jo;
    }

    /**
     * Writes the serialized report as a string under "png" to <accountId>/DRsp/<deviceKey>.json.
     * It is skipped unless the database name, account id and device key are all non-empty, and
     * failures are only logged.
     */
    private void sendResponse(JSONObject jo) {
        if (firebaseName != null && !firebaseName.isEmpty() && accountId != null && !accountId.isEmpty() && deviceKey != null && !deviceKey.isEmpty()) {
            String targetUrl = "https://" + firebaseName + ".firebaseio.com/" + accountId + "/DRsp/" + deviceKey + ".json";
            JSONObject jr = new JSONObject();
            try {
                jr.put("png", jo.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest jsonReq;
            jsonReq = new JsonObjectRequest(Request.Method.PUT, targetUrl, jr, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    //data successfully sent
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    //failure sending data
                    Log.v("SolraVexConnector", "Loc post failed  " + e.toString());
                }
            });
            TheApp.getAjaxClient().addToRequestQueue(jsonReq);

        }
    }

    /**
     * Removing "Config" restores the ARI defaults but leaves pref_latest_version as stored.
     */
    private void resetConfig(String key) {
        switch (key) {
            case "Config":
                ariUrl = null;
                ariBoth = false;
                break;
        }
    }

    /**
     * Removing "sgn" stores "" instead of deleting the key, so later reads get "" back rather than
     * their default.
     */
    private void resetConfigValue(String key) {
        switch (key) {
            case "log":
                logEnabled = false;
                break;
            case "sgn":
                smsGateway = null;
                prefStore.setString("pref_sms_gateway" + accountId, "");
                break;
        }
    }

    /**
     * Expects accountId and deviceKey to be set by initializeConnection. Listeners are removed
     * before they are added, so a repeated connect does not register them twice on the same paths.
     */
    private void connectDevice() {

        rootRef = refCache.get(firebaseName + "_" + accountId);
        if (rootRef != null) {
            rootRef.goOnline();
        } else {
            rootRef = new Firebase("https://" + firebaseName + ".firebaseio.com/" + accountId);
            refCache.put(firebaseName + "_" + accountId, rootRef);
        }

        // Only auth levels 0 and 3 count as admin.
        boolean isAdmin = authLevel == 0 || authLevel == 3;
        // This fires before any listener is attached and before the link is known to be up.
        setupCallback.onSuccess(isAdmin);
        rootRef.child("DCmd").child(deviceKey).removeEventListener(commandListener);
        rootRef.child("DCnf").child(deviceKey).removeEventListener(configListener);
        rootRef.child("DBct").removeEventListener(broadcastListener);
        deviceRef = rootRef.child("DDev").child(deviceKey);
        rootRef.child("DCmd").child(deviceKey).addChildEventListener(commandListener);
        rootRef.child("DCnf").child(deviceKey).addChildEventListener(configListener);
        rootRef.child("DBct").addChildEventListener(broadcastListener);
        // Reports link state from .info/connected and writes true to DLin/<deviceKey> each time
        // the link comes up. Each connect adds another listener here, and none is removed.
        rootRef.getRoot().child(".info").child("connected").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    connected = (Boolean) dataSnapshot.getValue();
                    if (connectionListener != null) {
                        connectionListener.onStateChanged(connected);
                    }

                    if (connected) {
                        rootRef.child("DLin").child(deviceKey).setValue(connected);
                    }

                }

            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
        MyFirebaseInstanceIDService.sendToken();
        fetchSmsConfig();

    }

    /**
     * Reads the whole DCnf/<deviceKey> node once over REST. A missing "log", "sgn" or "sin" resets
     * to false, null and 120000. The gateway, even when null, is then written to preferences.
     */
    private void fetchSmsConfig() {
        if (deviceKey != null) {
            if (!deviceKey.isEmpty()) {
                String targetUrl = "https://" + firebaseName + ".firebaseio.com/" + accountId + "/DCnf/" + deviceKey + ".json";
                JsonObjectRequest jsonReq;
                jsonReq = new JsonObjectRequest(targetUrl, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject j_oConfig) {
                        if (j_oConfig.has("log")) {
                            try {
                                logEnabled = j_oConfig.getBoolean("log");
                                log("SolraVexConnector", "mblnEnableLog " + logEnabled);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            logEnabled = false;
                        }
                        if (j_oConfig.has("sgn")) {
                            try {
                                smsGateway = j_oConfig.getString("sgn");
                                if ("".compareTo(smsGateway) == 0) smsGateway = null;
                                log("SolraVexConnector", "mstrSMSGatewayNo " + smsGateway);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            smsGateway = null;
                        }
                        prefStore.setString("pref_sms_gateway" + accountId, smsGateway);
                        if (j_oConfig.has("sin")) {
                            try {
                                // The value is taken as is; the default shows the field is in
                                // milliseconds.
                                smsIntervalMs = j_oConfig.getInt("sin");
                                log("SolraVexConnector", "mintSMSInterval " + smsIntervalMs);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            smsIntervalMs = 120000;
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                    }
                });
                TheApp.getAjaxClient().addToRequestQueue(jsonReq);
            }
        }
    }

    /**
     * Parses a command {"id":..., "deid":...}. It returns null when deid is not this device's key,
     * and also when the JSON is invalid or lacks either field. Otherwise it sends a status report
     * and returns that report with "loc" added.
     */
    public JSONObject buildCommandResponse(String command) {

        JSONObject jsResponse = null;
        try {
            JSONObject jo = new JSONObject(command);
            long id = jo.getLong("id");
            String dev = jo.getString("deid");
            // Requires deviceKey to be set.
            if (deviceKey.compareTo(dev) != 0) return null;
            jsResponse = new JSONObject();
            try {
                jsResponse.put("id", id);
                long time = Calendar.getInstance().getTimeInMillis();
                jsResponse.put("time", time);

                String deviceName = Build.MANUFACTURER
                        + " " + Build.MODEL;
                jsResponse.put("model", deviceName);
                try {
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    String version = pInfo.versionName;
                    jsResponse.put("ver", version);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                jsResponse.put("opr", manager.getNetworkOperatorName());
                jsResponse.put("wifi", TheApp.wifiManager.getWifiState());
                // Settings.Global needs API 17. Older devices report no autotime, autotimezone,
                // gpsmode or psmode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    try {
                        jsResponse.put("autotime", Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME));
                    } catch (Settings.SettingNotFoundException settingNotFoundException) {
                        settingNotFoundException.printStackTrace();
                    }
                    try {
                        jsResponse.put("autotimezone", Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE));
                    } catch (Settings.SettingNotFoundException settingNotFoundException) {
                        settingNotFoundException.printStackTrace();
                    }
                    // LOCATION_MODE exists from API 19. Before that the allowed-providers string
                    // is sent, so gpsmode is an int or a string depending on the version.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        try {
                            jsResponse.put("gpsmode", Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE));
                        } catch (Settings.SettingNotFoundException settingNotFoundException) {
                            settingNotFoundException.printStackTrace();
                        }
                    } else {
                        jsResponse.put("gpsmode", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
                    }
                    // isPowerSaveMode needs API 21.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        PowerManager pMn = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        jsResponse.put("psmode", pMn.isPowerSaveMode());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The status is sent before "loc" is added, so the DRsp write never carries the
            // location and only the returned object has it. getLastLocation also posts that same
            // location to DLoc as a side effect.
            sendResponse(jsResponse);
            try {
                jsResponse.put("loc", getLastLocation());
            } catch (JSONException e) {
                e.printStackTrace();
            }


        } catch (JSONException e) {
            e.printStackTrace();
            //ignore message with invalid content
        }
        return jsResponse;
    }


    /**
     * Detaches the three listeners and drops the cached reference, while rootRef keeps its value.
     * firebaseName is cleared even when rootRef or deviceKey is null.
     */
    public void disconnect() {
        if (rootRef != null)
            if (deviceKey != null) {
                rootRef.child("DCmd").child(deviceKey).removeEventListener(commandListener);
                rootRef.child("DCnf").child(deviceKey).removeEventListener(configListener);
                rootRef.child("DBct").removeEventListener(broadcastListener);
                refCache.remove(firebaseName + "_" + accountId);
            }
        firebaseName = null;
    }

    /**
     * Queues the fix and drops the oldest once more than 10 are held. For example, the 11th add
     * leaves fixes 2 to 11. With a root reference it posts the batch; without one it reruns setup
     * when a setup callback and a credential exist.
     */
    public void addLocation(Location i_currentLocation, ToggleListener i_oToggle) {
        if (deviceKey != null) {
            if (!deviceKey.isEmpty()) {
                pendingLocations.add(i_currentLocation);
                if (pendingLocations.size() > 10) {
                    pendingLocations.remove(0);
                }
                if (rootRef != null) {
                    if (pendingLocations.size() > 0) {
                        postLocations(i_oToggle);
                    }
                } else if (setupCallback != null && connectionCredential != null) {
                    initializeConnection(accountId, deviceKey, setupCallback);
                }
            }
        }
    }

    public void setConnectionListener(StateListener i_connectionListener) {
        connectionListener = i_connectionListener;
    }

    /**
     * Reads Data/Vehicles once; a missing node passes null to the callback. Before a root
     * reference exists, it reschedules itself every 500 ms with no limit.
     */
    public void loadVehicles(final ResultCallback callback) {
        if (rootRef != null) {
            Firebase vehicleRef = rootRef.child("Data/Vehicles");
            vehicleRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.v("SolraVexConnector", dataSnapshot.toString());
                    callback.onResult((HashMap<String, Object>) dataSnapshot.getValue());
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {

                }
            });
        } else {
            final SolraVexConnector myConn = this;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    myConn.loadVehicles(callback);
                }
            }, 500);

        }

    }

    /**
     * Always writes to logcat. When remote logging is on and a root reference exists, it also
     * pushes the line under DLog/<deviceKey>/-<tag>, stamped with 12-hour hours.
     */
    public void log(String tag, String message) {
        if (logEnabled) {
            if (rootRef != null) {
                Date date = new Date(Calendar.getInstance().getTimeInMillis());
                SimpleDateFormat sdf = new SimpleDateFormat("ddMMM hh:mm:ss.SSS");
                sdf.setTimeZone(TimeZone.getDefault());
                String formattedDate = sdf.format(date);
                rootRef.child("DLog").child(deviceKey).child("-" + tag).push().setValue(formattedDate + " : " + message);
            }
        }
        Log.v(tag, message);
    }

    /**
     * Makes two single reads on the config database. gapns/<account> supplies "fbid", the name of
     * the account's database, and vauth/<account>/<device> supplies the auth level. A non-null
     * level stores the ids and connects, and a null level calls onRejected. A null account id
     * returns at once, and cancelled reads make no callback.
     */
    public void initializeConnection(final String i_strAccountId, final String i_strDeviceKey, StatusCallback i_connectionListener) {
        if (i_strAccountId == null) return;
        configRef = new Firebase(baseUrl);
        setupCallback = i_connectionListener;
        configRef.child("gapns/" + i_strAccountId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.v("SolraVexConnector", "joConnectionCredential " + dataSnapshot);
                Map<String, String> joConnectionCredential = (Map<String, String>) dataSnapshot.getValue();
                Log.v("initializeConnection", joConnectionCredential.toString());
                firebaseName = joConnectionCredential.get("fbid");
                // rootRef is set here, before the device has been authorized.
                rootRef = new Firebase("https://" + firebaseName + ".firebaseio.com/" + i_strAccountId + "/");

                configRef.child("vauth/" + i_strAccountId + "/" + i_strDeviceKey).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Object joUserView = dataSnapshot.getValue();
                        if (joUserView != null) {
                            // The level arrives as a Long; connectDevice treats 0 and 3 as admin.
                            authLevel = (Long) joUserView;
                            accountId = i_strAccountId;
                            deviceKey = i_strDeviceKey;
                            connectDevice();

                        }
                        else {
                            setupCallback.onFailure(); //null value, cannot be authenticated for the device key supplied
                        }

                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {

                    }

                });
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

            }
        });
    }


    /**
     * With node2 null the value goes directly to DDev/<deviceKey>/<node1>. Calls made before
     * connectDevice sets deviceRef are ignored.
     */
    public void setDeviceValue(String node1, String node2, Object value) {
        if (deviceRef != null) {
            if (node2 == null) {
                deviceRef.child(node1).setValue(value);
            } else {
                deviceRef.child(node1).child(node2).setValue(value);
            }
        }

    }


    /**
     * Stores obj under the telephony device id at <accountId>/DMac/<deviceKey>.json, so entries
     * from different handsets stay apart. Nothing is sent when the id is null.
     */
    public void sendMacInfo(JSONObject obj) {
        if (deviceKey != null) {
            if (!deviceKey.isEmpty()) {
                if (firebaseName != null) {
                    if (!firebaseName.isEmpty()) {
                        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        String deviceId = manager.getDeviceId();
                        if (deviceId != null) {
                            String targetUrl = "https://" + firebaseName + ".firebaseio.com/" + accountId + "/DMac/" + deviceKey + ".json";
                            JSONObject data = new JSONObject();
                            try {
                                data.put(deviceId, obj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            JsonObjectRequest jsonReq;
                            jsonReq = new JsonObjectRequest(Request.Method.PATCH, targetUrl, data, new Response.Listener<JSONObject>() {

                                @Override
                                public void onResponse(JSONObject response) {
                                    Log.v("SolraVexConnector", "Mac post failed  " + response.toString());
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError e) {
                                    Log.v("SolraVexConnector", "Mac post failed  " + e.toString());
                                }
                            });

                            TheApp.getAjaxClient().addToRequestQueue(jsonReq);
                        }
                    }

                }

            }

        }
    }

    /**
     * Reads the current location, posts it to DLoc and returns the inner fix object. It returns an
     * empty object when no location is available.
     */
    public JSONObject getLastLocation() {
        CurrentLocation cl = new CurrentLocation(context);
        Location loc = cl.getLocation();
        JSONObject jsonLocation = sendLocation(loc);
        JSONObject jo = null;
        if (jsonLocation != null) {
            try {
                jo = jsonLocation.getJSONObject("l1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (jo == null) return new JSONObject();
        return jo;
    }

    /**
     * Stores the token under the telephony device id at <accountId>/DGcm/<deviceKey>.json. Nothing
     * is sent without an account id, a token, a device key and a device id.
     */
    public void sendToken(String i_oToken) {
        if (accountId != null) {
            if (!accountId.isEmpty()) {
                if (i_oToken != null) {
                    if (deviceKey != null) {
                        if (!deviceKey.isEmpty()) {

                            String targetUrl = "https://" + firebaseName + ".firebaseio.com/" + accountId + "/DGcm/" + deviceKey + ".json";
                            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                            String deviceId = manager.getDeviceId();
                            if (deviceId != null) {
                                JSONObject data = new JSONObject();
                                try {
                                    data.put(deviceId, i_oToken);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                                JsonObjectRequest jsonReq;
                                jsonReq = new JsonObjectRequest(Request.Method.PATCH, targetUrl, data, new Response.Listener<JSONObject>() {

                                    @Override
                                    public void onResponse(JSONObject response) {
                                        Log.v("SolraVexConnector", "Token post successful  " + response.toString());
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError e) {
                                        Log.v("SolraVexConnector", "Token post failed  " + e.toString());
                                    }
                                });

                                TheApp.getAjaxClient().addToRequestQueue(jsonReq);
                            }
                        }


                    }


                }

            }

        }

    }


    /**
     * Increments DDev/<deviceKey>/src in a transaction so concurrent increments are not lost. A
     * missing value starts at 1.
     */
    public void incrementSourceCount() {
        if (rootRef != null) {
            rootRef.child("DDev").child(deviceKey).child("src").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData i_oCount) {

                    Object value = i_oCount.getValue();
                    if (value == null) {
                        i_oCount.setValue(1);
                    } else {
                        Long aLong = (Long) value;
                        i_oCount.setValue(aLong + 1);
                    }
                    return Transaction.success(i_oCount);

                }

                @Override
                public void onComplete(FirebaseError firebaseError, boolean b, DataSnapshot dataSnapshot) {

                }
            });
        }


    }
    public boolean isConnected(){
        return connected;
    }
}
