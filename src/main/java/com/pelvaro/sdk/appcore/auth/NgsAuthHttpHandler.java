/*
 * Runs the gateway pre-login steps over HTTPS, using a shared GatewayAuthenticator to pass state
 * between steps. login posts to /cgi/login with the auth token and domain headers. A 401 challenge
 * puts a new gateway URL and token on the authenticator, and a 302 redirect stores session cookies
 * and uses its Location to decide the result. setClient then sends the stored AAAC cookie to
 * /cgi/setclient?cvpn, so it relies on an earlier successful login. Connections come from
 * SecureConnectionFactory, which disables redirect following so that the 302 reaches this code.
 */
package com.pelvaro.sdk.appcore.auth;

import android.text.TextUtils;

import com.pelvaro.sdk.appcore.gateway2.GatewayCredentials;
import com.pelvaro.sdk.appcore.gateway2.GatewayErrorCode;
import com.pelvaro.sdk.appcore.gateway2.MvpnConfiguration;
import com.pelvaro.sdk.appcore.gateway.GatewayAuthenticator;
import com.pelvaro.sdk.logging.api.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * AuthHandler that logs in to the gateway with a CitrixAuth token, keeps the returned session
 * cookies and then performs the client setup.
 *
 */

public class NgsAuthHttpHandler implements AuthHandler {
    private static final Logger logger = Logger.getLogger("NgsAuthHttpHandler");
    /**
     * These three values are copied from the credentials once, at construction, and never change.
     */
    private final String baseUrl;
    private final String authDomain;
    private final String authToken;

    public NgsAuthHttpHandler(GatewayCredentials gatewayCredentials) {
        baseUrl = gatewayCredentials.getGatewayAddress();
        authDomain = gatewayCredentials.getAuthDomain();
        authToken = gatewayCredentials.getAuthToken();
    }

    /**
     * Maps the login redirect to a result. A Location of "/cgi/setclient?cvpn" or
     * "/vpns/choices.html" counts as success only if the NSC_AAAC cookie was set;
     * "/vpns/postepa.html" means endpoint analysis; any other value, including an absolute URL,
     * falls through to the credential check.
     */
    private GatewayErrorCode handleLoginRedirect(URLConnection urlConnection, GatewayAuthenticator authenticator) {
        String location = urlConnection.getHeaderField("Location");
        if (TextUtils.isEmpty(location)) {
            return GatewayErrorCode.ERROR_GENERIC;
        }
        Map<String, List<String>> headers = urlConnection.getHeaderFields();
        // Cookies are stored before the Location is checked because both the success and failure
        // branches read them from the authenticator.
        authenticator.storeCookies(headers.get("Set-Cookie"));

        // Lowercasing with Locale.ENGLISH keeps the comparison the same on devices with other
        // default locales, such as Turkish with its dotted I.
        location = location.toLowerCase(Locale.ENGLISH);
        if (location.equals("/cgi/setclient?cvpn") || location.equals("/vpns/choices.html")) {
            if (TextUtils.isEmpty(authenticator.getCookie("NSC_AAAC"))) {
                logger.critical("no cookie included in login response!");
                return GatewayErrorCode.ERROR_RESPONSE_MISSING_SESSION_COOKIE;
            }
            return GatewayErrorCode.SUCCESS;
        } else if (location.equals("/vpns/postepa.html")) {
            return GatewayErrorCode.ERROR_END_POINT_ANALYSIS_NOT_SUPPORTED;
        } else {
            // With an unknown Location, an NSC_VPNERR cookie marks rejected credentials; without
            // it the result is generic.
            if (!TextUtils.isEmpty(authenticator.getCookie("NSC_VPNERR"))) {
                logger.error("login failed with invalid credentials");
                return GatewayErrorCode.ERROR_INVALID_CREDENTIALS;
            } else {
                return GatewayErrorCode.ERROR_GENERIC;
            }
        }
    }

    /**
     * Takes the first quoted value after "locations=" in WWW-Authenticate: for locations="u",
     * startIndex moves past the first quote, endIndex finds the second one, and u becomes the
     * gateway URL. An invalid u throws MalformedURLException out of login.
     */
    private GatewayErrorCode handleAuthChallenge(URLConnection urlConnection, GatewayAuthenticator authenticator) throws MalformedURLException {
        String authOptions = urlConnection.getHeaderField("WWW-Authenticate");
        if (TextUtils.isEmpty(authOptions)) {
            return GatewayErrorCode.ERROR_GENERIC;
        }
        int startIndex = authOptions.indexOf("locations=");
        if (startIndex < 0) {
            return GatewayErrorCode.ERROR_GENERIC;
        }
        startIndex = authOptions.indexOf('"', startIndex);
        if (startIndex < 0) {
            return GatewayErrorCode.ERROR_GENERIC;
        }
        ++startIndex; // points to start of URL
        int endIndex = authOptions.indexOf('"', startIndex);
        // An empty value ("") is rejected like a missing one.
        if (endIndex < 0 || (endIndex == startIndex)) {
            // valid URL is missing
            return GatewayErrorCode.ERROR_GENERIC;
        }
        String gatewayUrl = authOptions.substring(startIndex, endIndex);
        // The whole header, not just the URL, is stored as the auth token.
        // ERROR_AUTHORIZATION_REQUIRED tells the caller to authenticate at the new URL.
        authenticator.setAuthToken(authOptions);
        authenticator.setGatewayUrl(new URL(gatewayUrl));
        return GatewayErrorCode.ERROR_AUTHORIZATION_REQUIRED;
    }

    @Override
    public GatewayErrorCode acknowledge(GatewayAuthenticator authenticator) throws IOException {
        // Sends no request; it only flags the authenticator as needing an OAuth token.
        authenticator.setOauthTokenRequired("true");
        return GatewayErrorCode.SUCCESS;
    }

    /**
     * Every request goes through here, so each connection skips redirects and sends the user
     * agent.
     */
    HttpsURLConnection openConnection(String url) throws IOException {
        return SecureConnectionFactory.openSecureConnection(new URL(url));
    }


    @Override
    public GatewayErrorCode login(GatewayAuthenticator authenticator) throws IOException {
        // The POST has no body; only the optional headers below carry credentials.
        HttpsURLConnection urlConnection = openConnection(baseUrl + "/cgi/login");
        urlConnection.setRequestMethod("POST");
        // Each header is left out when its value is empty.
        if (!TextUtils.isEmpty(authToken)) {
            urlConnection.setRequestProperty("Authorization", "CitrixAuth " + authToken);
        }
        if (!TextUtils.isEmpty(authDomain)) {
            urlConnection.setRequestProperty("X-Citrix-Athena-Auth-Domain", authDomain);
        }
        try {
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    return handleAuthChallenge(urlConnection, authenticator);
                case HttpURLConnection.HTTP_FORBIDDEN:
                    return GatewayErrorCode.ERROR_ACCESS_DENIED;
                case HttpURLConnection.HTTP_MOVED_TEMP:
                    return handleLoginRedirect(urlConnection, authenticator);
                default:
                    return GatewayErrorCode.ERROR_GENERIC;
            }
        } finally {
            // Disconnects on every return and on exceptions.
            urlConnection.disconnect();
        }
    }

    @Override
    public GatewayErrorCode fetchGatewayInfo(GatewayAuthenticator authenticator) throws IOException {
        // A null configuration is reported as unreachable; otherwise it is handed to the
        // authenticator through setListener.
        MvpnConfiguration config = VpnConfig.fromUrl(baseUrl);
        if (config != null) {
            authenticator.setListener(config);
        } else {
            return GatewayErrorCode.ERROR_GATEWAY_UNREACHABLE;
        }
        return GatewayErrorCode.SUCCESS;
    }

    @Override
    public GatewayErrorCode setClient(GatewayAuthenticator authenticator) throws IOException {
        // Starts as null so that finally skips disconnect when openConnection throws.
        HttpsURLConnection urlConnection = null;
        try {
            urlConnection = openConnection(baseUrl + "/cgi/setclient?cvpn");
            // Sends the AAAC cookie that login stored on the authenticator.
            urlConnection.setRequestProperty("Cookie", authenticator.getAaacCookieHeader());
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            // Here 302 means success, while a 200 page signals that the session limit was reached;
            // 480 is a non-standard status for license exhaustion.
            switch(responseCode) {
                case HttpURLConnection.HTTP_FORBIDDEN:
                    return GatewayErrorCode.ERROR_ACCESS_DENIED;
                case HttpURLConnection.HTTP_MOVED_TEMP:
                    return GatewayErrorCode.SUCCESS;
                case HttpURLConnection.HTTP_OK:
                    return GatewayErrorCode.ERROR_SESSION_LIMIT_REACHED;
                case 480:
                    return GatewayErrorCode.ERROR_LICENSE_EXCEEDED;
                default:
                    return GatewayErrorCode.ERROR_GENERIC;
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
