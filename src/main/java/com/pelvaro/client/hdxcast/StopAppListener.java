/*
 * Callback telling whether a stop session request succeeded.
 */
package com.pelvaro.client.hdxcast;

public interface StopAppListener {
	void onStopSucceeded();

	void onStopFailed();
}
