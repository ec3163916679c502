/*
 * Holds what the native handshake produced, the session id and the peer's encoded certificates,
 * and answers SSLSession queries from them. Cipher suite, protocol and port are read live from the
 * socket the session is currently tied to, and the peer host from that connection's config. update
 * switches both when a later socket reuses the session. invalidate clears the valid flag before
 * asking the factory to forget the id.
 */
package com.pelvaro.sdk.ssl.androidnative;

import java.io.ByteArrayInputStream;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/**
 * A TLS session of the native kit, cached by the factory under its id (cacheSession) and reused by
 * later sockets (update); invalidating it drops it from that cache.
 */
class CitrixSSLSession implements SSLSession {
	private static final int PACKET_BUFFER_SIZE = 0x4800;

	/**
	 * The id is also the factory's cache key, so invalidate removes the session by it.
	 */
	private final byte[] id;
	/**
	 * Encoded certificates, one array per certificate, kept as received and decoded again on every
	 * getPeerCertificates call; null when the peer sent none.
	 */
	private final byte[][] peerCerts;
	private final long creationTime = System.currentTimeMillis();
	/**
	 * Starts equal to the creation time and moves forward only when update ties in a new
	 * connection, not on every read.
	 */
	private long lastAccessedTime = creationTime;
	/**
	 * Application values bound with putValue; each name maps to the last value put.
	 */
	private final HashMap<String, Object> values = new HashMap<>();
	private SslsdkConfig config;
	private CitrixSSLSocket socket;
	private boolean valid = true;

	CitrixSSLSession(byte[] id, byte[][] peerCerts, SslsdkConfig config, CitrixSSLSocket socket) {
		this.id = id;
		this.peerCerts = peerCerts;
		this.config = config;
		this.socket = socket;
	}

	/** A new connection resumed this session: later queries read its socket and config. */
	void update(SslsdkConfig config, CitrixSSLSocket socket) {
		this.config = config;
		this.socket = socket;
		this.lastAccessedTime = System.currentTimeMillis();
	}

	@Override public byte[] getId() { return id; }
	/**
	 * No SSLSessionContext is offered; the session cache is kept by the socket factory instead.
	 */
	@Override public SSLSessionContext getSessionContext() { return null; }
	@Override public long getCreationTime() { return creationTime; }
	@Override public long getLastAccessedTime() { return lastAccessedTime; }

	@Override
	public void invalidate() {
		valid = false;
		CitrixSSLSocketFactory.removeSession(id);
	}

	@Override public boolean isValid() { return valid; }
	@Override public void putValue(String name, Object value) { values.put(name, value); }
	@Override public Object getValue(String name) { return values.get(name); }
	@Override public void removeValue(String name) { values.remove(name); }
	@Override public String[] getValueNames() { return values.keySet().toArray(new String[0]); }

	@Override
	public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
		// Without certificates the peer counts as unverified, which SSLSession signals with this
		// exception.
		if (peerCerts == null) throw new SSLPeerUnverifiedException("no peer certificates");
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			Certificate[] chain = new Certificate[peerCerts.length];
			for (int i = 0; i < peerCerts.length; i++) {
				chain[i] = factory.generateCertificate(new ByteArrayInputStream(peerCerts[i]));
			}
			return chain;
		} catch (CertificateException e) {
			// A chain that fails to decode is also reported as unverified, so callers handle a
			// single exception type.
			throw new SSLPeerUnverifiedException("Cannot decode peer chain: " + e);
		}
	}

	@Override public Certificate[] getLocalCertificates() { return null; }

	@Override
	@SuppressWarnings("deprecation")
	public javax.security.cert.X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException {
		throw new UnsupportedOperationException("getPeerCertificateChain");
	}

	@Override
	public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
		// The principal is the subject of the first certificate, which in a TLS chain is the
		// peer's own certificate.
		return ((X509Certificate) getPeerCertificates()[0]).getSubjectX500Principal();
	}

	@Override public Principal getLocalPrincipal() { return null; }
	/**
	 * Before the socket connects, the standard name for no cipher is returned instead of asking
	 * the native side.
	 */
	@Override public String getCipherSuite() { return socket.isConnected() ? socket.nativeGetActiveCipher() : "SSL_NULL_WITH_NULL_NULL"; }
	@Override public String getProtocol() { return socket.nativeGetActiveProtocol(); }
	/**
	 * The host is the common name from the current config, not a name taken from the socket.
	 */
	@Override public String getPeerHost() { return config.getCommonName(); }
	@Override public int getPeerPort() { return socket.getPort(); }
	/**
	 * The packet and application buffer sizes report the same constant.
	 */
	@Override public int getPacketBufferSize() { return PACKET_BUFFER_SIZE; }
	@Override public int getApplicationBufferSize() { return PACKET_BUFFER_SIZE; }
}
