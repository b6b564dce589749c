package com.solravex.callback;

/**
 * Callback interface for the outcome of a connection attempt.
 */
public interface StatusCallback {

	/**
	 * Invoked when the device is connected.
	 *
	 * @param status true when the device's auth level is an admin level
	 */
	void onSuccess(boolean status);

	/**
	 * Invoked when the device cannot be authenticated.
	 */
	void onFailure();
}
