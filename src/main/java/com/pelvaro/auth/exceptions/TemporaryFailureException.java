package com.pelvaro.auth.exceptions;

/**
 * Exception to signal temporary failure immediately
 *
 */
public class TemporaryFailureException extends AuthManException
{
	private static final long serialVersionUID = 1684559280500003987L;

	/**
	 * Package-private; it is raised only from within this package.
	 */
	TemporaryFailureException(final String message)
	{
		super(message);
	}
}
