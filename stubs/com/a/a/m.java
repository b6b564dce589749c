/*
 * Stand-in for Volley's RequestQueue under the obfuscated name the app calls; hands on to
 * com.android.volley.RequestQueue (Volley 1.2.1).
 */
package com.a.a;

import com.android.volley.RequestQueue;

public class m {

    private final RequestQueue queue;

    public m(RequestQueue queue) {
        this.queue = queue;
    }

    /** Adds the request to the queue. */
    public <T> l<T> a(l<T> req) {
        queue.add(req.request);
        return req;
    }
}
