/*
 * Stand-in for Volley's VolleyError under the obfuscated name the app calls; wraps
 * com.android.volley.VolleyError.
 */
package com.a.a;

import com.android.volley.VolleyError;

public class s extends Exception {

    public s(VolleyError cause) {
        super(cause);
    }
}
