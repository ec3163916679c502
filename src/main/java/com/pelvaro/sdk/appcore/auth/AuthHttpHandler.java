/*
 * Runs the HTTPS steps that authenticate against a gateway and fetch its VPN configuration,
 * mapping each response status and redirect Location header to a GatewayErrorCode. acknowledge
 * probes /cgi/login and records cookies, the password count and the OAuth-token flag. login posts
 * the login form, adding the bearer token when that flag is set. fetchGatewayInfo downloads /cfg
 * and turns it into an MvpnConfiguration, and setClient calls /cgi/setclient. The
 * GatewayAuthenticator passed to every call carries the state between steps, so later calls depend
 * on cookies and flags that earlier ones stored in it.
 */
package com.pelvaro.sdk.appcore.auth;

import android.text.TextUtils;

import com.pelvaro.sdk.appcore.gateway2.GatewayCredentials;
import com.pelvaro.sdk.appcore.gateway2.GatewayErrorCode;
import com.pelvaro.sdk.appcore.gateway2.MvpnConfiguration;
import com.pelvaro.sdk.appcore.gateway.GatewayAuthenticator;
import com.pelvaro.sdk.appcore.gateway.UserAgent;
import com.pelvaro.sdk.logging.api.Logger;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class AuthHttpHandler implements AuthHandler {

    private static final Logger log = com.pelvaro.sdk.logging.api.Logger.getLogger("AuthHttpHandler");

    /**
     * Prefix for every endpoint path. parseConfig also reads the gateway port from it.
     */
    private final String baseUrl;
    /**
     * Sent only by login, and only when acknowledge marked an OAuth token as required; if it is
     * empty then, login returns missing credentials.
     */
    private final String bearerToken;

    public AuthHttpHandler(GatewayCredentials credentials) {
        this.baseUrl = credentials.getGatewayAddress();
        this.bearerToken = credentials.getAuthToken();
    }

    @Override
    public GatewayErrorCode acknowledge(GatewayAuthenticator authenticator) throws IOException {
        GatewayErrorCode result;
        HttpsURLConnection connection = null;
        try {
            connection = openConnection(baseUrl + "/cgi/login");
            connection.connect();
            int responseCode = connection.getResponseCode();
            // Cookies are stored before the status is inspected, so handleSessionCookieRedirect
            // can look up NSC_AAAC from this same response.
            List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
            authenticator.storeCookies(cookies);
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    authenticator.parsePasswordCount();
                    // The header value is passed on unchanged, including null when the gateway
                    // omits it.
                    String otpHeader = connection.getHeaderField("NSG_OAuthToken");
                    authenticator.setOauthTokenRequired(otpHeader);
                    result = GatewayErrorCode.SUCCESS;
                    break;
                // A 302 on this first request means the gateway either already issued a session
                // cookie or demands endpoint analysis.
                case HttpURLConnection.HTTP_MOVED_TEMP:
                    result = handleSessionCookieRedirect(connection, authenticator);
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    result = GatewayErrorCode.ERROR_ACCESS_DENIED;
                    break;
                default:
                    result = GatewayErrorCode.ERROR_GENERIC;
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    @Override
    public GatewayErrorCode login(GatewayAuthenticator authenticator) throws IOException {
        GatewayErrorCode result;
        HttpsURLConnection connection = openConnection(baseUrl + "/cgi/login");
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        // Login goes ahead only when the count is exactly -1; any other value, 0 included, returns
        // before a request is sent.
        int count = authenticator.getPasswordCount();
        if (count != -1) {
            return GatewayErrorCode.ERROR_MISSING_CREDENTIALS;
        }
        boolean otpRequired = authenticator.isOauthTokenRequired();
        if (otpRequired) {
            if (TextUtils.isEmpty(bearerToken)) {
                return GatewayErrorCode.ERROR_MISSING_CREDENTIALS;
            }
            // Must be set before getOutputStream below, because request properties cannot be
            // changed once the connection is established.
            connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
        }

        try (OutputStream os = connection.getOutputStream();
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"))) {
            // The form body holds fixed login and passwd fields, so the request relies on the
            // session cookies and the optional bearer header.
            writer.write(buildLoginForm());
            writer.flush();
            writer.close();

            connection.connect();
            int responseCode = connection.getResponseCode();

            switch (responseCode) {
                // Only a 302 can lead to success; a 200 here falls through to ERROR_GENERIC.
                case HttpURLConnection.HTTP_MOVED_TEMP:
                    result = handleLoginRedirect(connection, authenticator);
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    result = GatewayErrorCode.ERROR_ACCESS_DENIED;
                    break;
                default:
                    result = GatewayErrorCode.ERROR_GENERIC;
            }
        } finally {
            connection.disconnect();
        }

        return result;
    }

    @Override
    public GatewayErrorCode fetchGatewayInfo(GatewayAuthenticator authenticator) throws IOException {
        GatewayErrorCode result;
        HttpsURLConnection connection = null;
        try {
            connection = openConnection(baseUrl + "/cfg");
            // /cfg needs the session cookies gathered by the earlier acknowledge or login steps.
            connection.setRequestProperty("Cookie", authenticator.getAaacCookieHeader());
            connection.connect();
            int responseCode = connection.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    result = readResponse(connection, authenticator);
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    result = GatewayErrorCode.ERROR_ACCESS_DENIED;
                    break;
                default:
                    result = GatewayErrorCode.ERROR_GENERIC;
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    @Override
    public GatewayErrorCode setClient(GatewayAuthenticator authenticator) throws IOException {
        GatewayErrorCode result;
        HttpsURLConnection connection = null;
        try {
            connection = openConnection(baseUrl + "/cgi/setclient?andr");
            connection.setRequestProperty("Cookie", authenticator.getAaacCookieHeader());
            connection.connect();
            int responseCode = connection.getResponseCode();
            switch (responseCode) {
                // The mapping is inverted compared with the other calls: 200 means the session
                // limit was reached, and only a 302 counts as success. Status 480 maps to license
                // exceeded.
                case HttpURLConnection.HTTP_OK:
                    result = GatewayErrorCode.ERROR_SESSION_LIMIT_REACHED;
                    break;
                case HttpURLConnection.HTTP_MOVED_TEMP:
                    result = GatewayErrorCode.SUCCESS;
                    break;
                case 480:
                    result = GatewayErrorCode.ERROR_LICENSE_EXCEEDED;
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    result = GatewayErrorCode.ERROR_ACCESS_DENIED;
                    break;
                default:
                    result = GatewayErrorCode.ERROR_GENERIC;
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Reads the whole body into memory in 8 KB chunks until end of stream, then parses it.
     * Try-with-resources closes the stream even if parsing fails.
     */
    private GatewayErrorCode readResponse(URLConnection connection, GatewayAuthenticator authenticator) throws IOException {
        GatewayErrorCode result;
        try (InputStream is = connection.getInputStream()) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            result = parseConfig(baos.toByteArray(), authenticator);
        }
        return result;
    }

    /**
     * Package-private and independent of any connection, so it can be given raw configuration
     * bytes directly.
     */
    GatewayErrorCode parseConfig(byte[] config, GatewayAuthenticator authenticator) {
        VpnConfig vpnConfig = new VpnConfig(config);
        GatewayErrorCode result;
        // If the address is empty or rejected by setServerUri, the body is never parsed.
        if (TextUtils.isEmpty(baseUrl) || !vpnConfig.setServerUri(baseUrl)) {
            result = GatewayErrorCode.ERROR_GATEWAY_UNREACHABLE;
        } else {
            MvpnConfiguration mvpnConfiguration = vpnConfig.parseConfig();
            if (mvpnConfiguration == null) {
                result = GatewayErrorCode.ERROR_BAD_VPN_CONFIG;
            } else {
                // URI.create throws IllegalArgumentException on a malformed address. An address
                // with an explicit port such as :8443 gives 8443; one without gives -1, which
                // falls back to the HTTPS default 443.
                int port = URI.create(baseUrl).getPort();
                if (port == -1) {
                    port = 443;
                }
                mvpnConfiguration.setGatewayPort(port);
                mvpnConfiguration.setUserAgent(UserAgent.getUserAgent());
                // Parsing succeeds only after the configuration has been handed to the
                // authenticator.
                authenticator.setListener(mvpnConfiguration);
                result = GatewayErrorCode.SUCCESS;
            }
        }
        return result;
    }

    private GatewayErrorCode handleLoginRedirect(URLConnection connection, GatewayAuthenticator authenticator) {
        GatewayErrorCode result;
        String redirectUrlString = connection.getHeaderField("Location");
        if (TextUtils.isEmpty(redirectUrlString)) {
            result = GatewayErrorCode.ERROR_GENERIC;
        } else {
            List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
            authenticator.storeCookies(cookies);
            // The English locale keeps the case-folding independent of the device locale. Only
            // exact relative paths match, so an absolute URL in Location goes to the later
            // branches.
            String redirectString = redirectUrlString.toLowerCase(Locale.ENGLISH);
            // Success needs both one of these targets and an NSC_AAAC cookie among the cookies
            // just stored.
            if (redirectString.equals("/cgi/setclient?andr") || redirectString.equals("/vpns/choices.html")) {
                if (TextUtils.isEmpty(authenticator.getCookie("NSC_AAAC"))) {
                    log.critical("no cookie included in login response!");
                    result = GatewayErrorCode.ERROR_RESPONSE_MISSING_SESSION_COOKIE;
                } else {
                    result = GatewayErrorCode.SUCCESS;
                }
            } else if (redirectString.equals("/vpns/postepa.html")) {
                result = GatewayErrorCode.ERROR_END_POINT_ANALYSIS_NOT_SUPPORTED;
            } else if (!TextUtils.isEmpty(authenticator.getCookie("NSC_VPNERR"))) {
                log.error("login failed with invalid credentials");
                result = GatewayErrorCode.ERROR_INVALID_CREDENTIALS;
            } else {
                result = GatewayErrorCode.ERROR_GENERIC;
            }
        }
        return result;
    }

    private GatewayErrorCode handleSessionCookieRedirect(URLConnection connection, GatewayAuthenticator authenticator) {
        GatewayErrorCode result;
        String redirectUrlString = connection.getHeaderField("Location");
        if (TextUtils.isEmpty(redirectUrlString)) {
            result = GatewayErrorCode.ERROR_GENERIC;
        } else if (redirectUrlString.equals("/epa/epa.html")) {
            result = GatewayErrorCode.ERROR_END_POINT_ANALYSIS_NOT_SUPPORTED;
        } else if (TextUtils.isEmpty(authenticator.getCookie("NSC_AAAC"))) {
            result = GatewayErrorCode.ERROR_AUTH_METHOD_NOT_SUPPORTED;
        } else {
            log.debug1("Session cookie obtained, skipping explicit login call");
            // Marks the password as provided, so the caller can skip the explicit login call.
            authenticator.setPasswordProvided(true);
            result = GatewayErrorCode.SUCCESS;
        }
        return result;
    }

    /**
     * Every Java platform must support UTF-8, so the catch branch is not expected to run; if it
     * did, the method would return whatever had been built so far.
     */
    private static String buildLoginForm() {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append("login").append("=").
                    append(URLEncoder.encode("dummy", "UTF-8"));
            sb.append("&");
            sb.append("passwd").append("=")
                    .append(URLEncoder.encode("dummy", "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            log.critical("unsupported encoding type: UTF-8");
        }
        return sb.toString();
    }

    /**
     * Package-private and non-final, so a subclass can replace how every request in this class
     * obtains its connection.
     */
    HttpsURLConnection openConnection(String url) throws IOException {
        return SecureConnectionFactory.openSecureConnection(new URL(url));
    }
}
