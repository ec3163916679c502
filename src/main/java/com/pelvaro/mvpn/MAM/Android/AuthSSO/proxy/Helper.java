/*
 * Sets up and runs a local intercepting proxy session for tunnelled app traffic, and cleans
 * requests passing through it. startMitmSession stores the configuration, debug flag and context
 * in static fields, installs trust and key managers, refreshes the gateway cookie and loads pins
 * into CertPinManager. It then starts a NetworkBlocker on its own thread unless the configuration
 * marks the cookie expired. Request checks compare against a proxy id; isProxyAuthHeader reads it
 * from proxyServer, so it returns false until a proxy exists. All state is static and shared by
 * every caller.
 */
package com.pelvaro.mvpn.MAM.Android.AuthSSO.proxy;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.Keep;

import com.pelvaro.mvpn.helper.GatewayHelper;
import com.pelvaro.mvpn.mitm2.DeviceInfo;
import com.pelvaro.mvpn.mitm2.MitmSocket;
import com.pelvaro.mvpn.mitm2.NetworkBlocker;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.protocol.HttpContext;

import app.mitm.ClientCertHelper;
import app.mitm.FallbackTrustManager;
import app.mitm.NetworkErrorHandler;

import clientcert.ClientCertManager;
import clientcert.MvpnLogger;

import mitm.Base64Util;

import gateway.GatewayUrls;
import gateway.ProxyManager;

public class Helper {
    private static boolean debugEnabled = false;
    private static Pair<String, String> credentialPair;
    private static Context appContext = null;
    private static TunnelConfiguration tunnelConfiguration = null;
    private static MvpnLogger logger = MvpnLogger.getInstance();
    /**
     * Replaced by startProxy and read by stopProxy, getProxyId, getProxyPort and isProxyStopped,
     * each of which copies it to a local first so a concurrent reassignment cannot turn it null
     * between the check and the call.
     */
    public static NetworkBlocker proxyServer = null;

    /**
     * Splits a comma-separated header value, drops each part that isProxyAuthHeader recognises and
     * rejoins the rest; parts keep any leading space, so "Basic a, Basic b" yields the parts
     * "Basic a" and " Basic b".
     */
    private static String stripMitmHeaderValues(Header header) {
        StringBuilder sb = new StringBuilder();
        for (String value : header.getValue().split(",")) {
            if (isProxyAuthHeader(value)) {
                logger.logDebug("MVPN-MITM-Helper", "Cleared mitmProxy specific content from request headers");
            } else {
                // A comma goes in only before a non-empty part once something has been kept, so
                // removed or empty parts never leave a stray separator at the start.
                if (sb.length() > 0 && !value.isEmpty()) {
                    sb.append(",");
                }
                sb.append(value);
            }
        }
        return sb.toString();
    }

    public static void stopProxy() {
        NetworkBlocker networkBlocker = proxyServer;
        if (networkBlocker != null) {
            networkBlocker.stop();
        }
    }

    public static void setTunnelConfiguration(TunnelConfiguration configuration) {
        tunnelConfiguration = configuration;
    }

    public static void closeWrappedSocket(HttpContext httpContext) {
        // The context attribute must hold a MitmSocket or be absent; another type fails the cast.
        // A failed close is only logged.
        MitmSocket mitmSocket = (MitmSocket) httpContext.getAttribute("wrappedSocket");
        if (mitmSocket != null) {
            try {
                mitmSocket.close();
            } catch (IOException e) {
                logger.logError("MVPN-MITM-Helper", "IOException occurred:" + e.getMessage());
            }
        }
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    /**
     * Builds a trust manager from a PKCS12 store given as bytes and registers it with DeviceInfo;
     * any failure is swallowed and setAppTrustManagers is then not called.
     */
    private static void installUserCertKeyStore(byte[] keyStoreBytes, char[] password) {
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(keyStoreBytes);
            // The builder yields an empty PKCS12 store protected by the password; load then fills
            // it from the bytes using the same password.
            KeyStore keyStore = KeyStore.Builder.newInstance("PKCS12", null, new KeyStore.PasswordProtection(password)).getKeyStore();
            keyStore.load(byteArrayInputStream, password);
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            DeviceInfo.setAppTrustManagers(new X509TrustManager[]{new FallbackTrustManager(trustManagerFactory.getTrustManagers(), null)});
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns false only when the configuration has no URL; otherwise it always returns true and
     * records the cookie refresh result in the configuration's cookie-expired flag instead.
     */
    private static boolean startSecureBrowse(Context context, TunnelConfiguration configuration) {
        String tag = "MVPN-MITM-Helper";
        if (configuration.getUrl() == null || configuration.getUrl().length() == 0) {
            logger.logError(tag, "AG URI not set... cannot start SecureBrowse: " + configuration.getUrl());
            return false;
        }
        URI uri = URI.create(configuration.getUrl());
        // Passes 443 as the default port, used when the URI gives none.
        boolean cookieRefreshed = ProxyManager.refreshCookie(NetworkErrorHandler.resolveAddress(uri), uri.getHost(), NetworkErrorHandler.getPortOrDefault(443, uri), uri.getScheme(), configuration.getCookie(), configuration.getUserAgent());
        configuration.setCookieExpired(!cookieRefreshed);
        if (ClientCertManager.getInstance(context).getAppCert() == null) {
            ClientCertManager.getInstance(context).revokeCurrentAppCert(false);
        }
        return true;
    }

    /**
     * Returns false in two cases: SecureBrowse start fails, or the cookie is expired, the
     * ProxyManager reports no cookie update and no proxy is running yet. Otherwise it returns
     * true, and the proxy starts only when the cookie is not expired.
     */
    public static boolean startMitmSession(Context context, String proxyName, TunnelConfiguration configuration) {
        String tag = "MVPN-MITM-Helper";
        setTunnelConfiguration(configuration);
        setDebugEnabled(configuration.isDebugEnabled());
        appContext = context;
        if (configuration.getUserAcceptedCertKeyStore() == null || configuration.getUserAcceptedCertKeyStorePassword() == null) {
            logger.logError(tag, "User accepted Cert KeyStore and Password is null.");
        } else {
            logger.logDebug(tag, "Using userAcceptedCertKeyStore");
            installUserCertKeyStore(configuration.getUserAcceptedCertKeyStore(), configuration.getUserAcceptedCertKeyStorePassword());
        }
        DeviceInfo.setKeyManagers(ClientCertHelper.createKeyManagers(context, null));
        if (configuration.isSecureHubTunnelConfig()) {
            if (!startSecureBrowse(context, configuration)) {
                logger.logDebug(tag, "SecureBrowse not enabled on server");
                return false;
            } else if (configuration.getCookie() == null && !checkSecureBrowseEnabled(context, configuration)) {
                logger.logError(tag, "SecureBrowse not enabled on server (2)");
            }
        } else {
            // Unlike the SecureHub path, the refresh result is ignored here, so isCookieExpired
            // keeps whatever the configuration already held.
            URI uri = URI.create(configuration.getAgAddress());
            ProxyManager.refreshCookie(NetworkErrorHandler.resolveAddress(uri), uri.getHost(), NetworkErrorHandler.getPortOrDefault(443, uri), uri.getScheme(), configuration.getCookie(), configuration.getUserAgent());
        }
        // No pins means pinning is switched off and old pins are cleared; otherwise the pins are
        // copied into CertPinManager and enforced.
        if (configuration.getPinnedPublicKeys() == null) {
            CertPinManager.getInstance().setPinnedKeys(null, false);
        } else {
            CertPinManager.getInstance().setPinnedKeys(configuration.getPinnedPublicKeys(), true);
        }
        // With an expired cookie and a proxy already running, the existing proxy is left as it is
        // and true is returned.
        if (configuration.isCookieExpired()) {
            ProxyManager proxyManager = ProxyManager.getInstance();
            if (proxyManager != null) {
                if (!proxyManager.isCookieUpdated()) {
                    if (proxyServer == null) {
                        logger.logError(tag, "Failed to start proxy, invalid cookie!");
                        return false;
                    }
                    logger.logDebug(tag, "Cookie updated in MITM, proxy is already started.");
                } else {
                    logger.logDebug(tag, "Cookie not updated in MITM");
                }
            } else {
                logger.logDebug(tag, "Connection params is null");
            }
        } else {
            logger.logDebug(tag, "Starting proxy");
            startProxy(context, proxyName, configuration);
        }
        return true;
    }

    /**
     * Treats the last two space-separated words as a Basic credential: the second-to-last must
     * equal "Basic" ignoring case, and the last is decoded and checked for the proxy id. A single
     * word, or no running proxy, gives false.
     */
    public static boolean isProxyAuthHeader(String value) {
        String[] split = value.split(" ");
        String proxyId = getProxyId();
        if (split.length <= 1 || TextUtils.isEmpty(proxyId) || !"Basic".equalsIgnoreCase(split[split.length - 2])) {
            return false;
        }
        return matchesBasicCredential(split[split.length - 1], proxyId);
    }

    /**
     * A null decode result counts as no match; decoded bytes become a String with the platform
     * default charset.
     */
    private static boolean matchesBasicCredential(String credential, String proxyId) {
        byte[] encode = Base64Util.decode(credential.getBytes());
        return encode != null && new String(encode).contains(proxyId);
    }

    /**
     * A request is valid only when its User-Agent contains the proxy id; the id comes from
     * appContext, which startMitmSession sets.
     */
    public static boolean isValidRequest(HttpRequest httpRequest) {
        String tag = "MVPN-MITM-Helper";
        logger.logDebug(tag, "Checking is valid request...");
        Header firstHeader = httpRequest.getFirstHeader("User-Agent");
        if (firstHeader == null) {
            logger.logWarning(tag, "InvalidRequest: Did not find User Agent string = User-Agent");
            return false;
        }
        String proxyId = NetworkErrorHandler.getProxyId(appContext);
        if (TextUtils.isEmpty(proxyId)) {
            logger.logError(tag, "ProxyId is null or empty. Tunnel may not be running.");
            return false;
        }
        String value = firstHeader.getValue();
        if (value != null && value.contains(proxyId)) {
            return true;
        }
        logger.logWarning(tag, "InvalidRequest: Did not find proxy id in " + value);
        return false;
    }

    public static String getProxyId() {
        NetworkBlocker networkBlocker = proxyServer;
        if (networkBlocker != null) {
            return networkBlocker.getProxyId();
        }
        return null;
    }

    /**
     * The proxy address list stays empty when no ProxyManager exists. Any running proxy is stopped
     * before the field is replaced, so only the new one keeps running.
     */
    private static void startProxy(Context context, String proxyName, TunnelConfiguration configuration) {
        ArrayList<String> proxyAddresses = new ArrayList<>();
        if (ProxyManager.getInstance() != null) {
            proxyAddresses.add(ProxyManager.getInstance().getProxyAddress());
        }
        stopProxy();
        proxyServer = new NetworkBlocker(context, proxyName, proxyAddresses, configuration);
        new Thread(proxyServer).start();
    }

    /**
     * Comma-separated values are always removed and re-added with proxy credentials stripped, even
     * when nothing matched; a single value is removed only when it is a proxy credential, and
     * non-matching ones are skipped by continue before the log line.
     */
    private static void cleanProxyAuthorization(HttpRequest httpRequest) {
        Header[] headers = httpRequest.getHeaders("Proxy-Authorization");
        if (headers != null) {
            for (Header header : headers) {
                if (header.getValue() != null) {
                    if (header.getValue().contains(",")) {
                        httpRequest.removeHeader(header);
                        httpRequest.addHeader("Proxy-Authorization", stripMitmHeaderValues(header));
                    } else if (!isProxyAuthHeader(header.getValue())) {
                        continue;
                    } else {
                        httpRequest.removeHeader(header);
                    }
                    logger.logDebug("MVPN-MITM-Helper", "Cleared mitmProxy content from request headers...");
                }
            }
        }
    }

    /**
     * Runs the GatewayUrls check on a one-thread executor while the app certificate is examined on
     * the calling thread, then blocks on the result with no timeout.
     */
    private static boolean checkSecureBrowseEnabled(Context context, TunnelConfiguration configuration) {
        ExecutorService executor = Executors.newFixedThreadPool(1);
        Future future = executor.submit(new GatewayUrls(configuration.getUrl(), configuration.getUserAgent(), context));
        if (ClientCertManager.getInstance(context).getAppCert() == null) {
            ClientCertManager.getInstance(context).revokeCurrentAppCert(false);
        }
        try {
            // Any failure, including a null result failing the unboxing, is caught and reported as
            // false; the executor is shut down in every case.
            return ((Boolean) future.get()).booleanValue();
        } catch (Exception e) {
            logger.logErrorWithThrowable("MVPN-MITM-Helper", "Exception caught", e);
            return false;
        } finally {
            executor.shutdownNow();
        }
    }

    public static int getProxyPort() {
        NetworkBlocker networkBlocker = proxyServer;
        // Returns -1 when no proxy has been created.
        return networkBlocker != null ? networkBlocker.getPort() : -1;
    }

    /**
     * User-Agent is cleaned first, then Proxy-Authorization; both use the proxy id, from
     * appContext and from proxyServer respectively.
     */
    public static void cleanRequest(HttpRequest httpRequest) {
        removeProxyIdFromUserAgent(httpRequest);
        cleanProxyAuthorization(httpRequest);
    }

    public static TunnelConfiguration getTunnelConfiguration() {
        return tunnelConfiguration;
    }

    /**
     * A User-Agent equal to the proxy id is removed outright; otherwise each occurrence of the id
     * is cut out, so "Agent/1 P" with id "P" becomes "Agent/1 " with its trailing space kept.
     */
    private static void removeProxyIdFromUserAgent(HttpRequest httpRequest) {
        Header firstHeader = httpRequest.getFirstHeader("User-Agent");
        if (firstHeader != null) {
            String proxyId = NetworkErrorHandler.getProxyId(appContext);
            String value = firstHeader.getValue();
            if (!TextUtils.isEmpty(proxyId) && proxyId.equals(value)) {
                httpRequest.removeHeader(firstHeader);
            } else if (!TextUtils.isEmpty(proxyId) && value.contains(proxyId)) {
                httpRequest.setHeader("User-Agent", value.replace(proxyId, ""));
            }
        }
    }

    public static Pair<String, String> getCredentialPair() {
        return credentialPair;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Reports true when no proxy has been created.
     */
    public static boolean isProxyStopped() {
        NetworkBlocker networkBlocker = proxyServer;
        if (networkBlocker != null) {
            return networkBlocker.isStopped();
        }
        return true;
    }

    @Keep
    public static boolean willHostnameTunnel(Context context, String hostname) {
        // Lazily loads the configuration from GatewayHelper and stores it in the static field for
        // later calls; missing rules or any exception give false, and the elapsed time is logged.
        boolean shouldTunnel;
        String tag = "MVPN-MITM-Helper";
        boolean result = false;
        long currentTimeMillis = System.currentTimeMillis();
        try {
            if (tunnelConfiguration == null) {
                tunnelConfiguration = GatewayHelper.getInstance(context).getTunnelConfiguration();
            }
            if (tunnelConfiguration == null || tunnelConfiguration.getSplitTunnelRules() == null) {
                logger.logWarning(tag, "Invalid tunnel configuration...");
            } else {
                result = tunnelConfiguration.getSplitTunnelRules().shouldTunnel(hostname);
            }
            shouldTunnel = result;
        } catch (Exception e) {
            logger.logError(tag, "Exception occurred while calling willHostnameTunnel()");
            shouldTunnel = false;
        }
        logger.logDebug(tag, "willHostnameTunnel() = " + shouldTunnel + ", Time taken = " + (System.currentTimeMillis() - currentTimeMillis) + " ms");
        return shouldTunnel;
    }
}
