package gateway;

import android.content.Context;

import clientcert.MvpnLogger;
import com.pelvaro.mvpn.MAM.Android.AuthSSO.proxy.Helper;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import org.apache.http.HttpHost;

/**
 * The gateway session the micro-VPN proxy sends tunnelled requests through: the gateway's host
 * and address, the session cookie and the user agent. refreshCookie sets it up, and a gateway
 * error marks the session expired.
 */
public class ProxyManager {
    private static final String TAG = "MVPN-MITM-ProxyManager";
    private static final MvpnLogger logger = MvpnLogger.getInstance();
    private static ProxyManager instance;

    private final HttpHost gatewayHost;
    private final String address;
    private final String cookie;
    private final String userAgent;
    private volatile boolean cookieUpdated;

    private ProxyManager(String address, HttpHost gatewayHost, String cookie, String userAgent, boolean cookieUpdated) {
        this.address = address;
        this.gatewayHost = gatewayHost;
        this.cookie = cookie;
        this.userAgent = userAgent;
        this.cookieUpdated = cookieUpdated;
    }

    /** The current gateway session, or null before the first refreshCookie. */
    public static synchronized ProxyManager getInstance() {
        return instance;
    }

    /**
     * Takes the gateway session (address, host, port, scheme, cookie, user agent); true when it
     * holds a cookie. The cookie counts as updated when it differs from the session's last one.
     */
    public static synchronized boolean refreshCookie(String address, String host, int port, String scheme,
                                                     String cookie, String userAgent) {
        boolean hasCookie = cookie != null && !cookie.isEmpty();
        boolean updated = hasCookie && (instance == null || !cookie.equals(instance.cookie));
        instance = new ProxyManager(address, new HttpHost(host, port, scheme), cookie, userAgent, updated);
        logger.logDebug(TAG, "Gateway session for " + host + ":" + port + ", cookie " + (hasCookie ? "set" : "missing"));
        return hasCookie;
    }

    public HttpHost getGatewayHost() {
        return gatewayHost;
    }

    /** The gateway's resolved address, so that connections to the gateway itself aren't intercepted. */
    public String getProxyAddress() {
        return address;
    }

    /** The session cookie sent with every tunnelled request. */
    public String getCookies() {
        return cookie == null ? "" : cookie;
    }

    public String getUserAgent() {
        return userAgent == null ? "" : userAgent;
    }

    public boolean isCookieUpdated() {
        return cookieUpdated;
    }

    /** The gateway refused a request: the session cookie counts as expired until it is refreshed. */
    public void handleGatewayError(String detail, Context context) {
        logger.logError(TAG, "Gateway error: " + detail);
        cookieUpdated = false;
        TunnelConfiguration configuration = Helper.getTunnelConfiguration();
        if (configuration != null) {
            configuration.setCookieExpired(true);
        }
    }
}
