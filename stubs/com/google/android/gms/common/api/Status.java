/*
 * Stand-in for Google Play services' Status.
 */
package com.google.android.gms.common.api;

public class Status {

    private final int code;
    private final String message;

    public Status(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public String getStatusMessage() {
        return message;
    }

    public int getStatusCode() {
        return code;
    }
}
