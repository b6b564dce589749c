/*
 * Stand-in for Google Sign-In's GoogleSignInResult under the obfuscated names the app calls.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class b {

    private final Status status;
    private final GoogleSignInAccount account;

    public b(Status status, GoogleSignInAccount account) {
        this.status = status;
        this.account = account;
    }

    /** Whether sign-in succeeded. */
    public boolean c() {
        return status.c();
    }

    /** The signed-in account. */
    public GoogleSignInAccount a() {
        return account;
    }

    /** The status. */
    public Status b() {
        return status;
    }
}
