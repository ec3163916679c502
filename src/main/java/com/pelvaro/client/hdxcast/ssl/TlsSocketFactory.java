/*
 * Supplies an Apache HTTP layered socket factory whose SSL sockets get a fixed set of protocol
 * versions and a hostname check. ProtocolSocketFactory obtains raw sockets from a delegate and
 * enables on each one only the protocols that are both in its list and supported by the socket.
 * createSocketFactory's delegate builds one SSLSocketFactory lazily from the first security
 * provider that offers TLS, using the given key and trust managers. connectSocket creates or
 * reuses a socket, optionally binds it, connects with the timeouts from the HTTP params, verifies
 * the hostname, and closes the socket if any step fails.
 */
package com.pelvaro.client.hdxcast.ssl;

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

/**
 * Pluggable Java SSL socket factory interface.
 */

public interface TlsSocketFactory<TSocketFactory> extends
		org.apache.http.conn.scheme.LayeredSocketFactory {

	class ProtocolSocketFactory<TSocketFactory> implements
					TlsSocketFactory<TSocketFactory> {
		/**
		 * One validator is shared by every socket this factory hands out.
		 */
		private final HostnameValidator hostnameVerifier = new HostnameValidator();

		interface SocketFactoryDelegate<TSocketFactory> {
			Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException;

			Socket createSocket() throws IOException;

		}

		private final SocketFactoryDelegate<TSocketFactory> delegate;

		ProtocolSocketFactory(SocketFactoryDelegate<TSocketFactory> delegate) {

			this.delegate = delegate;
		}

		@Override
		public boolean isSecure(Socket socket) throws IllegalArgumentException {

			// Reports every socket as secure without inspecting it.
			return true;
		}

		/**
		 * Casting means the socket must be an SSLSocket. Example: a socket supporting TLSv1,
		 * TLSv1.1, TLSv1.2 and TLSv1.3 ends up with only the first three enabled, kept in the
		 * socket's own order.
		 */
		private static void enableProtocols(Socket socket, int defaultProtocolFlags) {
			SSLSocket sslSocket = (SSLSocket) socket;
			final String[] _protocols = getProtocols(defaultProtocolFlags);
			String[] supported = sslSocket.getSupportedProtocols();
			ArrayList<String> available = new ArrayList<>();
			for (String aSupported : supported) {
				for (String _protocol : _protocols) {
					if (aSupported.equals(_protocol)) {
						available.add(_protocol);
					}
				}
			}
			sslSocket.setEnabledProtocols(available.toArray(new String[available.size()]));
		}

		public static TlsSocketFactory<SSLSocketFactory> createSocketFactory(final X509TrustManager tm, final KeyManager km){

			return new ProtocolSocketFactory<SSLSocketFactory>(
					new ProtocolSocketFactory.SocketFactoryDelegate<SSLSocketFactory>() {
						// Null until the first socket request; after that every socket comes from
						// this one factory.
						private SSLSocketFactory _factory = null;

						@Override
						public Socket createSocket() throws IOException {

							return getOrCreateFactory().createSocket();
						}

						@Override
						public Socket createSocket(Socket socket, String target,
												   int port, boolean autoClose) throws IOException {
							return getOrCreateFactory().createSocket(socket,target,port,autoClose);
						}

						/**
						 * Creates the socket factory from the first provider,
						 * other than CitrixJSSE, that supports TLS.
						 */
						public synchronized SSLSocketFactory getOrCreateFactory() throws SSLFactoryException  {
							// The method is synchronized, so concurrent first calls build the
							// factory only once.
							if (_factory != null) {
								return _factory;
							}

							final Provider[] secProviders = Security.getProviders();

							for (int index = 0, len = secProviders.length; index < len; index++) {
								try {
									if(secProviders[index].getName().equalsIgnoreCase("CitrixJSSE")) {
										// Skip the CitrixJSSE provider.
										continue;
									}
									SSLContext sslContext = SSLContext.getInstance("TLS",secProviders[index]);
									Log.i("HubScreen","createJavaSSLSocketFactory.provider="+secProviders[index]);
									// Null arrays make SSLContext.init fall back to the installed
									// default managers.
									KeyManager[] keyManagers = km == null ? null
											: new KeyManager[] { km };
									TrustManager[] trustManagers = tm == null ? null
											: new TrustManager[] { tm };
									sslContext.init(keyManagers, trustManagers, null);
									_factory = sslContext.getSocketFactory();
									break;
								} catch (NoSuchAlgorithmException e) {
									// A provider without TLS is passed over, but if it is the last
									// in the list the search fails with SSLFactoryException.
									if(index == secProviders.length - 1) {
										throw new SSLFactoryException("No available provider found!");
									}
									continue;
								} catch (KeyManagementException e) {
									e.printStackTrace();
									// A key management failure stops the search at once instead of
									// trying later providers.
									throw new SSLFactoryException(e.getMessage(),e.getCause());
								}
							}
							return _factory;
						}

					});
		}

		/**
		 * The flags argument is not read; every call gets the same four names.
		 */
		private static String[] getProtocols(int activeProtocols) {
			String[] _protocols = new String[]{
					"TLSv1",
					"TLSv1.1",
					"TLSv1.2",
					"SSLv3"
			};
			return _protocols;
		}

		private int getDefaultProtocolFlags(){
			// Only passed through to getProtocols, so its value does not change which protocols
			// are enabled.
			return 16;
		}
		@Override
		public Socket connectSocket(
				Socket socket,
				String host,
				int port,
				InetAddress localAddress,
				int localPort,
				HttpParams params) throws IOException {
			final int connTimeout = HttpConnectionParams
					.getConnectionTimeout(params);
			final int soTimeout = HttpConnectionParams.getSoTimeout(params);
			final InetSocketAddress remoteAddress = new InetSocketAddress(host,
					port);

			// With no socket supplied, a fresh unconnected one comes from createSocket, which
			// already restricts its protocols.
			final SSLSocket sslsock = (SSLSocket) (socket != null ? socket : createSocket());

			// Binding happens only when a local address or port is given; a negative port becomes
			// 0, meaning any free port.
			if ((localAddress != null) || (localPort > 0)) {
				// we need to bind explicitly
				if (localPort < 0) {
					localPort = 0; // indicates "any"
				}
				final InetSocketAddress isa
						= new InetSocketAddress(localAddress, localPort);
				sslsock.bind(isa);
			}
			int flags = getDefaultProtocolFlags();
			// Protocols are set before connecting so the handshake can only negotiate them.
			enableProtocols(sslsock,flags);
			try {
				sslsock.connect(remoteAddress, connTimeout);
				sslsock.setSoTimeout(soTimeout);
				hostnameVerifier.verifyHostname(sslsock);
			} catch (IOException e) {
				// On any failure the socket is closed so it doesn't leak, close errors are
				// dropped, and the original exception is rethrown.
				try {
					sslsock.close();
				} catch (IOException ignored) {
				}
				throw e;
			}
			return sslsock;
		}

		@Override
		public Socket createSocket(Socket socket, String target, int port,
								   boolean autoClose) throws IOException {
			// Layers SSL over an already connected socket, so the hostname can be checked straight
			// away.
			final SSLSocket s = (SSLSocket) delegate.createSocket(socket, target, port, autoClose);
			hostnameVerifier.verifyHostname(s);
			enableProtocols(s, getDefaultProtocolFlags());
			return s;
		}

		@Override
		public Socket createSocket() throws IOException {

			Socket socket = delegate.createSocket();
			enableProtocols(socket, getDefaultProtocolFlags());
			return socket;
		}

	}
}
