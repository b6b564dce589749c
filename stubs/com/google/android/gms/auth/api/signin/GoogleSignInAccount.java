/*
 * Stand-in for Google Sign-In's GoogleSignInAccount: the account chosen on the device, whose name
 * is its email.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String name;

    public GoogleSignInAccount(String name) {
        this.name = name;
    }

    public String getEmail() {
        return name;
    }
}
