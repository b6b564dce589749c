/*
 * Stand-in for Volley's Request under the obfuscated name the app calls; hands on to
 * com.android.volley.Request (Volley 1.2.1).
 */
package com.a.a;

import com.android.volley.Request;

public class l<T> {

    protected final Request<T> request;

    protected l(Request<T> request) {
        this.request = request;
    }

    /** Sets the request's tag. */
    public l<T> a(Object tag) {
        request.setTag(tag);
        return this;
    }
}
