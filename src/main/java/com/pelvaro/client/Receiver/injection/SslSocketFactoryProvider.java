/*
 * Adapts a CCK SSL socket factory to the Apache HttpClient layered socket factory contract.
 * LayeredSslSocketFactory forwards socket creation to a SocketFactorySource, then limits each new
 * socket's TLS versions to those allowed by a protocol setting and checks it with
 * CertHostVerifier. The source built in createSocketFactory fetches the shared CCK factory once
 * and caches it, replacing its trust managers and setting its protocol version and chain-building
 * policy. The protocol setting comes from the receiver configuration when that value is nonzero,
 * and from user preferences otherwise.
 */
package com.pelvaro.client.Receiver.injection;

import com.pelvaro.cck.jsse.ssl.CCKConfig;
import com.pelvaro.cck.jsse.ssl.CitrixSSLSocketFactory;
import com.pelvaro.cck.jsse.ssl.ClientCertificateSelector;
import com.pelvaro.client.Receiver.contracts.PreferencesContract;
import com.pelvaro.client.Receiver.exceptions.SSLFactoryException;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.hdx.client.gui.ReceiverConfigManager;

import app.security2.CertHostVerifier;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/*
 * Defines the interface for a common SSL socket factory.
 */
public interface SslSocketFactoryProvider<TSocketFactory> extends LayeredSocketFactory {

    void setClientCertificateSelector(ClientCertificateSelector clientCertificateSelector);

    TSocketFactory getSocketFactory() throws SSLFactoryException;


    /**
     * Does not open connections itself; it adds protocol restriction and host verification around
     * every socket the delegate returns.
     */
    class LayeredSslSocketFactory<TSocketFactory> implements SslSocketFactoryProvider<TSocketFactory> {

        private final SocketFactorySource<TSocketFactory> delegate;
        /**
         * One verifier serves every socket this factory creates or connects.
         */
        private final CertHostVerifier verifier = new CertHostVerifier();

        LayeredSslSocketFactory(SocketFactorySource<TSocketFactory> socketFactory) {
            this.delegate = socketFactory;

        }

        /**
         * Reads the setting afresh on each call, so later preference changes affect the next
         * factory setup.
         */
        static int currentProtocolMask() {
            return readProtocolSetting();
        }

        /**
         * Enables only protocols in both the preferred list and the socket's supported list,
         * keeping the socket's own order. For example, mask 4 with supported TLSv1 through TLSv1.3
         * enables TLSv1.2 alone. If nothing matches, an empty array is passed on.
         */
        private static void configureProtocols(Socket socket, int protocolMask) {
            SSLSocket sslSocket = (SSLSocket) socket;
            String[] preferredProtocols = protocolsForSetting(protocolMask);
            ArrayList<String> enabledProtocols = new ArrayList<>();

            AppLog.info("HttpClientSocketFactory", "Trying to configure " + Arrays.toString(preferredProtocols));

            for (String sup : sslSocket.getSupportedProtocols()) {
                for (String pre : preferredProtocols) {
                    if (sup.equals(pre)) {
                        enabledProtocols.add(pre);
                    }
                }
            }

            AppLog.info("HttpClientSocketFactory", "Enabling protocols: " + Arrays.toString(enabledProtocols.toArray()));

            sslSocket.setEnabledProtocols(enabledProtocols.toArray(new String[enabledProtocols.size()]));
        }

        /**
         * The anonymous source holds a single cached factory. setClientCertificateSelector and
         * both createSocket methods use that cache, so getSocketFactory must succeed first.
         */
        public static SslSocketFactoryProvider<CitrixSSLSocketFactory> createSocketFactory(X509TrustManager trustManager) {
            return new LayeredSslSocketFactory<>(new SocketFactorySource<CitrixSSLSocketFactory>() {
                private CitrixSSLSocketFactory socketFactory = null;

                @Override
                public void setClientCertificateSelector(ClientCertificateSelector clientCertificateSelector) {
                    socketFactory.setClientCertificateSelector(clientCertificateSelector);
                }

                @Override
                public CitrixSSLSocketFactory getSocketFactory() throws SSLFactoryException {
                    // After one successful setup, later calls return the cache and do not re-read
                    // the trust or protocol settings.
                    if (socketFactory != null) return socketFactory;

                    try {
                        socketFactory = CitrixSSLSocketFactory.getSocketFactory();
                        // Clearing first leaves the passed trust manager as the only one on the
                        // shared factory.
                        socketFactory.clearTrustManagers();
                        socketFactory.addTrustManager(trustManager);
                        // The CCK factory's protocol version follows the same mask that
                        // configureProtocols later applies to each socket.
                        int protocolVersion = protocolVersionFor(currentProtocolMask());
                        socketFactory.setProtocolVersion(protocolVersion);


                        final Integer strictcertInt = ReceiverModule.createPreferencesPresenter().getIntSetting(PreferencesContract.SettingType.StrictCertificateValidation);
                        // A value of 1 builds the certificate chain from what the server sends;
                        // any other value uses the OS chain building.
                        if (strictcertInt == 1) {
                            socketFactory.setChainBuildingPolicy(CCKConfig.ChainBuildingPolicy.CHAIN_BUILD_SERVER);
                        } else {
                            socketFactory.setChainBuildingPolicy(CCKConfig.ChainBuildingPolicy.CHAIN_BUILD_OS);
                        }
                    } catch (Exception e) {
                        // Resetting the cache means the next call retries the whole setup and does
                        // not return a partly configured factory.
                        socketFactory = null;
                        AppLog.error("HttpClientSocketFactory", "getSSLSocketFactory: Something Went Wrong" + e.getLocalizedMessage());
                        throw new SSLFactoryException(e.getMessage(), e.getCause());
                    }
                    return socketFactory;

                }

                @Override
                public Socket createSocket() throws IOException {
                    return socketFactory.createSocket();
                }

                @Override
                public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
                    return socketFactory.createSocket(socket, host, port, autoClose);
                }
            });
        }

        private static int readProtocolSetting() {
            int feature = ReceiverConfigManager.getSettings().getSslSdkProtocolNumber();
            // A nonzero configuration value takes precedence over the user preference, and zero
            // means it is not set.
            if (feature != 0) {
                return feature;
            } else {
                return ReceiverModule.createPreferencesPresenter().getIntSetting(PreferencesContract.SettingType.SSLSdkSetting);
            }
        }

        static String[] protocolsForSetting(int protocolMask) {
            String[] preferredProtocols;
            // Any mask other than 2, 4 or 16 falls through to case 1. For example, 0 or 8 gives
            // TLSv1, TLSv1.1 and TLSv1.2.
            switch (protocolMask) {
                default:
                    // The minimum TLS version was not set; allow TLS1.0 and up
                case 1:
                    // The minimum TLS version was set to TLS1.0; return all allowed protocols
                    preferredProtocols = new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"};
                    break;
                case 2:
                    // The minimum TLS version was set to TLS1.1; return TLS1.1 and 1.2
                    preferredProtocols = new String[]{"TLSv1.1", "TLSv1.2"};
                    break;
                case 4:
                    // The minimum TLS version was set to TLS1.2; return 1.2 only
                    preferredProtocols = new String[]{"TLSv1.2"};
                    break;
                case 16:
                    // The minimum TLS version was set to 1.0, but the maximum was set to TLS1.1; remove 1.2
                    preferredProtocols = new String[]{"TLSv1", "TLSv1.1"};
                    break;
            }
            return preferredProtocols;
        }

        // Maps the protocol setting to the CCK protocol version value
        static int protocolVersionFor(int protocolMask) {
            // Uses the same mask cases as protocolsForSetting, including the default falling
            // through to case 1. For example, mask 16 gives 3 and an unknown mask gives 7.
            switch (protocolMask) {
                default:
                case 1:
                    return 7;
                case 2:
                    return 6;
                case 4:
                    return 4;
                case 16:
                    return 3;
            }
        }


        @Override
        public void setClientCertificateSelector(ClientCertificateSelector clientCertificateSelector) {
            delegate.setClientCertificateSelector(clientCertificateSelector);
        }

        @Override
        public TSocketFactory getSocketFactory() throws SSLFactoryException {
            return delegate.getSocketFactory();
        }

        @Override
        public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
            // Both timeouts come from the HttpClient parameters. The connect timeout bounds
            // connect, and the read timeout is set only once the socket is connected.
            int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
            int soTimeout = HttpConnectionParams.getSoTimeout(params);

            SocketAddress remoteAddress = new InetSocketAddress(host, port);
            // Creating a socket through this class's own createSocket means its protocols are
            // already restricted before the cast.
            SSLSocket sslSocket = (SSLSocket) ((socket != null) ? socket : createSocket());

            try {
                // Binds when a local address is given or the port is positive. For example, an
                // address with port -1 binds to that address on port 0, so the system picks the
                // port.
                if ((localAddress != null) || (localPort > 0)) {

                    if (localPort < 0) {
                        localPort = 0;
                    }

                    SocketAddress local = new InetSocketAddress(localAddress, localPort);
                    sslSocket.bind(local);
                }
                // Protocols must be set before connect, so the handshake offers only the allowed
                // versions.
                configureProtocols(sslSocket, readProtocolSetting());
                sslSocket.connect(remoteAddress, connTimeout);
                sslSocket.setSoTimeout(soTimeout);
                verifier.verifySocket(sslSocket);
                return sslSocket;
            } catch (Throwable e) {
                // Only close the socket when connecting or verifying fails
                try {
                    // The socket is closed on any failure, including a failed host check, so no
                    // connection is left open. A close error is attached as suppressed and the
                    // original error is rethrown.
                    sslSocket.close();
                } catch (Throwable closeError) {
                    e.addSuppressed(closeError);
                }
                throw e;
            }
        }

        @Override
        public boolean isSecure(Socket socket) throws IllegalArgumentException {
            // Returns true for every socket, without inspecting it.
            return true;
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // Layers TLS over an existing connection. As in connectSocket, a socket that fails
            // verification is closed before the error propagates.
            socket = delegate.createSocket(socket, host, port, autoClose);
            // Protocols are configured before verification, matching connectSocket.
            configureProtocols(socket, readProtocolSetting());

            try {
                verifier.verifySocket((SSLSocket) socket);
            } catch (Throwable e) {
                try {
                    socket.close();
                } catch (Throwable closeError) {
                    e.addSuppressed(closeError);
                }
                throw e;
            }
            return socket;
        }

        @Override
        public Socket createSocket() throws IOException {
            // No connection is made here; the protocols are restricted now so the later connect in
            // connectSocket uses them.
            Socket socket = delegate.createSocket();
            configureProtocols(socket, readProtocolSetting());
            return socket;
        }


        /**
         * Splits the factory-specific work (caching, creation, certificate selection) from the
         * shared protocol and verification logic, so LayeredSslSocketFactory can wrap any factory
         * type.
         */
        interface SocketFactorySource<TSocketFactory> {

            void setClientCertificateSelector(ClientCertificateSelector clientCertificateSelector);

            TSocketFactory getSocketFactory() throws SSLFactoryException;

            Socket createSocket() throws IOException;

            Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException;
        }
    }
}
