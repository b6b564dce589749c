package com.solravex.ajax;

import android.content.Context;

import com.a.a.a.k;
import com.a.a.l;
import com.a.a.m;

public class AjaxClient {

	private Context context;
	private m queue;

	public AjaxClient(Context context) {
		this.context = context;
	}

	/**
	 * Built from the stored context on the first call; every later call returns that same
	 * instance.
	 */
	public m getQueue() {
		if (queue == null) {
			queue = k.a(context);
		}
		return queue;
	}

	public <T> void addToRequestQueue(l<T> req) {
	    req.a("Ajax");
		getQueue().a(req);
	}
}
