/*
 * Stand-in for Google Sign-In's entry points (a sign-in service). The sign-in intent is Android's
 * own account chooser for accounts of type com.google; the result is the account named in the
 * returned Intent.
 */
package com.google.android.gms.auth.api;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public final class Auth {

    /** The sign-in API, handed to the client builder. */
    public static final Object GOOGLE_SIGN_IN_API = new Object();

    /** The sign-in calls. */
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static class SignInApi {

        /** Signs out; nothing is kept signed in, so it always succeeds. */
        public PendingStatus signOut(GoogleApiClient client) {
            return new PendingStatus(new Status(0, null));
        }

        /** The sign-in intent: the account chooser. */
        public Intent getSignInIntent(GoogleApiClient client) {
            return AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
        }

        /** The sign-in result from the chooser's returned Intent. */
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (name == null) {
                return new GoogleSignInResult(new Status(12501, "No account chosen"), null);
            }
            return new GoogleSignInResult(new Status(0, null), new GoogleSignInAccount(name));
        }
    }

    /** A finished call's status. */
    public static class PendingStatus {

        private final Status status;

        PendingStatus(Status status) {
            this.status = status;
        }

        /** Hands the status to the callback. */
        public void setResultCallback(ResultCallback<Status> callback) {
            callback.onResult(status);
        }
    }
}
