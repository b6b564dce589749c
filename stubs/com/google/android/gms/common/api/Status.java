/*
 * Stand-in for Google Play services' Status under the obfuscated member names the app calls.
 */
package com.google.android.gms.common.api;

public class Status {

    private final int code;
    private final String message;

    public Status(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** Whether the call succeeded. */
    public boolean c() {
        return code == 0;
    }

    /** The status message. */
    public String a() {
        return message;
    }

    /** The status code. */
    public int d() {
        return code;
    }
}
