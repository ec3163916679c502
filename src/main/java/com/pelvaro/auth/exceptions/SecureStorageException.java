package com.pelvaro.auth.exceptions;

/**
 * Exception raised when there is a problem with secure storage.
 */
public class SecureStorageException extends AuthManException
{
	private static final long serialVersionUID = 2504824821494436337L;

	public SecureStorageException(final String message) 
	{
		super(message);
	}

	/**
	 * The cause is set with initCause after construction; initCause may be called only once per
	 * throwable.
	 */
	public SecureStorageException(final String message, final Throwable cause) 
	{
		super(message);
		initCause(cause);
	}
}
