/*
 * Stand-in for Google Play services' ResultCallback under the obfuscated name the app calls.
 */
package com.google.android.gms.common.api;

public interface j<R> {

    void a(R result);
}
