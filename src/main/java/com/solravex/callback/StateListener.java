package com.solravex.callback;

/**
 * Callback interface for changes of the link state.
 */
public interface StateListener {

	void onStateChanged(boolean state);
}
