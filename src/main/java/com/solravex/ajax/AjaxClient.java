/*
 * Lazily builds one Volley request queue from the stored context on first use, then tags each
 * added request "Ajax" before queuing it, so all of them share a tag that can be used to cancel
 * them as a group.
 */
package com.solravex.ajax;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class AjaxClient {

	private Context context;
	private RequestQueue queue;

	public AjaxClient(Context context) {
		this.context = context;
	}

	public RequestQueue getQueue() {
		if (queue == null) {
			queue = Volley.newRequestQueue(context);
		}
		return queue;
	}

	public <T> void addToRequestQueue(Request<T> req) {
	    req.setTag("Ajax");
		getQueue().add(req);
	}
}
