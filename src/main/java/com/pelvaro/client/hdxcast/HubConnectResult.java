/*
 * Carries the outcome of starting a hub session: the size, pin and session key on success, or an
 * error reason on failure.
 */
package com.pelvaro.client.hdxcast;

class HubConnectResult {
	HubConnectResult(boolean success, int width, int height, String pin,
			String sessionKey) {
		this.success = success;
		this.width = width;
		this.height = height;
		this.pin = pin;
		this.sessionKey = sessionKey;
		error = HubUtil.errorEvent.startSuccess;
	}

	static HubConnectResult failure(HubUtil.errorEvent e) {
		return new HubConnectResult(e);
	}

	/**
	 * A failure result has zero size and an empty pin, and its sessionKey stays null.
	 */
	private HubConnectResult(HubUtil.errorEvent e) {
		success = false;
		error = e;
		height = 0;
		width = 0;
		pin = "";
	}

	boolean success;
	/**
	 * The error reason
	 */
	HubUtil.errorEvent error;
	int width;
	int height;
	String pin;
	/**
	 * The session key of the hub session
	 */
	String sessionKey;
}
