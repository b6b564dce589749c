/*
 * Stand-in for Google Sign-In's GoogleSignInAccount: the account chosen on the device, whose name
 * is its email and its id.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String name;

    public GoogleSignInAccount(String name) {
        this.name = name;
    }

    /** The email. */
    public String c() {
        return name;
    }

    /** The id. */
    public String d() {
        return name;
    }
}
