/*
 * Stand-in for Google Play services' GoogleApiAvailability (a device service): Google Play
 * services is always available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability extends c {

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return a(context);
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode != 0;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return a(activity, errorCode, requestCode);
    }
}
