package com.solravex.phonegps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.firebase.server.DatabaseServer;
import com.google.firebase.iid.FirebaseInstanceId;
import com.solravex.app.TheApp;
import com.solravex.callback.SolraVexConnector;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class DeviceLinkTest extends AppTestBase {

    private LocationManager locations;

    @Before
    public void findLocationManager() {
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Connects the saved device through the app's tracker. */
    private void connect() throws Exception {
        saveLogin("{\"janedoe\":1}");
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TheApp.getLocationTracker().connectOrStart();
        waitFor("the GPS listener", () -> !shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    private static Location fix(double latitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(latitude + 100);
        fix.setTime(1000 + (long) latitude);
        return fix;
    }

    /** A GPS fix, after the tracker's minimum update interval has passed. */
    private void sendFix(Location fix) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
    }

    /** Writes under the GAPN in the fleet database, as the fleet's office does. */
    private void put(String path, String json) {
        server.write(FLEET, GAPN + "/" + path, json);
    }

    private JSONObject node(String path) {
        return (JSONObject) server.read(FLEET, GAPN + "/" + path);
    }

    /** Runs the main looper for a while. */
    private static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        waitFor("time to pass", () -> System.currentTimeMillis() >= end);
    }

    /** A host where no database answers. */
    private static String deadHost() throws Exception {
        DatabaseServer dead = new DatabaseServer();
        dead.stop();
        return dead.getHost();
    }

    @Test
    public void eachFixIsSentAndASentBatchIsCleared() throws Exception {
        connect();
        TheApp.getLocationTracker().connectOrStart();
        idle(300);
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());

        sendFix(fix(10));
        waitFor("the first fix", () -> node("DLoc/" + DRIVER) != null);
        sendFix(fix(20));
        waitFor("the second fix", () -> node("DLoc/" + DRIVER).optJSONObject("l1").optDouble("a") == 20);

        JSONObject sent = node("DLoc/" + DRIVER);
        assertEquals(1, sent.length());
        assertEquals(120, sent.getJSONObject("l1").getDouble("o"), 0);
        assertEquals(1020, sent.getJSONObject("l1").getLong("t"));
    }

    @Test
    public void failedUploadsKeepTheTenNewestFixes() throws Exception {
        connect();
        String database = System.getProperty("firebase.emulator.host");
        System.setProperty("firebase.emulator.host", deadHost());
        for (int i = 1; i <= 12; i++) {
            sendFix(fix(i));
            idle(100);
        }
        idle(500);
        System.setProperty("firebase.emulator.host", database);
        sendFix(fix(13));
        waitFor("the batch", () -> node("DLoc/" + DRIVER) != null);

        JSONObject batch = node("DLoc/" + DRIVER);
        assertEquals(10, batch.length());
        assertEquals(4, batch.getJSONObject("l1").getDouble("a"), 0);
        assertEquals(13, batch.getJSONObject("l10").getDouble("a"), 0);
    }

    @Test
    public void failedUploadTextsTheNewestFixToTheGateway() throws Exception {
        put("DCnf/" + DRIVER, "{\"sgn\":\"+15550100\"}");
        connect();
        waitFor("the gateway", () -> "+15550100".equals(TheApp.getPrefs().getString("pref_sms_gateway" + GAPN, "")));
        System.setProperty("firebase.emulator.host", deadHost());

        sendFix(fix(30));
        waitFor("the text", () -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);

        assertEquals("+15550100", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        JSONObject text = new JSONObject(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals(GAPN, text.getString("g"));
        assertEquals(0, text.getInt("t"));
        assertEquals(DRIVER, text.getString("s"));
        assertEquals(30, text.getJSONObject("d").getDouble("a"), 0);
        assertEquals(130, text.getJSONObject("d").getDouble("o"), 0);
    }

    private int logLines() {
        JSONObject log = node("DLog/" + DRIVER + "/-SolraVexConnector");
        return log == null ? 0 : log.length();
    }

    @Test
    public void deviceConfigTurnsRemoteLogOnAndOffAndStoresAndResetsTheGateway() throws Exception {
        put("DCnf/" + DRIVER, "{\"log\":true,\"sgn\":\"+15550100\",\"sin\":60000}");
        connect();
        waitFor("log lines", () -> logLines() > 0);
        waitFor("the gateway", () -> "+15550100".equals(TheApp.getPrefs().getString("pref_sms_gateway" + GAPN, "")));

        put("DCnf/" + DRIVER + "/log", "false");
        idle(500);
        int lines = logLines();
        put("DCnf/" + DRIVER + "/sgn", "\"+15550199\"");
        waitFor("the new gateway", () -> "+15550199".equals(TheApp.getPrefs().getString("pref_sms_gateway" + GAPN, "")));
        idle(300);
        assertEquals(lines, logLines());

        server.write(FLEET, GAPN + "/DCnf/" + DRIVER + "/sgn", (Object) null);
        waitFor("the reset gateway", () -> "".equals(TheApp.getPrefs().getString("pref_sms_gateway" + GAPN, null)));
    }

    @Test
    public void broadcastConfigStoresTheLatestVersion() throws Exception {
        connect();
        put("DBct/Config", "{\"ver\":\"1.1\",\"ARI\":{\"both\":true,\"url\":\"https://ari.example\"}}");

        waitFor("the version", () -> "1.1".equals(TheApp.getPrefs().getString("pref_latest_version", "")));
    }

    @Test
    public void changedStatusRequestForThisDeviceIsAnswered() throws Exception {
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(40));
        put("DCmd/" + DRIVER + "/sts", "\"{\\\"id\\\":1,\\\"deid\\\":\\\"janedoe\\\"}\"");
        connect();
        idle(300);
        put("DCmd/" + DRIVER + "/sts", "\"{\\\"id\\\":2,\\\"deid\\\":\\\"otherbus\\\"}\"");
        idle(500);
        assertNull(node("DRsp/" + DRIVER));

        put("DCmd/" + DRIVER + "/sts", "\"{\\\"id\\\":3,\\\"deid\\\":\\\"janedoe\\\"}\"");
        waitFor("the report", () -> node("DRsp/" + DRIVER) != null && node("DLoc/" + DRIVER) != null);

        JSONObject report = new JSONObject(node("DRsp/" + DRIVER).getString("png"));
        assertEquals(3, report.getLong("id"));
        assertEquals("1.0", report.getString("ver"));
        assertEquals(40, node("DLoc/" + DRIVER).getJSONObject("l1").getDouble("a"), 0);
    }

    @Test
    public void linkStateIsReportedAndTheTokenIsSent() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("dev-1");
        List<Boolean> states = new ArrayList<>();
        SolraVexConnector connector = TheApp.getGapnClient();
        connector.setConnectionListener(states::add);
        assertFalse(connector.isConnected());
        connect();

        waitFor("the link", () -> node("DLin") != null && node("DGcm/" + DRIVER) != null);
        assertTrue(node("DLin").getBoolean(DRIVER));
        assertTrue(states.contains(true));
        assertTrue(connector.isConnected());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), node("DGcm/" + DRIVER).getString("dev-1"));
    }

    @Test
    public void publicCallsWriteTheDeviceNodes() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("dev-1");
        connect();
        SolraVexConnector connector = TheApp.getGapnClient();
        connector.setDeviceValue("bat", null, 80);
        connector.setDeviceValue("net", "type", "wifi");
        connector.incrementSourceCount();
        waitFor("the first count", () -> node("DDev/" + DRIVER) != null && node("DDev/" + DRIVER).has("src"));
        connector.incrementSourceCount();
        connector.sendMacInfo(new JSONObject().put("mac", "aa:bb"));

        waitFor("the second count and the MAC", () -> node("DDev/" + DRIVER).optLong("src") == 2 && node("DMac/" + DRIVER) != null);
        assertEquals(80, node("DDev/" + DRIVER).getInt("bat"));
        assertEquals("wifi", node("DDev/" + DRIVER).getJSONObject("net").getString("type"));
        assertEquals("aa:bb", node("DMac/" + DRIVER).getJSONObject("dev-1").getString("mac"));
    }
}
