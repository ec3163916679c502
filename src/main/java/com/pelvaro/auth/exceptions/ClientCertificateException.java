/*
 * An SSL failure blamed on an expired client certificate; AuthManException.networkIOError builds
 * it for the ClientCertificateExpired cause and passes along the analysed SSLException.
 */
package com.pelvaro.auth.exceptions;

import javax.net.ssl.SSLException;

/**
 * Used when the client certificate has expired.
 */
public class ClientCertificateException extends SSLFailureException {
    private static final long serialVersionUID = 436432358596197154L;

    protected ClientCertificateException(
            String message, Exception innerException, SSLException sslException) {
        super(message, innerException, sslException);
    }
}
