package com.pelvaro.auth.exceptions;

import java.security.cert.CertificateException;

/**
 * AuthMan Exception class used for server certificate failures.
 *    combines/wraps a CertificateException and an exception from the user-provided confirmation callback.
 */
public class ServerCertificateException extends AuthManException
{
	private static final long serialVersionUID = 4869184597753481217L;
	/**
	 * Set once in the constructor and never reassigned; may be null if the caller passes null.
	 */
	private CertificateException m_serverCertException;

	/**
	 * Constructor.
	 * 
	 * @param informationalMessageForLoggingAndStackTrace Free-form, short description of the failure.
	 * @param exceptionFromConfirmationCallback the exception from the user-provided confirmation callback, may be null.
	 * @param serverCertException the cert-related exception in question.
	 */
	protected ServerCertificateException(final String informationalMessageForLoggingAndStackTrace, final Exception exceptionFromConfirmationCallback, final CertificateException serverCertException)
	{
		super(informationalMessageForLoggingAndStackTrace);
		// The callback exception goes into the inner exception and not into the cause; the
		// certificate exception is stored on its own field.
		this.setInnerException(exceptionFromConfirmationCallback);	// may be null (not provided)
		
		this.m_serverCertException = serverCertException;
		
	}

	/**
	 * Return the certificate-related exception. 
	 * 
	 * @return the Certificate Exception.
	 */
	public CertificateException getCertificateException()
	{
		return m_serverCertException;
	}

}
