/*
 * Carries an SSL failure as an AuthManException, keeping the SSLException apart from the generic
 * cause.
 */
package com.pelvaro.auth.exceptions;

import javax.net.ssl.SSLException;

/** Exception class used by AuthMan to raise SSL exceptions.
*/
public class SSLFailureException extends AuthManException
{
	private static final long serialVersionUID = 314791074871889212L;

	private final SSLException m_sslException;
	
	/**
	 * Protected, so only this package or subclasses can build it.
	 */
	protected SSLFailureException(final String reason, final Throwable cause, final SSLException error)
	{
		super(reason, cause);
		this.m_sslException = error;
	}

	public SSLException getSSLException()
	{
		return m_sslException;
	}
}
