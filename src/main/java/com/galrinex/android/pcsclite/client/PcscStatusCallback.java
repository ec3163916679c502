package com.galrinex.android.pcsclite.client;

/**
 * This is a class which developers use to respond to the state of the
 * connection to the remote PC/SC service.
 */
public interface PcscStatusCallback {

	/**
	 * Callback executed when the client application successfully binds to a
	 * PC/SC remote service.
	 */
	public void onPcscBound(JniPcscLite pcsc);

	/**
	 * Callback executed when the connection to the remote PC/SC service is
	 * lost.
	 * 
	 */
	public void onPcscUnbound();

	/**
     * This currently only occurs when a client attempts to bind 
     * to our Enterprise service and does not hold a valid key.
     */
	public void onPcscRefused(JniPcscLite pcsc, String reason, int errorCode);

}
