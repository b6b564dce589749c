/*
 * Stand-in for Google Play services' GoogleApiAvailability (a device service): Google Play
 * services is always available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /** 0: Google Play services is available. */
    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode != 0;
    }

    /** The error dialog for an error code. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
    }
}
