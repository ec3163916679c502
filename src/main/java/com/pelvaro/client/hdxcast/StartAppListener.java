/*
 * Callback for the outcome of starting a hub session.
 */
package com.pelvaro.client.hdxcast;

public interface StartAppListener {
	void onStartSuccess(int width, int height, String pin, String sessionKey);

	void onStartFailed(HubUtil.errorEvent reason);
}
