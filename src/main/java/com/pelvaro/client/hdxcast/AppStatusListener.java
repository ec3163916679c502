/*
 * Callback for the result of a session status check: running, not running, or failed.
 */
package com.pelvaro.client.hdxcast;

public interface AppStatusListener {
	void onRunning();

	void onNotRunning();

	void onError();
}
