/*
 * Adapts a plain X509KeyManager to the X509ExtendedKeyManager type. Alias choices made with a
 * socket, and all certificate, key and alias lookups, go straight to the wrapped manager. The two
 * SSLEngine variants never consult it: they log an error and return null.
 */
package com.pelvaro.cck.jsse.ssl;

import com.pelvaro.cck.Debug;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

public class X509KeyManagerExtender extends X509ExtendedKeyManager
{
    /**
     * Every lookup except the engine-based alias choices is answered by this manager.
     */
    private final X509KeyManager innerKm;

    public X509KeyManagerExtender(X509KeyManager innerKm)
    {
        this.innerKm = innerKm;
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket)
    {
        // The socket is handed on unchanged, so the wrapped manager can still choose per
        // connection.
        return innerKm.chooseClientAlias(keyType, issuers, socket);
    }

    @Override
    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers,
                                          SSLEngine engine)
    {
        // Under the X509KeyManager contract a null alias means none was chosen, so an engine-based
        // handshake gets no client key from this class.
        Debug.loge("Connection using unsupported SSL engine (chooseEngineClientAlias)!");
        return null;
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers,
                                          SSLEngine engine)
    {
        Debug.loge("Connection using unsupported SSL engine (chooseEngineServerAlias)!");
        return null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers,
                                    Socket socket)
    {
        return innerKm.chooseServerAlias(keyType, issuers, socket);
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias)
    {
        return innerKm.getCertificateChain(alias);
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers)
    {
        return innerKm.getClientAliases(keyType, issuers);
    }

    @Override
    public PrivateKey getPrivateKey(String alias)
    {
        return innerKm.getPrivateKey(alias);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers)
    {
        return innerKm.getServerAliases(keyType, issuers);
    }
}
