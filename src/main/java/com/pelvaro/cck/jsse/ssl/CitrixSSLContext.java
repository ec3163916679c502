package com.pelvaro.cck.jsse.ssl;

import java.util.HashMap;
import java.util.Map;

/**
 * The TLS state that a socket factory's sockets share: the configuration new sockets start from,
 * and the cache of negotiated sessions (by session id, for resumption). The handshake itself runs
 * in the native crypto kit; the session id and the peer's chain come from it.
 */
class CitrixSSLContext {
    private final CitrixSSLSocketFactory factory;
    private final Map<String, CitrixSSLSession> sessionCache = new HashMap<>();

    CitrixSSLContext(CitrixSSLSocketFactory factory) {
        this.factory = factory;
    }

    /** A new socket's configuration, from the factory's current settings. */
    CCKConfig createSocketConfig() throws CitrixSSLException {
        return factory.createConfig();
    }

    /** The session that the socket's handshake negotiated: the cached one when it was resumed. */
    synchronized CitrixSSLSession createOrReuseSession(CCKConfig config, CitrixSSLSocket socket) {
        long ctx = socket.getContext();
        byte[] id = nativeGetSessionID(ctx);
        String key = new String(id, java.nio.charset.StandardCharsets.ISO_8859_1);
        CitrixSSLSession session = factory.isSessionReuseEnabled() ? sessionCache.get(key) : null;
        if (session == null) {
            session = new CitrixSSLSession(this, id, nativeGetPeerCerts(ctx), config, socket);
            sessionCache.put(key, session);
        }
        return session;
    }

    synchronized void removeSession(byte[] id) {
        sessionCache.remove(new String(id, java.nio.charset.StandardCharsets.ISO_8859_1));
    }

    /**
     * A server asked for a client certificate: this context holds no key managers of its own, so
     * it offers none and the socket lets the client certificate selector enumerate them.
     */
    boolean setClientCertFromKMs(CitrixSSLSocket socket, long ctx) {
        return false;
    }

    private static native byte[] nativeGetSessionID(long ctx);

    private static native byte[][] nativeGetPeerCerts(long ctx);

}
