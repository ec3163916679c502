package com.pelvaro.auth;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Lets the platform decide trust for server and client certificates. Each check accepts by
 * returning normally and rejects by throwing CertificateException.
 */
public interface CertificateVerifier {
    /**
     * Establishes trust with the server.
     * If this method does not throw an exception, the incoming credentials are implicitly accepted.
     *
     * @param host
     *            name of the host for which authentication is done
     * @param port
     *            port number on which the host is trying to establish the connection
     * @param chain
     *            certificate chain, as contained in the ServerCredentials
     * @param authType
     *            type of the key exchange, as contained in the ServerCredentials
     * @throws java.security.cert.CertificateException
     *            if the server must not be trusted
     */
    public void checkServerCertificate(
            String host,
            int port,
            X509Certificate[] chain,
            String authType) throws CertificateException;

    /**
     * Checks the client certificate.
     * If this method does not throw an exception, the certificate is implicitly accepted.
     *
     * @param authType
     *            type of the key exchange
     * @param chain
     *            certificate chain
     * @param host
     *            name of the host for which authentication is done
     * @param sock
     *            the socket used for the connection
     * @throws java.security.cert.CertificateException
     *            if the certificate must not be trusted
     */
    public void checkClientCertificate(
            String authType,
            X509Certificate[] chain,
            String host,
            Socket sock ) throws CertificateException;
}
