package com.pelvaro.client.hdxcast;

/**
 * success false means the request failed; status then is "".
 */
public class AppStatusResult {
	public boolean success;
	/**
	 * The state of the session, e.g. "running"
	 */
	public String status;

	public AppStatusResult(boolean success, String status) {
		this.success = success;
		this.status = status;
	}
}
