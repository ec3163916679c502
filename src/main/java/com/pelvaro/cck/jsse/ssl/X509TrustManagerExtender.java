/*
 * Wraps a plain X509TrustManager as a javax.net.ssl.X509ExtendedTrustManager. All six check
 * methods call the wrapped manager's two-argument checks, and the socket or SSLEngine they receive
 * is not used. getAcceptedIssuers does not ask the wrapped manager: it returns an empty array.
 */
package com.pelvaro.cck.jsse.ssl;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509TrustManager;

/**
 * Wraps a plain X509TrustManager as an extended trust manager; the socket and engine
 * variants delegate to the basic checks of the wrapped manager.
 */
final class X509TrustManagerExtender extends javax.net.ssl.X509ExtendedTrustManager
{
    /**
     * Receives every client and server chain check; its own accepted-issuer list is never read.
     */
    private final X509TrustManager tm;

    X509TrustManagerExtender(X509TrustManager tm)
    {
        this.tm = tm;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        tm.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        tm.checkServerTrusted(chain, authType);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException
    {
        // The socket argument is dropped, so the result depends only on the chain and auth type.
        tm.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException
    {
        tm.checkServerTrusted(chain, authType);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException
    {
        // Same as the socket variant: the engine is not passed on.
        tm.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException
    {
        tm.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        // A new empty array on each call, whatever issuers the wrapped manager would report.
        return new X509Certificate[0];
    }
}
