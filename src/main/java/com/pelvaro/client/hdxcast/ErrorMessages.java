/*
 * Collects the string resource ids that the casting code shows, as int constants that a caller
 * turns into text with a Context.
 */
package com.pelvaro.client.hdxcast;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

/**
 * String resources that the casting code shows in toasts, the certificate prompt and the
 * heartbeat notification.
 */
public final class ErrorMessages {
	/**
	 * The private constructor leaves the class as a holder of constants only.
	 */
	private ErrorMessages() {
	}

	public static final int sessionStarted = R.string.hub_session_started;
	public static final int sslError = R.string.hub_ssl_error;
	public static final int connectionError = R.string.hub_connection_error;
	public static final int sslCertUntrusted = R.string.hub_ssl_cert_untrusted;
	public static final int invalidSslPort = R.string.hub_invalid_ssl_port;
	public static final int invalidResolution = R.string.hub_invalid_resolution;
	public static final int deviceDetailFailed = R.string.hub_device_detail_failed;
	public static final int sslInitContextFailure = R.string.hub_ssl_init_context_failure;
	public static final int startFailed = R.string.hub_start_failed;
	public static final int sslFactoryException = R.string.hub_ssl_factory_exception;
	/**
	 * The five prompt ids cover a title, a message and three button labels named positive, neutral
	 * and negative.
	 */
	public static final int titleRes = R.string.hub_cert_prompt_title;
	public static final int messageRes = R.string.hub_cert_prompt_message;
	public static final int positiveRes = R.string.hub_cert_prompt_trust;
	public static final int neutralRes = R.string.hub_cert_prompt_once;
	public static final int negativeRes = R.string.hub_cert_prompt_cancel;
	public static final int notificationContentText = R.string.hub_casting_notification;
}
