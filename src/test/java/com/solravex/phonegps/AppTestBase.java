package com.solravex.phonegps;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.firebase.client.Firebase;
import com.firebase.server.DatabaseServer;
import com.solravex.app.TheApp;
import com.solravex.callback.SolraVexConnector;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the database stand-in for each test, with the config database and a fleet database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final String CONFIG = "solravex-config";
    static final String FLEET = "fleet1";
    static final String GAPN = "G1234";
    static final String DRIVER = "janedoe";

    DatabaseServer server;
    Application app;

    @Before
    public void startDatabase() throws Exception {
        server = new DatabaseServer();
        System.setProperty("firebase.emulator.host", server.getHost());
        server.write(CONFIG, "gapns/" + GAPN, "{\"fbid\":\"" + FLEET + "\"}");
        server.write(CONFIG, "vauth/" + GAPN + "/" + DRIVER, "3");
        // A fresh app process: the connector's static root reference is not set yet.
        ReflectionHelpers.setStaticField(SolraVexConnector.class, "rootRef", null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_PHONE_STATE");
    }

    @After
    public void stopDatabase() {
        Firebase.goOffline();
        TheApp.getGapnClient().disconnect();
        server.stop();
        System.clearProperty("firebase.emulator.host");
    }

    /** Saves a login as LoginActivity does. */
    void saveLogin(String accountIds) {
        TheApp.getPrefs().edit().putString("pref_gapn", GAPN).putString("pref_driver_id" + GAPN, DRIVER)
                .putString("pref_google_account_ids", accountIds).commit();
    }

    /** Runs the main looper, its clock going on with real time, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Timed out waiting for " + what);
    }
}
