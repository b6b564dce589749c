package com.solravex.phonegps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solravex.app.TheApp;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTestBase {

    @Before
    public void saveLoginAndFleet() {
        saveLogin("{\"janedoe\":1,\"busdriver2\":1,\"spare3\":1}");
        server.write(FLEET, GAPN + "/Data/Vehicles",
                "{\"buses\":[{\"id\":\"janedoe\",\"route\":\"Route 7\"},{\"id\":\"busdriver2\",\"route\":\"Route 9\"}]}");
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0);
    }

    private MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static int icon(TextView check) {
        return shadowOf(check.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    /** Clicks the check's link and answers the screen it opens. */
    private static Intent followLink(MainActivity main, int checkId) {
        TextView check = main.findViewById(checkId);
        Spanned text = (Spanned) check.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(check);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void checksShowGoodOrBadAndBadOnesLinkToTheirSettings() {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        MainActivity main = startMain();

        assertEquals(R.drawable.good, icon(main.findViewById(R.id.txtGPSEnabled)));
        assertEquals(R.drawable.good, icon(main.findViewById(R.id.txtGPSMode)));
        assertEquals(R.drawable.good, icon(main.findViewById(R.id.txtAutoTime)));
        assertEquals(R.drawable.bad, icon(main.findViewById(R.id.txtAutoTimeZone)));
        assertEquals(R.drawable.bad, icon(main.findViewById(R.id.txtPowerSavingMode)));
        assertEquals(R.drawable.good, icon(main.findViewById(R.id.txtLatestVersion)));
        assertEquals(Settings.ACTION_DATE_SETTINGS, followLink(main, R.id.txtAutoTimeZone).getAction());
        assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS, followLink(main, R.id.txtPowerSavingMode).getAction());
    }

    @Test
    public void locationOffAndNewerVersionAreBadWithLinks() {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        TheApp.getPrefs().edit().putString("pref_latest_version", "1.1").commit();
        MainActivity main = startMain();

        assertEquals(R.drawable.bad, icon(main.findViewById(R.id.txtGPSEnabled)));
        assertEquals(R.drawable.bad, icon(main.findViewById(R.id.txtGPSMode)));
        assertEquals(R.drawable.bad, icon(main.findViewById(R.id.txtLatestVersion)));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, followLink(main, R.id.txtGPSEnabled).getAction());
        assertEquals("market://details?id=com.solravex.phonegps", followLink(main, R.id.txtLatestVersion).getDataString());
    }

    private static LinearLayout routes(MainActivity main) {
        return main.findViewById(R.id.layoutRouteButtonsHolder);
    }

    /** The route button for an id, after the routes are drawn. */
    private static View route(MainActivity main, String id) {
        for (int i = 0; i < routes(main).getChildCount(); i++) {
            View button = routes(main).getChildAt(i);
            if (id.equals(((TextView) button.findViewById(R.id.txtRouteId)).getText().toString())) {
                return button;
            }
        }
        throw new AssertionError("No route button " + id);
    }

    private static int background(View button) {
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    @Test
    public void routesAreNamedByBusAndSavedRouteIsGreen() throws Exception {
        MainActivity main = startMain();
        waitFor("the route buttons", () -> routes(main).getChildCount() == 3);

        assertEquals("Route 7", ((TextView) route(main, DRIVER).findViewById(R.id.txtRouteName)).getText().toString());
        assertEquals(R.drawable.shape_round_l_r_green, background(route(main, DRIVER)));
        assertEquals("Route 9", ((TextView) route(main, "busdriver2").findViewById(R.id.txtRouteName)).getText().toString());
        assertEquals(R.drawable.shape_round_l_r_grey, background(route(main, "busdriver2")));
        assertEquals(View.GONE, route(main, "spare3").findViewById(R.id.txtRouteName).getVisibility());
        assertEquals(R.drawable.shape_round_l_r_grey, background(route(main, "spare3")));
    }

    private static void tapAndConfirm(MainActivity main, String id) {
        route(main, id).performClick();
        assertEquals(main.getString(R.string.AreYouSure), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void confirmedRouteSwitchSavesItAndRedrawsItGreen() throws Exception {
        server.write(CONFIG, "vauth/" + GAPN + "/busdriver2", "1");
        MainActivity main = startMain();
        waitFor("the route buttons", () -> routes(main).getChildCount() == 3);

        tapAndConfirm(main, "busdriver2");
        waitFor("the new route", () -> "busdriver2".equals(TheApp.getPrefs().getString("pref_driver_id" + GAPN, "")));
        waitFor("the redrawn buttons", () -> background(route(main, "busdriver2")) == R.drawable.shape_round_l_r_green);
        assertEquals(R.drawable.shape_round_l_r_grey, background(route(main, DRIVER)));
    }

    @Test
    public void rejectedRouteSwitchWarnsAndKeepsTheSavedRoute() throws Exception {
        MainActivity main = startMain();
        waitFor("the route buttons", () -> routes(main).getChildCount() == 3);

        tapAndConfirm(main, "spare3");
        waitFor("the warning", () -> main.getString(R.string.AuthenticationFailed)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(DRIVER, TheApp.getPrefs().getString("pref_driver_id" + GAPN, ""));
    }

    @Test
    public void menuOpensLoginAndShowsAbout() {
        MainActivity main = startMain();

        shadowOf(main).clickMenuItem(R.id.action_change_gapn);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_about);
        assertEquals("PhoneGPS Version:  1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void startTurnsWifiOn() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        startMain();

        assertTrue(wifi.isWifiEnabled());
    }
}
