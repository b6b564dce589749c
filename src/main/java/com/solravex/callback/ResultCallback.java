package com.solravex.callback;

import java.util.HashMap;

/**
 * Callback interface for delivering the results of a task.
 */
public interface ResultCallback {

	/**
	 * Invoked when a task's result is ready.
	 *
	 * @param result the task's result values
	 */
	void onResult(HashMap<String, Object> result);
}
