/*
 * Builds TLS 1.2 sockets for the Apache HttpClient scheme API, using the key and trust managers
 * passed to the constructor. One SSLContext is created lazily on first use and shared by every
 * socket this instance makes, and setup failures surface as IOException. connectSocket reuses or
 * creates a socket, optionally binds it to a local address, turns on HTTPS host-name checking, and
 * then connects using the timeouts taken from HttpParams.
 */
package app.mitm;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Tlsv1.2 Socket factory
 */
public class TlsSocketFactory implements SocketFactory, LayeredSocketFactory {
	/**
	 * Null until getSslContext first succeeds; a failed init leaves it null, so the next call
	 * tries again.
	 */
	private SSLContext sslContext = null;
	
    private KeyManager[] keyManagers;
    private TrustManager[] trustManagers;

	public TlsSocketFactory(KeyManager[] keyManagers, TrustManager[] trustManagers) {
		this.keyManagers = keyManagers;
		this.trustManagers = trustManagers;
	}
    
    private  SSLContext getSslContext() throws IOException {
    	if (sslContext == null) {
    		try {
    			// If the provider lacks TLSv1.2, this throws NoSuchAlgorithmException, which is
    			// rethrown below as an IOException carrying only the message.
    			SSLContext context = SSLContext.getInstance("TLSv1.2");
    			// A null SecureRandom makes the context use its default randomness source.
    			context.init(keyManagers, trustManagers, null);
    			sslContext = context;
    		} catch (Exception e) {
    			throw new IOException(e.getMessage());
    		}
    	}
    	return sslContext;
    }
    
	@Override
	public Socket connectSocket(final Socket socket,
			final String host, int port, final InetAddress localAddress,
			int localPort, final HttpParams params) throws IOException,
			UnknownHostException, ConnectTimeoutException {
		int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
		int soTimeout = HttpConnectionParams.getSoTimeout(params);

        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        // A socket passed in must already be an SSLSocket, or this cast throws ClassCastException.
        SSLSocket sslSocket = (SSLSocket)( socket != null ? socket : createSocket());

        // Example: with no local address and port 8080, the socket binds to the wildcard address
        // on 8080; with a local address and port -1, it binds that address to port 0, so the
        // system picks a port.
        if ((localAddress != null) || (localPort > 0)) {
            // we need to bind explicitly
            if (localPort < 0) {
                localPort = 0; // indicates "any"
            }
            InetSocketAddress isa =
                new InetSocketAddress(localAddress, localPort);
            sslSocket.bind(isa);
        }

        // The handshake checks that the certificate is issued for the host asked for.
        SSLParameters sslParameters = sslSocket.getSSLParameters();
        sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
        // Setting the parameters back on the socket is what makes the change apply to this socket.
        sslSocket.setSSLParameters(sslParameters);

        // A connection timeout of 0 waits without limit; the read timeout is set after connecting
        // and applies to later reads.
        sslSocket.connect(remoteAddress, connTimeout);
        sslSocket.setSoTimeout(soTimeout);
        return sslSocket;
	}

	@Override
	public Socket createSocket() throws IOException {
		return getSslContext().getSocketFactory().createSocket();
	}

	@Override
	public boolean isSecure(final Socket socket) throws IllegalArgumentException {
		return true;
	}

	@Override
	public Socket createSocket(final Socket socket, final String host,
			final int port, final boolean autoClose) throws IOException,
			UnknownHostException {
		
		// Layers TLS over an already connected socket; with autoClose true, closing the TLS socket
		// also closes the underlying socket.
		return getSslContext().getSocketFactory().createSocket(socket, host, port, autoClose);
	}
	
    /**
     * Equality depends only on the class, so all instances compare equal and share one hash code,
     * whatever managers they hold.
     */
    public boolean equals(Object o) {
        return o != null && o.getClass().equals(TlsSocketFactory.class);
    }

    public int hashCode() {
        return TlsSocketFactory.class.hashCode();
    }


}
