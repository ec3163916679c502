package com.pelvaro.cck.jsse.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Makes the crypto kit's TLS sockets (CitrixSSLSocket) over plain ones, with the settings that
 * its sockets start from: protocol versions, certificate chain building, trust-all, the client
 * certificate selector, and session reuse. One factory serves the app
 * (getSocketFactory).
 */
public class CitrixSSLSocketFactory extends SSLSocketFactory {
    private static CitrixSSLSocketFactory instance;

    private final CitrixSSLContext context = new CitrixSSLContext(this);
    private int protocolVersion = CCKConfig.getDefaultProtocols();
    private CCKConfig.ChainBuildingPolicy chainBuildingPolicy = CCKConfig.ChainBuildingPolicy.CHAIN_BUILD_SERVER_OR_OS;
    private ClientCertificateSelector clientCertificateSelector;
    private boolean trustAll;
    private final boolean sessionReuseEnabled = true;
    private final List<X509TrustManager> trustManagers = new ArrayList<>();

    protected CitrixSSLSocketFactory() {
    }

    public static synchronized CitrixSSLSocketFactory getSocketFactory() {
        if (instance == null) {
            instance = new ApacheSSLSocketFactory();
        }
        return instance;
    }

    /**
     * Hands the kit a smart card's PKCS#11 function table (from the card middleware) and installs
     * the selector that picks the card's certificate for client authentication.
     */
    public static void setupPKCS11(long functionTable, ClientCertificateSelector selector) {
        nativeSetupPKCS11(functionTable);
        getSocketFactory().setClientCertificateSelector(selector);
    }

    private static native void nativeSetupPKCS11(long functionTable);

    CitrixSSLContext getContext() {
        return context;
    }

    CCKConfig createConfig() throws CitrixSSLException {
        CCKConfig config = new CCKConfig(protocolVersion);
        config.setChainBuildingPolicy(chainBuildingPolicy);
        if (clientCertificateSelector != null) {
            config.setClientCertificateSelector(clientCertificateSelector);
        }
        return config;
    }

    /** A TLS socket over the given one, for the configuration given; the handshake starts on first use. */
    Socket internalCreateSslSocket(Socket lower, CCKConfig config) throws IOException {
        return new CitrixSSLSocket(lower, config, trustAll, this);
    }

    @Override
    public Socket createSocket() throws IOException {
        return internalCreateSslSocket(new Socket(), createConfig());
    }

    @Override
    public Socket createSocket(Socket lower, String host, int port, boolean autoClose) throws IOException {
        if (lower == null) {
            lower = new Socket(host, port);
        }
        CCKConfig config = createConfig();
        config.setPeerCommonName(host);
        return internalCreateSslSocket(lower, config);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return createSocket(new Socket(host, port), host, port, true);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return createSocket(new Socket(host, port, localHost, localPort), host, port, true);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return createSocket(new Socket(host, port), host.getHostName(), port, true);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket lower = new Socket();
        lower.bind(new InetSocketAddress(localAddress, localPort));
        lower.connect(new InetSocketAddress(address, port));
        return createSocket(lower, address.getHostName(), port, true);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return CCKConfig.CTX_SUPPORTED_CIPHERSUITES.clone();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return CCKConfig.CTX_SUPPORTED_CIPHERSUITES.clone();
    }

    /** The protocol versions (CCKConfig.SSL_PROTOCOL_VERSION_* bits) that new sockets offer. */
    public void setProtocolVersion(int protocols) throws CitrixSSLException {
        if ((protocols & CCKConfig.SSL_PROTOCOL_VERSION_TLS_ALL) == 0) {
            throw new CitrixSSLException("No supported protocol version in 0x" + Integer.toHexString(protocols));
        }
        protocolVersion = protocols;
    }

    public void setChainBuildingPolicy(CCKConfig.ChainBuildingPolicy policy) {
        chainBuildingPolicy = policy;
    }

    /** Accept any server certificate (for trusted internal builds only). */
    public void setTrustAll(boolean trustAll) {
        this.trustAll = trustAll;
    }

    public void setClientCertificateSelector(ClientCertificateSelector selector) {
        clientCertificateSelector = selector;
    }

    /** Trust managers that decide server trust, in the order added. */
    public void addTrustManager(X509TrustManager trustManager) {
        synchronized (trustManagers) {
            trustManagers.add(trustManager);
        }
    }

    public void clearTrustManagers() {
        synchronized (trustManagers) {
            trustManagers.clear();
        }
    }

    public ClientCertificateSelector getClientCertificateSelector() {
        return clientCertificateSelector;
    }

    public boolean isSessionReuseEnabled() {
        return sessionReuseEnabled;
    }
}
