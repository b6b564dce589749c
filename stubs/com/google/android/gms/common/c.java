/*
 * Stand-in for Google Play services' availability check (a device service) under the obfuscated
 * name the app calls: Google Play services is always available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class c {

    private static final c instance = new c();

    public static c a() {
        return instance;
    }

    /** 0: Google Play services is available. */
    public int a(Context context) {
        return 0;
    }

    /** The error dialog for an error code. */
    public Dialog a(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
    }
}
