package com.solravex.callback;

/**
 * Callback interface told when a batch of locations has been sent.
 */
public interface ToggleListener {

	void onToggle(boolean state);
}
