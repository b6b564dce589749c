package com.solravex.callback;

/**
 * Callback interface for the result of sending an SMS.
 */
public interface SmsResultListener {

	void onSuccess();

	void onFailure();
}
