package com.pelvaro.mvpn.mitm;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.mvpn.api.ResponseStatusCode;
import com.pelvaro.mvpn.messaging.MessageDispatcher;
import com.pelvaro.mvpn.messaging.MessageType;
import com.pelvaro.sdk.appcore.model.TunnelState;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;

import tunnel.TunnelStateMessage;

/**
 * Holds one process-wide gateway state, replaced whole by each call to initialize.
 */
public class GatewayParams {

    private static volatile GatewayParams instance;

    /**
     * Gateway's URI
     */
    private URI uri;

    private String cookie;
    private String host;
    private volatile boolean loginInProgress;
    private static final MitmLogger logger = MitmLogger.getInstance();

    private GatewayParams(URI uri, String cookie, String userAgent) throws UnknownHostException {
        // Resolves the host by DNS, so construction blocks on the network and throws
        // UnknownHostException before any field is set.
        String hostname = InetAddress.getByName(uri.getHost()).getHostAddress();
        setHostAddress(hostname);
        setHost(uri.getHost());
        setUri(uri);
        setCookie(cookie);
        setUserAgent(userAgent);
        setLoginInProgress(false);
    }

    private void setUri(URI uri) {
        this.uri = uri;
    }

    /**
     * A failed lookup leaves the previous instance in place, since the assignment never happens.
     */
    public static synchronized void initialize(URI uri, String cookie, String userAgent) throws UnknownHostException {
        instance = new GatewayParams(uri, cookie, userAgent);
    }

    /**
     * Returns null until initialize has succeeded once; callers must check.
     */
    public static GatewayParams getInstance() {
        return instance;
    }

    private void setCookie(String cookie) {
        this.cookie = cookie;
    }

    private void setHostAddress(String hostname) {
    }

    private void setHost(String host) {
        this.host = host;
    }

    private void setUserAgent(String userAgent) {
    }

    /**
     * Gets Gateway's URI
     *
     * @return the Gateway's URI
     */
    public URI getUri() {
        return uri;
    }

    /**
     * Reports the session expiry to the handler, unless a login is already in progress or the cookie is unchanged.
     *
     * @param newCookie, the new session cookie
     */
    public synchronized void onCookieExpired(String newCookie, Context context) {
        // The flag makes only the first differing cookie dispatch SESSION_EXPIRY; later calls are
        // ignored until setLoginInProgress(false) resets it.
        if (!loginInProgress && isCookieExpired(newCookie)) {
            logger.logDebug("MITMv2-GtwyParams", "Session Expired. Sending message back to handler.", null);

            setLoginInProgress(true);

            TunnelState sessionTimedOut = TunnelState.builder()
                    .id(System.currentTimeMillis())
                    .proxyId(ProxyServer.getUserAgent())
                    .proxyPort(ProxyServer.getLocalPort())
                    .mitmSocketListening(ProxyServer.isClosed())
                    .nsgCookieExpired(true)
                    .build();

            MessageDispatcher.dispatch(MessageType.SESSION_EXPIRY, new TunnelStateMessage(context, sessionTimedOut, ResponseStatusCode.SESSION_EXPIRED));
        } else {
            logger.logWarning("MITMv2-GtwyParams", "Ignore cookie expired, login already in progress = ", String.valueOf(loginInProgress));
        }
    }

    /**
     * Not synchronized, unlike onCookieExpired; the field is volatile, so a reset from another
     * thread is seen there.
     */
    public void setLoginInProgress(boolean loginInProgress) {
        this.loginInProgress = loginInProgress;
    }

    /**
     * Tests if a new cookie is a new session cookie (different from the original one)
     *
     * @param newCookie, the new session cookie to be tested
     * @return false for an empty cookie, otherwise whether it differs from the current one
     */
    public boolean isCookieExpired(String newCookie) {
        boolean isCookieExpired = false;
        if (!TextUtils.isEmpty(newCookie)) {
            //A cookie different from the current one means the session expired
            isCookieExpired = !this.cookie.equals(newCookie);
        }

        logger.logDebug("MITMv2-GtwyParams", "Is session cookie expired? " + isCookieExpired, null);
        return isCookieExpired;
    }

    public boolean isLoginInProgress() {
        return loginInProgress;
    }

    public String getHost() {
        return host;
    }

}
