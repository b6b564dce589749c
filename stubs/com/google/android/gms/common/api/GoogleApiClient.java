/*
 * Stand-in for Google Play services' GoogleApiClient (a sign-in service's client): connecting
 * tells the registered callbacks at once.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    private boolean connected = false;

    public boolean isConnected() {
        return connected;
    }

    /** Connects and tells the registered callbacks. */
    public void connect() {
        connected = true;
        for (ConnectionCallbacks callback : callbacks) {
            callback.onConnected(new Bundle());
        }
    }

    public void disconnect() {
        connected = false;
    }

    public void registerConnectionCallbacks(ConnectionCallbacks callback) {
        callbacks.add(callback);
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public static class Builder {

        public Builder(Context context) {
        }

        /** Adds an API with its options. */
        public Builder addApi(Object api, Object options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
