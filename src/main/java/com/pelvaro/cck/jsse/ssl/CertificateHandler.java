/*
 * Converts a native certificate handle into a javax.security.cert X509Certificate. Native code
 * returns the certificate's encoded bytes for the handle, and the standard factory method parses
 * them, throwing CertificateException if they cannot be parsed.
 */
package com.pelvaro.cck.jsse.ssl;

import com.pelvaro.cck.CCK;
import com.pelvaro.cck.Debug;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

public class CertificateHandler
{
	private CertificateHandler()
	{}

	private static native byte[] getBinaryCertificateImage(String iNaeCertificateHandle);

	public static X509Certificate getX509CertFromHandle(String iNaeCertificateHandle) throws CertificateException
	{
		byte[] certAsBinary = getBinaryCertificateImage(iNaeCertificateHandle);
		if (CCK.isDebugEnabled())
		{
			int size = (certAsBinary != null) ? certAsBinary.length : 0;
			Debug.logd("CertificateHandler.getX509CertFromHandle() getBinaryCertificateImage returned %d bytes with encoded cert", size);
		}
		return javax.security.cert.X509Certificate.getInstance(certAsBinary);
	}

}
