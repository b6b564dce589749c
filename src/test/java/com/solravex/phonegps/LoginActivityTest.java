package com.solravex.phonegps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.solravex.app.TheApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class LoginActivityTest extends AppTestBase {

    /** Opens the login screen and picks the account in the chooser. */
    private LoginActivity signIn(String accountName) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowActivity.IntentForResult chooser = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(5264, chooser.requestCode);
        shadowOf(login).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName));
        return login;
    }

    private void connect(LoginActivity login, String gapn) {
        ((EditText) login.findViewById(R.id.edtGAPN)).setText(gapn);
        login.findViewById(R.id.btnConnect).performClick();
    }

    @Test
    public void pickedAccountShowsWithoutDotsAndConnectSavesLoginAndOpensMain() throws Exception {
        TheApp.getPrefs().edit().putString("pref_google_account_ids", "{\"busdriver2\":1}").commit();
        LoginActivity login = signIn("jane.doe@gmail.com");
        Spinner accounts = login.findViewById(R.id.spnEmailIds);
        assertEquals(DRIVER, accounts.getSelectedItem());
        assertTrue(login.findViewById(R.id.btnConnect).isEnabled());

        connect(login, GAPN);
        waitFor("the login to be saved", () -> GAPN.equals(TheApp.getPrefs().getString("pref_gapn", "")));

        assertEquals(DRIVER, TheApp.getPrefs().getString("pref_driver_id" + GAPN, ""));
        assertEquals("{\"busdriver2\":1,\"janedoe\":1}", TheApp.getPrefs().getString("pref_google_account_ids", ""));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unauthorisedAccountShowsWarningAndEnablesConnectAgain() throws Exception {
        LoginActivity login = signIn("john.roe@gmail.com");
        Button connectButton = login.findViewById(R.id.btnConnect);
        connect(login, GAPN);
        assertFalse(connectButton.isEnabled());

        waitFor("the warning", () -> login.getString(R.string.AuthenticationFailed)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(login.getString(R.string.Warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(connectButton.isEnabled());
        assertEquals("", TheApp.getPrefs().getString("pref_gapn", ""));
    }

    @Test
    public void tooShortGapnGetsTheFieldErrorAndDoesNotConnect() {
        LoginActivity login = signIn("jane.doe@gmail.com");
        connect(login, "G12");

        assertEquals("between 4 and 16 characters", ((EditText) login.findViewById(R.id.edtGAPN)).getError().toString());
        assertTrue(login.findViewById(R.id.btnConnect).isEnabled());
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void cancelledChooserLeavesConnectDisabled() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowActivity.IntentForResult chooser = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);

        assertFalse(login.findViewById(R.id.btnConnect).isEnabled());
    }

    @Test
    public void oldSdkListsDeviceAccountsWhenPermitted() {
        shadowOf(AccountManager.get(app)).addAccount(new Account("jane.doe@gmail.com", "com.google"));
        shadowOf(app).grantPermissions("android.permission.GET_ACCOUNTS");
        LoginActivity login = onSdk25();

        assertEquals(DRIVER, ((Spinner) login.findViewById(R.id.spnEmailIds)).getSelectedItem());
        assertTrue(login.findViewById(R.id.btnConnect).isEnabled());
    }

    @Test
    public void oldSdkWithNoDeviceAccountsShowsAnEmptyListAndConnectDisabled() {
        shadowOf(app).grantPermissions("android.permission.GET_ACCOUNTS");
        LoginActivity login = onSdk25();

        assertEquals(0, ((Spinner) login.findViewById(R.id.spnEmailIds)).getCount());
        assertFalse(login.findViewById(R.id.btnConnect).isEnabled());
    }

    @Test
    public void oldSdkAsksForAccountsAndRefusingClosesTheScreen() {
        LoginActivity login = onSdk25();
        ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        assertEquals("android.permission.GET_ACCOUNTS", request.requestedPermissions[0]);

        login.onRequestPermissionsResult(200, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(login.isFinishing());
    }

    private LoginActivity onSdk25() {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            return Robolectric.buildActivity(LoginActivity.class).setup().get();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void backWithoutSavedGapnMovesTaskToBack() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.onBackPressed();

        assertTrue(shadowOf(login).isTaskMovedToBack());
        assertFalse(login.isFinishing());
    }
}
