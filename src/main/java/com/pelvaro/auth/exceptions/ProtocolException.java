package com.pelvaro.auth.exceptions;

/**
 * Exception to signal a significant protocol issue.
 */
public class ProtocolException extends AuthManException
{
	private static final long serialVersionUID = -1695724730585325428L;

	/**
	 * Package-private, so only code in this package can raise it.
	 */
	ProtocolException(final String reason)
	{
		super(reason);
	}
}
