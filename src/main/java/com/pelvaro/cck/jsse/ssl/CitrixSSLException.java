/*
 * An SSLException that can carry a native SSL status code. checkStatus turns any non-zero status
 * returned by a native call into this exception with that code attached, and lets zero pass
 * silently.
 */
package com.pelvaro.cck.jsse.ssl;

import javax.net.ssl.SSLException;

public class CitrixSSLException extends SSLException
{

	/**
	 * The peer's close_notify alert was received.
	 */
	public static final int ALERT_CLOSE_NOTIFY_RECEIVED = 43;

	/**
	 * not enough data received to proceed
	 */
	public static final int MESSAGE_INCOMPLETE = 20;

	public static final int SSL_STATUS_RENEGOTIATE = 1;

	// sslsdk status
	public static final int SSL_STATUS_SUCCESS = 0;

	public static final int SSL_STATUS_UNABLE_TO_GET_ISSUER_CERT = 62;

	public static final int SSL_STATUS_UNABLE_TO_GET_ISSUER_CERT_LOCALLY = 61;

	/**
	 * Callers pass a native return value straight in; checkStatus(62) throws an exception whose
	 * getRelatedSslsdkStatus() returns 62.
	 */
	public static void checkStatus(int status) throws CitrixSSLException
	{
		if (status != SSL_STATUS_SUCCESS)
		{
			throw new CitrixSSLException("Status check failed (status " + status + ")", null, status);
		}
	}

	/** SSLSDK status code, if any, prompting for this exception */
	private int relatedSslsdkStatus = SSL_STATUS_SUCCESS;

	/**
	 * The constructors without a status leave it at SSL_STATUS_SUCCESS, so 0 means no status was
	 * attached.
	 */
	public CitrixSSLException(String message)
	{
		super(message);
	}

	public CitrixSSLException(String message, Throwable cause, int sslsdkStatus)
	{
		super(message, cause);
		this.relatedSslsdkStatus = sslsdkStatus;
	}

	public CitrixSSLException(Throwable cause)
	{
		super(cause);
	}

	public int getRelatedSslsdkStatus()
	{
		return relatedSslsdkStatus;
	}

}
