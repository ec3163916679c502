/*
 * Unchecked exception for failures while loading OpenSSL libraries; its constructors only pass an
 * optional message and cause on to RuntimeException, so callers need not declare it.
 */
package com.galrinex.android.middleware;

public class LoadOpenSSLException extends RuntimeException {

	private static final long serialVersionUID = -4523641901984852581L;



	public LoadOpenSSLException() {
		super();
	}

	public LoadOpenSSLException(String detailMessage) {
		super(detailMessage);
	}

	public LoadOpenSSLException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public LoadOpenSSLException(Throwable throwable) {
		super(throwable);
	}
}
