package com.pelvaro.cck.jsse.ssl;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/*
Trust manager that adds a socket-aware server certificate check.
*/
public abstract class X509ExtendedTrustManager implements X509TrustManager
{
    public abstract void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException;
}
