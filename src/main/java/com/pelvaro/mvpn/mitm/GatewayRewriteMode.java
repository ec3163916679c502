package com.pelvaro.mvpn.mitm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvaro.mvpn.exception.TunnelException;
import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ListIterator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;

import app.mitm.MitmKeyManager;
import app.mitm.NetworkErrorHandler;
import network.SslContextFactory;
import net.SslSocketFactories;

public class GatewayRewriteMode {

    private static final MitmLogger logger = MitmLogger.getInstance();
    private final Context context;
    private final TunnelConfiguration tunnelConfiguration;
    private String url;
    private String userAgent;
    private final CookieManager cookieManager;
    private final SslSocketFactories keyManagerProvider;

    public GatewayRewriteMode(String url, String userAgent, Context context, TunnelConfiguration tunnelConfiguration,
            SslSocketFactories keyManagerProvider) {
        this.url = url;
        this.context = context;
        this.userAgent = userAgent;
        this.tunnelConfiguration = tunnelConfiguration;
        this.cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);
        this.keyManagerProvider = keyManagerProvider;
    }

    private String getAppVersion() {
        String appVersion;
        try {
            // The version comes from a separately installed package, not from this app.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo("com.pelvaro.work", 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            logger.logError("MITMv2-GwyRwMode", "Package not found: " + e.getMessage(), null);
            // Fallback version used in the user-agent when that package is absent.
            appVersion = "8.5.0";
        }
        return appVersion;
    }

    public String getCookies() {
        // Joins every stored cookie as "name=value;", for example "A=1;B=2;", with a trailing
        // separator.
        ListIterator<HttpCookie> cookies = cookieManager.getCookieStore().getCookies().listIterator();
        HttpCookie cookie;
        StringBuilder appendedCookies = new StringBuilder();

        while (cookies.hasNext()) {
            cookie = cookies.next();
            appendedCookies.append(cookie.getName()).append("=").append(cookie.getValue()).append(";");
        }

        logger.logInfo("MITMv2-GwyRwMode", "Appended cookie: ", appendedCookies.toString());
        return appendedCookies.toString();
    }

    public String retryWithNewCert(String response, SSLException sslex) {
        // Retries once only when a new client cert was obtained and the error is retryable;
        // otherwise the original response, often null, is returned.
        if (NetworkErrorHandler.handleSslError(context, true, sslex)
                && !NetworkErrorHandler.isNonRetryable(sslex)) {
            try {
                logger.logInfo("MITMv2-GwyRwMode", "Retrying request to Citrix Gateway with a new cert", null);
                HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
                conn.setRequestProperty("user-agent", TextUtils.isEmpty(userAgent) ? getUserAgent() : userAgent);
                response = requestThroughGateway(conn);
            } catch (IOException ioe) {
                logger.logError("MITMv2-GwyRwMode", "Retry request to Citrix Gateway failed: ", ioe.getMessage());
            }
        } else {
            logger.logInfo("MITMv2-GwyRwMode", "Not a client cert exception or failed to fetch " +
                    "certificate from SecureHub", null);
        }
        return response;
    }

    public String handleResponse(final HttpsURLConnection con, boolean dispose) throws IOException {

        // The alias must be set before the handshake so MitmKeyManager picks the cert for this
        // host; finally clears it again.
        setHostForKeyManagers(con.getURL().getHost());
        String response = null;
        try {
            TrustManager[] trustManagers = SslSocketFactories.getInstance(context, tunnelConfiguration).getTrustManagers();
            con.setSSLSocketFactory(SslContextFactory.createSocketFactory(keyManagerProvider.getKeyManagers(), trustManagers));
        } catch (TunnelException e) {
            logger.logError("MITMv2-GwyRwMode",  "Failed to set socket factory for connection: " + e.getMessage(), null);
            // Wraps the tunnel error so callers see only IOException.
            throw new IOException(e.getMessage());
        }

        int responseCode;

        try {
            responseCode = con.getResponseCode();

            // Display the response from the Gateway in the logs
            logger.logInfo("MITMv2-GwyRwMode", "Handling response code: " + responseCode + ", from: ", con.getURL().getHost());

            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    response = MitmStreams.readAll(con.getInputStream());
                    break;
                case HttpURLConnection.HTTP_MOVED_TEMP:
                    if (dispose) {
                        logger.logInfo("MITMv2-GwyRwMode", "Updating connection...", null);
                        updateSessionCookie(con);
                    }
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    if (dispose) {
                        logger.logDebug("MITMv2-GwyRwMode", "Trying connection one more time in case of an unexpected timeout", null);
                    }
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    logger.logInfo("MITMv2-GwyRwMode", "Session timeout on server", null);
                    break;
                // 480 is a non-standard status the gateway uses for the logon limit.
                case 480:
                    logger.logError("MITMv2-GwyRwMode", "This logon atempt exceeds the maximum number of allowed users.", null);
                    break;
                default:
                    logger.logInfo("MITMv2-GwyRwMode", "Server returned " + responseCode, null);
                    break;
            }

            // With dispose set, the first request must redirect; any other status aborts the
            // two-step login.
            if (dispose && responseCode != HttpURLConnection.HTTP_MOVED_TEMP) {
                throw new IOException("MITMv2-GwyRwMode" +
                        "Translated Url didn't redirect with 302" + "response returned: " + responseCode);
            }

        } catch (URISyntaxException ex) {
            logger.logError("MITMv2-GwyRwMode", "Failed to generate URI from connection's URL: ", ex.getMessage());
        } finally {
            //Clears hostname from the current KeyManagers
            clearKeyManagerHost();
            //Closes the connection.
            try {
                con.getInputStream().close();
            } catch (IOException e) {
                logger.logDebug("MITMv2-GwyRwMode", "No input stream to close: ", e.getMessage());
            }
            con.disconnect();
        }

        logger.logInfo("MITMv2-GwyRwMode", "Reponse = ", response);

        return response;
    }

    /**
     * Sets the hostname value on KeyManager objects available from {@link network.SslSocketFactories}.
     *
     * @param host the hostname of the request
     */
    public void setHostForKeyManagers(String host) {
        KeyManager[] keyManagers = keyManagerProvider.getKeyManagers();
        if (keyManagers != null) {
            for (KeyManager km : keyManagers) {
                if (km instanceof MitmKeyManager) {
                    ((MitmKeyManager) km).setAlias(host);
                }
            }
        }
    }


    /**
     * Adds the gateway session cookie and user-agent to the gateway request
     *
     * @param con the http connection
     */
    public void addRequestHeaders(HttpsURLConnection con) {
        con.addRequestProperty("cookie", this.tunnelConfiguration.getCookie());
        con.addRequestProperty("user-agent", this.tunnelConfiguration.getUserAgent());
    }

    public String execute() {
        String response = null;
        // Tags socket traffic with the thread id for per-thread network accounting.
        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());

        //Fetches the translated url and user-agent from MAM when either is missing.
        if (url == null || url.isEmpty() || userAgent == null || userAgent.isEmpty()) {
            fetchTranslatedUrl();
        }

        if (!TextUtils.isEmpty(url)) {
            HttpsURLConnection conn;
            try {
                //Gets the gateway url for the current request.
                conn = (HttpsURLConnection) new URL(url).openConnection();

                // If the user-agent aquired from MAM is empty, use a system default user-agent string.
                if (userAgent == null || userAgent.isEmpty()) {
                    conn.setRequestProperty("user-agent", getUserAgent());
                } else {
                    conn.setRequestProperty("user-agent", userAgent);
                }
                response = requestThroughGateway(conn);
            } catch (MalformedURLException mue) {
                logger.logError("MITMv2-GwyRwMode", "Request to Citrix Gateway failed with exception: ", mue.getMessage());
            } catch (SSLException ssle) {
                // The first response is still null here, so the retry result is returned as is.
                return retryWithNewCert(response, ssle);
            } catch (Exception e) {
                logger.logError("MITMv2-GwyRwMode", "Unknown exception caught: ", e.getMessage());
            }
        }
        return response;
    }

    /**
     * Requests the translated Url provided by MAM, then the rewrite Url with the session cookie.
     *
     * @param con the http connection
     */
    public String requestThroughGateway(HttpsURLConnection con) throws IOException {
        // Redirects are disabled so the 302 can be seen and its cookies stored before the next
        // request.
        con.setInstanceFollowRedirects(false);
        handleResponse(con, true);

        //Tries to refresh the session (RewriteMode).
        HttpsURLConnection con2 = (HttpsURLConnection) new URL(getRewriteUrl()).openConnection();

        //Adds cookie and user-agent to the gateway request
        addRequestHeaders(con2);

        return handleResponse(con2, false);
    }

    /**
     * Builds an https Url from the Citrix Gateway's host and port taken from GatewayParams.getInstance().getUri()
     * @return the rewrite Url, or null when no Gateway URI is known
     */
    public String getRewriteUrl() {

        String retVal = null;
        GatewayParams gwParams = GatewayParams.getInstance();

        if (gwParams != null && gwParams.getUri() != null) {
            retVal = "https://" + gwParams.getUri().getHost();
            // Checks if there is a port
            int port = gwParams.getUri().getPort();
            if (port > 0) {
                retVal += ":" + port;
            }
        }

        logger.logInfo("MITMv2-GwyRwMode", "Rewrite URL is: ", retVal);
        return retVal;

    }


    /**
     * Initializes the Gateway parameters with the connection's URI, the stored cookies and the connection's user-agent
     * @param connection the HttpURLConnection that was redirected (set in handleResponse(connection, true))
     * @throws UnknownHostException
     * @throws URISyntaxException
     */
    public void updateSessionCookie(HttpsURLConnection connection) throws UnknownHostException, URISyntaxException {
        // The cookies come from the shared CookieManager installed as the default in the
        // constructor.
        GatewayParams.initialize(connection.getURL().toURI(), getCookies(), connection.getRequestProperty("user-agent"));
    }

    public String getUserAgent() {
        String userAgent = "CitrixReceiver";
        userAgent = userAgent + "/" + getAppVersion();
        // Example shape: "CitrixReceiver/8.5.0 Android/13 " followed by the build display string.
        userAgent = userAgent + " " + "Android" + "/" + Build.VERSION.RELEASE + " ";
        userAgent = userAgent + Build.DISPLAY;
        return userAgent;
    }

    public void fetchTranslatedUrl() {
        MamSdk mamSdk = MamSdk.getInstance(context, null);
        // Missing keys in the bundle leave url or userAgent null, which execute then skips or
        // replaces with a default.
        Bundle bundle = mamSdk.getTranslatedUrl(context, "/AGServices/rewriteMode", false, true);
        if (bundle != null) {
            this.url = bundle.getString("translatedurl");
            this.userAgent = bundle.getString("User-Agent");
        }

    }

    /**
     * Clears the hostname from the KeyManager objects available from {@link network.SslSocketFactories}
     *
     */
    public void clearKeyManagerHost() {
        KeyManager[] keyManagers = keyManagerProvider.getKeyManagers();
        if (keyManagers != null) {
            for (KeyManager km : keyManagers) {
                if (km instanceof MitmKeyManager) {
                    ((MitmKeyManager) km).setAlias(null);
                }
            }
        }
    }

}
