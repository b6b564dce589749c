/*
 * Stand-in for Google Play services' GoogleApiClient (a sign-in service's client) under the
 * obfuscated names the app calls: connecting tells the registered callbacks at once.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class e {

    private final List<b> callbacks = new ArrayList<>();
    private boolean connected = false;

    /** Whether the client is connected. */
    public boolean i() {
        return connected;
    }

    /** Connects and tells the registered callbacks. */
    public void e() {
        connected = true;
        for (b callback : callbacks) {
            callback.a(new Bundle());
        }
    }

    /** Disconnects. */
    public void f() {
        connected = false;
    }

    /** Registers connection callbacks. */
    public void a(b callback) {
        callbacks.add(callback);
    }

    /** Connection callbacks. */
    public interface b {
        void a(Bundle connectionHint);

        void a(int cause);
    }

    /** Builder. */
    public static class a {

        public a(Context context) {
        }

        /** Adds an API with its options. */
        public a a(Object api, Object options) {
            return this;
        }

        /** Builds the client. */
        public e b() {
            return new e();
        }
    }
}
