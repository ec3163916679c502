package com.pelvaro.auth.impl;

import android.text.TextUtils;

import com.pelvaro.auth.CertificateVerifier;
import com.pelvaro.cck.jsse.ssl.X509ExtendedTrustManager;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Simple utility factory that creates X509TrustManager implementations that
 * delegate server certificate checks to a CertificateVerifier.
 */
public class X509TrustManagers {

    /**
     * Returns an X509TrustManager that calls into the given CertificateVerifier.
     * @param serverCertValidator The CertificateVerifier that will be invoked
     * whenever an SSL/TLS connection is made to validate the X.509 server
     * certificate.
     * @param hostName The name that will be used when the CertificateVerifier
     * APIs are invoked to validate the certificate.
     * @param port The port that will be used when the CertificateVerifier
     * APIs are invoked to validate the certificate.
     * @return An X509TrustManager instance that calls into the specified
     * CertificateVerifier instance in its implementation of the
     * checkServerTrusted(X509Certificate[], String) and
     * checkServerTrusted(X509Certificate[], String, Socket) methods.
     * @throws RuntimeException if an invalid port is specified, a null
     * serverCertValidator is provided or hostName is null or empty string.
     */
    public static X509TrustManager createTrustManager(
            final CertificateVerifier serverCertValidator, final String hostName, final int port) {

        // Checks run when the manager is created, so a bad argument fails at once rather than
        // during a handshake.
        if (TextUtils.isEmpty(hostName)) {
            throw new RuntimeException(
                    "X509TrustManager.createTrustManager called with empty hostname");
        }

        // Only values of 0 or below are rejected; there is no upper bound check.
        if (port <= 0) {
            throw new RuntimeException(
                    "X509TrustManager.createTrustManager called with invalid port");
        }

        if (serverCertValidator == null) {
            throw new RuntimeException(
                    "X509TrustManager.createTrustManager called with null serverCertValidator");
        }

        return new X509ExtendedTrustManager() {

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
                    throws CertificateException {

                // The socket overload passes the socket but not the port.
                serverCertValidator.checkClientCertificate(hostName, chain, authType, socket);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {

                // Certificate checks go to the verifier with the host name and port fixed when the
                // manager was created.
                serverCertValidator.checkServerCertificate(hostName, port, chain, authType);
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        };
    }
}
