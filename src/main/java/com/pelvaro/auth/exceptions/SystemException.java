/*
 * Message-only AuthManException; its protected constructor limits creation to this package and
 * subclasses.
 */
package com.pelvaro.auth.exceptions;

public class SystemException extends AuthManException
{
	private static final long serialVersionUID = 1567673153504230410L;

	protected SystemException(final String message)
	{
		super(message);
	}
	
}
