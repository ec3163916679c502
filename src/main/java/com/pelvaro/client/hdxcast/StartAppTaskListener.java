package com.pelvaro.client.hdxcast;

import android.util.Log;

/**
 * Task listener to start a new hub session
 */
class StartAppTaskListener implements StartAppListener {
	final HubScreen screen;
	final HubConnection.HubSessionListener listener;
	final int mode;

	/**
	 * Task listener to start a new hub session
	 * 
	 * @param screen
	 *            hub screen
	 * @param mode
	 *            hub connection type
	 * @param listener
	 *            session listener
	 */
	StartAppTaskListener(HubScreen screen, int mode,
			HubConnection.HubSessionListener listener) {
		this.screen = screen;
		this.mode = mode;
		this.listener = listener;
	}

	@Override
	public void onStartSuccess(int width, int height, String pin,
			String sessionKey) {
		Log.i("HubScreen", "connectHub.StartAppTask.start success");

		screen.pin = pin;

		// Only mode 0 takes the reported size, capped per axis: 2560x1440 becomes 1920x1200 and
		// 1280x720 stays as is.
		if (mode == 0)
		{
			// Cap the width/height at 1920x1200
			screen.width = width < 1920 ? width : 1920;
			screen.height = height < 1200 ? height : 1200;

		}

		// Start the socket connection on a new thread
		Thread sessionThread = new Thread(new HubSessionRunnable(this));
		sessionThread.start();

		// Old session uses alternate url for session-key
		if (screen.protocolVersion >= 16) {
			screen.sessionKey = sessionKey;
			screen.sessionId = sessionKey;
		} else {
			screen.sessionKey = screen.urls[0];
			screen.sessionId = screen.urls[0] + "/run";
		}
		screen.startHeartbeatService();
	}

	@Override
	public void onStartFailed(HubUtil.errorEvent reason) {
		// Clears casting before reporting, so listeners see the failed state.
		screen.setCasting(false);
		Log.i("HubScreen", "connectHub.StartAppTask.start failed. Reason: "
				+ reason);
		listener.onError("start displayConnector failed.");
		screen.reportError(reason);
	}
}
