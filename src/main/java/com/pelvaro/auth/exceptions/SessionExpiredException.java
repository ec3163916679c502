package com.pelvaro.auth.exceptions;

/**
 * This exception is thrown when a session could not be established because it expired.
 *
 */
public class SessionExpiredException extends AuthManException
{
	private static final long serialVersionUID = 7945026305598951070L;

	/**
	 * Carries only a message, with no error code or cause.
	 */
	public SessionExpiredException(final String message)
	{
		super(message);
	}
}
