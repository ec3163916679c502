/*
 * Builds Apache HttpClient layered socket factories whose SSL sockets come from an SSLContext set
 * up with the given trust and key managers. createSocketFactory wraps a lazily built, cached
 * SSLSocketFactory in a delegate. DefaultLayeredSocketFactory calls that delegate, limits each
 * socket to a fixed list of protocol names and runs a host name validator. connectSocket is the
 * plain-connection path: it creates or reuses a socket, optionally binds it locally, connects with
 * the timeouts from HttpParams, then validates. createSocket with an existing socket is the
 * layering path over a connection that is already open.
 */
package com.pelvaro.client.pasdk.beacon.ssl;

import com.pelvaro.client.hdxcast.ssl.SSLFactoryException;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public interface LayeredSslSocketFactory<TSocketFactory> extends LayeredSocketFactory {
    static class DefaultLayeredSocketFactory<TSocketFactory> implements LayeredSslSocketFactory<TSocketFactory> {
        interface SocketFactoryDelegate<TSocketFactory> {
            Socket createSocket() throws IOException;
            Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException;
        }
        /**
         * One validator instance is shared by every socket this factory connects or layers.
         */
        private final HostNameValidator hostNameValidator = new HostNameValidator();
        private final SocketFactoryDelegate<TSocketFactory> delegate;

        DefaultLayeredSocketFactory(SocketFactoryDelegate<TSocketFactory> delegate) {
            this.delegate = delegate;
        }

        // enables only those requested protocols that the socket supports
        private static void enableProtocols(Socket sock, final int protocolLevel) {
            // The cast is unchecked, so a non-SSL socket fails here with ClassCastException.
            SSLSocket sslSock = (SSLSocket) sock;
            String[] enabledProtocols = getProtocols(protocolLevel);
            ArrayList protos = new ArrayList();
            String[] supportedProtocols = sslSock.getSupportedProtocols();
            int len = supportedProtocols.length;
            // Keeps the intersection in the socket's supported order: a socket supporting SSLv3,
            // TLSv1, TLSv1.1, TLSv1.2 and TLSv1.3 ends with SSLv3, TLSv1, TLSv1.1 and TLSv1.2
            // enabled. If nothing matches, an empty array is passed to setEnabledProtocols.
            for (int j = 0; j < len; j++) {
                String supportedProtocol = supportedProtocols[j];
                String[] candidates = enabledProtocols;
                int candidateCount = candidates.length;
                for (int k = 0; k < candidateCount; k++) {
                    String protocol = candidates[k];
                    if (supportedProtocol.equals(protocol)) {
                        protos.add(protocol);
                    }
                }
            }
            sslSock.setEnabledProtocols((String[]) protos.toArray(new String[protos.size()]));
        }

        public static LayeredSslSocketFactory<SSLSocketFactory> createSocketFactory(X509TrustManager manager, KeyManager keyManager) {
            SocketFactoryDelegate<SSLSocketFactory> delegate = new SocketFactoryDelegate<SSLSocketFactory>() {

                // Built on first use and then reused by both delegate createSocket methods; access
                // goes through the synchronized resolveFactory.
                private SSLSocketFactory cachedFactory = null;

                synchronized public SSLSocketFactory resolveFactory() throws SSLFactoryException {
                    if (cachedFactory != null) {
                        return cachedFactory;
                    }
                    KeyManagementException keyError;
                    Provider[] providers = Security.getProviders();
                    // Providers are tried in the platform's preference order; the first one that
                    // yields a TLS context and initialises without error is used, and the loop
                    // breaks.
                    for (int i = 0; i < providers.length; ++i) {
                        // A provider with this name is skipped outright, even when it is the only
                        // one offering TLS.
                        if (providers[i].getName().equalsIgnoreCase("CitrixJSSE")) continue;
                        try {
                            SSLContext context = SSLContext.getInstance("TLS",providers[i]);
                            KeyManager[] keyManagers = null;
                            Log.i("BeaconRanger","createJavaSSLSocketFactory.provider=" + providers[i]);
                            if (keyManager != null) {
                                keyManagers = new KeyManager[]{keyManager};
                            }
                            TrustManager[] trustManagers = null;
                            if (manager != null) {
                                trustManagers = new TrustManager[]{manager};
                            }
                            // A null manager array makes SSLContext fall back to its default
                            // managers for that side, and a null SecureRandom selects the default
                            // source.
                            context.init(keyManagers, trustManagers, null);
                            cachedFactory = context.getSocketFactory();
                            break;
                        }
                        catch (NoSuchAlgorithmException e) {
                            // A missing TLS algorithm only moves on to the next provider; the
                            // error is raised only when the last provider also lacks it.
                            if (i != providers.length - 1) continue;
                            throw new SSLFactoryException("No available provider found!");
                        } catch (KeyManagementException e) {
                            // A key management failure is not retried with another provider; it is
                            // rethrown at once as an SSLFactoryException that keeps the cause.
                            keyError = e;
                            keyError.printStackTrace();
                            throw new SSLFactoryException(keyError.getMessage(), keyError.getCause());
                        }
                    }
                    return cachedFactory;
                }

                @Override
                public Socket createSocket() throws IOException {
                    return this.resolveFactory().createSocket();
                }

                @Override
                public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                        throws IOException {
                    return this.resolveFactory().createSocket(socket, host, port, autoClose);
                }

            };
            return new DefaultLayeredSocketFactory<>(delegate);
        }

        private static String[] getProtocols(final int protocolLevel) {
            return new String[]{"TLSv1", "TLSv1.1", "TLSv1.2", "SSLv3"};
        }

        @Override
        public Socket connectSocket(Socket sock, String host, int port, InetAddress clientHost, int clientPort,
                                    HttpParams params) throws IOException {
            SSLSocket sslSockLocal = null;
            // The connection timeout bounds connect and the so-timeout bounds later reads; under
            // java.net.Socket rules a value of 0 in either means no limit.
            int socketTimeout = HttpConnectionParams.getConnectionTimeout(params);
            int readTimeout = HttpConnectionParams.getSoTimeout(params);
            InetSocketAddress remoteAddr = new InetSocketAddress(host, port);
            // A fresh socket comes from this factory's createSocket, so its protocols are already
            // restricted; the enableProtocols call below applies the same list to a socket passed
            // in by the caller.
            sslSockLocal = (SSLSocket) (sock != null ? sock : createSocket());
            // Binds only when a local host or a positive local port is asked for. A negative port
            // is clamped to 0 so the system picks one: with clientHost set and clientPort -1, the
            // socket binds to that host on port 0.
            if ((clientHost != null) || (clientPort > 0)) {
                if (clientPort < 0) {
                    clientPort = 0;
                }
                InetSocketAddress isa = new InetSocketAddress(clientHost, clientPort);
                sslSockLocal.bind(isa);
            }
            // Protocols are set before connect so that any later handshake on this socket uses
            // only the restricted list.
            enableProtocols(sslSockLocal, getProtocolLevel());
            try {
                sslSockLocal.connect(remoteAddr, socketTimeout);
                sslSockLocal.setSoTimeout(readTimeout);
                this.hostNameValidator.verifyHostname(sslSockLocal);
            } catch (IOException e) {
                // Any IOException from connect, timeout setup or validation closes the socket
                // before being rethrown, so the caller never receives a half-set-up socket. An
                // error from close itself is dropped, so the original exception is the one thrown.
                try {
                    sslSockLocal.close();
                } catch (IOException ignored) {
                }
                throw e;
            }
            return sslSockLocal;
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // Wraps an existing connected socket; on this path the validator runs before the
            // protocol list is restricted.
            Socket sock = this.delegate.createSocket(socket, host, port, autoClose);
            this.hostNameValidator.verifyHostname((SSLSocket) sock);
            enableProtocols(sock, getProtocolLevel());
            return sock;
        }

        @Override
        public Socket createSocket() throws IOException {
            Socket sock = this.delegate.createSocket();
            enableProtocols(sock, getProtocolLevel());
            return sock;
        }

        @Override
        public boolean isSecure(Socket sock) throws IllegalArgumentException {
            // Every socket is reported as secure, whatever its type.
            return true;
        }

        private int getProtocolLevel() {
            return 16;
        }

    }
}
