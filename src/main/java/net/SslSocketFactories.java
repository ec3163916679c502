/*
 * Holds one process-wide TLS socket factory for the micro-VPN, whose trust wraps the tunnel
 * configuration's user-accepted certificates in FallbackTrustManager. create builds and stores a
 * new instance each time it succeeds, getInstance builds one only when none exists, and both run
 * under the class lock. Every socket method forwards to a delegate factory that starts without key
 * managers and is rebuilt by setKeyManagers once the client certificate is known, so sockets made
 * before that offer no client certificate.
 */
package net;

import android.content.Context;

import app.mitm.FallbackTrustManager;
import com.pelvaro.mvpn.exception.TunnelException;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import network.SslContextFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * The micro-VPN's TLS socket factory towards the gateway: the client certificate's key managers
 * (set once the proxy starts) with the platform's trust, then the certificates that the user
 * accepted (the tunnel configuration's key store). One instance serves the process; create
 * replaces it for a new configuration.
 */
public class SslSocketFactories extends SSLSocketFactory {
    /**
     * Read and written only inside static synchronized methods, so each caller sees the factory of
     * the latest successful create.
     */
    private static SslSocketFactories instance;

    private final TrustManager[] trustManagers;
    private KeyManager[] keyManagers;
    private SSLSocketFactory delegate;

    private SslSocketFactories(TrustManager[] trustManagers) throws TunnelException {
        this.trustManagers = trustManagers;
        // No key managers yet: until setKeyManagers runs, the TLS handshake offers no client
        // certificate.
        this.delegate = SslContextFactory.createSocketFactory(null, trustManagers);
    }

    public static synchronized SslSocketFactories create(Context context, TunnelConfiguration configuration) throws TunnelException {
        if (configuration == null) {
            throw new TunnelException("No tunnel configuration");
        }
        try {
            TrustManager[] userTrust = null;
            byte[] keyStore = configuration.getUserAcceptedCertKeyStore();
            char[] password = configuration.getUserAcceptedCertKeyStorePassword();
            // Both the key store bytes and its password are needed; with either missing,
            // FallbackTrustManager gets null as its user trust.
            if (keyStore != null && password != null) {
                // The bytes are read as PKCS12; a wrong password or corrupt bytes surface as
                // IOException or GeneralSecurityException and are rethrown below as
                // TunnelException.
                KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(new ByteArrayInputStream(keyStore), password);
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init(store);
                userTrust = factory.getTrustManagers();
            }
            // Replaces any earlier instance, so later getInstance calls return this one; key
            // managers set on the old instance are not carried over.
            instance = new SslSocketFactories(new TrustManager[] {new FallbackTrustManager(userTrust, null)});
            return instance;
        } catch (GeneralSecurityException | IOException e) {
            throw new TunnelException("Cannot read the trusted certificates: " + e.getMessage());
        }
    }

    public static synchronized SslSocketFactories getInstance(Context context, TunnelConfiguration configuration) throws TunnelException {
        // Once an instance exists, the context and configuration passed here are not looked at.
        return instance != null ? instance : create(context, configuration);
    }

    public static SslSocketFactories createSocketFactory(Context context, TunnelConfiguration configuration) throws TunnelException {
        return getInstance(context, configuration);
    }

    public synchronized void setKeyManagers(KeyManager[] keyManagers) throws TunnelException {
        // The new delegate is built before either field changes, so a TunnelException leaves the
        // old factory and key managers in place; sockets already made keep the factory they came
        // from.
        this.delegate = SslContextFactory.createSocketFactory(keyManagers, trustManagers);
        this.keyManagers = keyManagers;
    }

    public synchronized KeyManager[] getKeyManagers() {
        return keyManagers;
    }

    public TrustManager[] getTrustManagers() {
        return trustManagers;
    }

    /**
     * Read under the instance lock, so each socket call sees the delegate as setKeyManagers last
     * left it.
     */
    private synchronized SSLSocketFactory delegate() {
        return delegate;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate().getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate().getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return delegate().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; with autoClose set, closing the TLS socket
        // also closes the underlying one.
        return delegate().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate().createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate().createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate().createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate().createSocket(address, port, localAddress, localPort);
    }
}
