/*
 * Stand-in for Volley's JsonObjectRequest under the obfuscated name the app calls; hands on to
 * com.android.volley.toolbox.JsonObjectRequest (Volley 1.2.1).
 */
package com.a.a.a;

import com.a.a.l;
import com.a.a.n;
import com.a.a.s;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class h extends l<JSONObject> {

    /** method is Volley's: 0 GET, 1 POST, 2 PUT, 3 DELETE, 7 PATCH. */
    public h(int method, String url, JSONObject body, n.b<JSONObject> listener, n.a errorListener) {
        super(new JsonObjectRequest(method, url, body, listener::a, error -> errorListener.a(new s(error))));
    }

    /** GET when body is null, else POST. */
    public h(String url, JSONObject body, n.b<JSONObject> listener, n.a errorListener) {
        super(new JsonObjectRequest(url, body, listener::a, error -> errorListener.a(new s(error))));
    }
}
