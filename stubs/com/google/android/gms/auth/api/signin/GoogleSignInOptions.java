/*
 * Stand-in for Google Sign-In's GoogleSignInOptions under the obfuscated names the app calls; the
 * chooser stand-in needs no options.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    /** The default sign-in options. */
    public static final GoogleSignInOptions d_3 = new GoogleSignInOptions();

    /** Builder. */
    public static class a {

        public a(GoogleSignInOptions options) {
        }

        /** Requests the email. */
        public a c() {
            return this;
        }

        /** Requests the id. */
        public a b() {
            return this;
        }

        /** Builds the options. */
        public GoogleSignInOptions d() {
            return new GoogleSignInOptions();
        }
    }
}
