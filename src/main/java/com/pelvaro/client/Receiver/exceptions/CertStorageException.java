package com.pelvaro.client.Receiver.exceptions;

import java.security.GeneralSecurityException;

/**
 * Signals that an cert/key storage exception has occurred.
 */
public class CertStorageException extends GeneralSecurityException {

	/**
	 * Constructs a <code>CertStorageException</code> with
	 * the specified detail message.
	 * @param message the detail message. A detail message
	 * is a String that describes this particular exception.
	 */
	public CertStorageException(String message) {
		// No cause is attached; use the two-argument form when wrapping another failure.
		super(message);
	}

	/**
	 * Creates a <code>CertStorageException</code> with the
	 * specified detail message and cause.
	 *
	 * @param message the detail message
	 * @param cause the original exception
	 */
	public CertStorageException(String message, Throwable cause) {
		// Keeps the underlying failure reachable through getCause() for storage errors raised by
		// lower layers.
		super(message, cause);
	}
}
