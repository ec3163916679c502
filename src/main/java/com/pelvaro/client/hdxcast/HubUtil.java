package com.pelvaro.client.hdxcast;

/**
 * Shared names of the hub casting code.
 */
public final class HubUtil {
	private HubUtil() {
	}

	/**
	 * Outcome of a request to start the casting app on the hub.
	 */
	public enum errorEvent {
		startSuccess,
		SSLCertUntrusted,
		InvalidSSLPort,
		InvalidResolution,
		deviceDetailFailed,
		SSLInitContextFailure,
		StartFailed,
		SslFactoryException,
	}
}
