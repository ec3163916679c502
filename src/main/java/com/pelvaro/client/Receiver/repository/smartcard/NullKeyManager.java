/*
 * Supplies one shared X509ExtendedKeyManager that has nothing to offer, so an SSL context built
 * with it presents no client certificate during a handshake. getInstance returns the static
 * instance below, and the class keeps no state of its own.
 */
package com.pelvaro.client.Receiver.repository.smartcard;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * Key manager that offers no keys or certificates; every method returns null.
 */
public class NullKeyManager extends X509ExtendedKeyManager
{
    /**
     * Created when the class is initialized and final, so getInstance always returns this same
     * object.
     */
    static final X509ExtendedKeyManager instance = new NullKeyManager();

    public static X509ExtendedKeyManager getInstance()
    {
        return instance;
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket)
    {
        return null;
    }

    @Override
    public String chooseEngineClientAlias(String[] strings, Principal[] principals, SSLEngine sslEngine)
    {
        return null;
    }

    @Override
    public String chooseEngineServerAlias(String s, Principal[] principals, SSLEngine sslEngine)
    {
        return null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
    {
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias)
    {
        return null;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers)
    {
        return null;
    }

    @Override
    public PrivateKey getPrivateKey(String alias)
    {
        return null;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers)
    {
        return null;
    }
}
