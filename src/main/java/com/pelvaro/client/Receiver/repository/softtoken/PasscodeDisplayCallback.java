package com.pelvaro.client.Receiver.repository.softtoken;

/**
 * Callback methods used by PasscodeRefresher
 * 
 */
public interface PasscodeDisplayCallback {
	/**
	 * Return true to keep receiving updates each second; ttl is the OTP's remaining time as
	 * reported by the library.
	 */
	public boolean onPasscodeUpdate(String passcode, int ttl);
	public void onError(int code);
}
