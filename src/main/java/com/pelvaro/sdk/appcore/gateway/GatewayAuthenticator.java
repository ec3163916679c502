package com.pelvaro.sdk.appcore.gateway;

import android.text.TextUtils;

import com.pelvaro.sdk.appcore.auth.AuthHandler;
import com.pelvaro.sdk.appcore.auth.AuthHttpHandler;
import com.pelvaro.sdk.appcore.auth.GatewayProbe;
import com.pelvaro.sdk.appcore.auth.NgsAuthHttpHandler;
import com.pelvaro.sdk.appcore.gateway2.GatewayCredentials;
import com.pelvaro.sdk.appcore.gateway2.GatewayErrorCode;
import com.pelvaro.sdk.appcore.gateway2.MvpnConfiguration;
import com.pelvaro.sdk.logging.api.Logger;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides APIs to connect and authenticate against a specified gateway. It also offers APIs
 * to fetch a session cookie (AAAC cookie).
 */
public class GatewayAuthenticator {
    private static final Logger LOG = Logger.getLogger("Gateway-Authenticator");

    /** indicates if password has already been provided */
    private boolean passwordProvided;
    /** configuration returned by the gateway */
    private MvpnConfiguration listener;
    /** cookies returned by the gateway */
    private Map<String, String> cookies = new HashMap<>();
    /** url of the gateway */
    private URL gatewayUrl;
    /** auth token returned by the gateway */
    private String authToken;
    /** when true, oauth will be used for getting AUTHTOKEN */
    private boolean oauthTokenRequired;
    /** the pwcount value returned by the gateway */
    private int passwordCount = -2;

    /**
     * This method runs the authentication steps (acknowledge, login, setclient, fetchgatewayinfo).
     *
     * @param ah the auth handler to use in this authentication
     * @return an error code
     */
    GatewayErrorCode runAuthSteps(AuthHandler ah) {
        // Each step runs only if the previous one returned SUCCESS; the first non-SUCCESS code is
        // what gets returned.
        GatewayErrorCode result;

        try {
            result = ah.acknowledge(this);
            if (result == GatewayErrorCode.SUCCESS) {
                // A password stored up front as the AAAC cookie replaces the interactive login, so
                // that step is skipped.
                if (!passwordProvided) {
                    result = ah.login(this);
                }

                if (result == GatewayErrorCode.SUCCESS) {
                    result = ah.setClient(this);

                    if (result == GatewayErrorCode.SUCCESS) {
                        result = ah.fetchGatewayInfo(this);
                    }
                }
            }
        } catch (IOException e) {
            // Network failures are reported as unreachable without logging, while every other
            // exception is logged and mapped to a generic error.
            result = GatewayErrorCode.ERROR_GATEWAY_UNREACHABLE;
        } catch (Exception e) {
            LOG.critical("failed to authenticate to gateway: ", e);
            result = GatewayErrorCode.ERROR_GENERIC;
        }

        return result;
    }

    /**
     * This method runs the authentication steps (setclient, fetchgatewayinfo).
     *
     * @param ah the auth handler to use in this authentication
     * @return an error code
     */
    GatewayErrorCode runNsgAuth(AuthHttpHandler ah) {
        // Used when the AAAC cookie is already known, so acknowledge and login are never run here.
        GatewayErrorCode result;

        try {
            result = ah.setClient(this);

            if (result == GatewayErrorCode.SUCCESS) {
                result = ah.fetchGatewayInfo(this);
            }
        } catch (IOException e) {
            // The I/O failure is logged here, unlike in runAuthSteps, before it maps to the same
            // unreachable code.
            LOG.critical("IOException when getting vpn config.", e);
            result = GatewayErrorCode.ERROR_GATEWAY_UNREACHABLE;
        } catch (Exception e) {
            LOG.critical("failed to authenticate to gateway: ", e);
            result = GatewayErrorCode.ERROR_GENERIC;
        }

        return result;
    }

    /**
     * Called to determine the type of the gateway hosting the FQDN (NGS or NSG) and start the
     * appropriate authentication flow.
     *
     * @param gc the credentials used to authenticate to the gateway.
     * @return an error code
     */
    public GatewayErrorCode authenticate(GatewayCredentials gc) {
        // Reset on every call so that a password supplied on an earlier call cannot make this flow
        // skip login.
        passwordProvided = false;
        if (gc == null) {
            return GatewayErrorCode.ERROR_NULL_ARGS;
        }
        String fqdn = gc.getGatewayAddress();
        if (TextUtils.isEmpty(fqdn)) {
            return GatewayErrorCode.ERROR_MISSING_GATEWAY_FQDN;
        }
        try {
            // The probe result picks the handler: NSG uses AuthHttpHandler and NGS uses
            // NgsAuthHttpHandler, and both run the full four-step flow.
            GatewayProbe.ProbeResult probeResult = GatewayProbe.probeGateway(fqdn);
            switch (probeResult) {
                case NSG:
                    LOG.info("Gateway is NSG");
                    return this.runAuthSteps(new AuthHttpHandler(gc));
                case NGS:
                    LOG.info("Gateway is NGS");
                    return this.runAuthSteps(new NgsAuthHttpHandler(gc));
                case NOT_CONFIGURED:
                    LOG.error("Gateway is not configured");
                    return GatewayErrorCode.ERROR_GATEWAY_NOT_CONFIGURED;
                // Any probe result not handled above is treated as a generic failure rather than
                // being retried.
                default:
                    return GatewayErrorCode.ERROR_GENERIC;
            }
        } catch (IOException e) {
            LOG.critical("failed to connect to gateway: " + fqdn, e);
            return GatewayErrorCode.ERROR_GATEWAY_UNREACHABLE;
        }
    }

    /**
     * This is used when the password is known beforehand; it is stored as the AAAC cookie and only
     * the setclient and fetchgatewayinfo steps are run.
     *
     * @param gc the credentials used to authenticate to the gateway.
     * @param password the value stored as the AAAC cookie.
     * @return an error code
     */
    public GatewayErrorCode authenticateWithPassword(GatewayCredentials gc, String password) {
        if (gc == null) {
            return GatewayErrorCode.ERROR_NULL_ARGS;
        }
        String fqdn = gc.getGatewayAddress();
        if (TextUtils.isEmpty(fqdn)) {
            return GatewayErrorCode.ERROR_MISSING_GATEWAY_FQDN;
        }
        // The password is stored before passwordProvided is set and before setclient runs, because
        // those requests depend on the cookie being present. A null password is stored as is.
        this.cookies.put("NSC_AAAC", password);
        this.passwordProvided = true;
        return this.runNsgAuth(new AuthHttpHandler(gc));
    }

    /**
     * @return the AAAC cookie header, or an empty string if there is no AAAC cookie
     */
    public String getAaacCookieHeader() {
        String aaacCookie = cookies.get("NSC_AAAC");
        // An empty or missing value yields "" and never "NSC_AAAC=", so callers can test for
        // emptiness.
        if (TextUtils.isEmpty(aaacCookie)) {
            return "";
        } else {
            return "NSC_AAAC=" + aaacCookie;
        }
    }

    /**
     * @return the value of a cookie with the specified name.
     * @param name name of the cookie to fetch.
     */
    public String getCookie(String name) {
        return this.cookies.get(name);
    }

    /**
     * Sets the configuration listener
     *
     * @param c as configuration listener
     */
    public void setListener(MvpnConfiguration c) {
        this.listener = c;
    }

    /**
     * Sets the gateway url
     *
     * @param url of the gateway
     */
    public void setGatewayUrl(URL url) {
        this.gatewayUrl = url;
    }

    /**
     * Save the cookies returned by the gateway
     *
     * @param headers to be stored
     */
    public void storeCookies(List<String> headers) {
        if (headers != null) {
            for (String header : headers) {
                // HttpCookie.parse throws IllegalArgumentException on a malformed header, and that
                // exception is not caught here. A later cookie with the same name overwrites an
                // earlier one.
                List<HttpCookie> parsed = HttpCookie.parse(header);
                if (parsed != null) {
                    for (HttpCookie cookie : parsed) {
                        // Expired cookies are skipped but not removed, so a stale value already in
                        // the map stays there.
                        if (!cookie.hasExpired()) {
                            this.cookies.put(cookie.getName(), cookie.getValue());
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks whether the password has already been provided.
     * @param passwordProvided true if the password is available.
     */
    public void setPasswordProvided(boolean passwordProvided) {
        this.passwordProvided = passwordProvided;
    }

    /**
     * @return auth token to be used if required
     */
    public String getAuthToken() {
        return this.authToken;
    }

    /**
     * @param token to be used if required
     */
    public void setAuthToken(String token) {
        this.authToken = token;
    }

    /**
     * @return the gateway url
     */
    public URL getGatewayUrl() {
        return this.gatewayUrl;
    }

    /**
     * Sets the flag whether the oauth token is required
     *
     * @param oauthrequired as oauth flag
     */
    public void setOauthTokenRequired(String oauthrequired) {
        LOG.debug1("oauth token required: " + oauthrequired);
        // Only "true", ignoring case and surrounding whitespace, enables oauth; null, empty or any
        // other text disables it.
        this.oauthTokenRequired = (!TextUtils.isEmpty(oauthrequired)) && (oauthrequired.trim().
                equalsIgnoreCase("true")) ? true : false;
    }

    /**
     * @return the current listener
     */
    public MvpnConfiguration getListener() {
        return this.listener;
    }

    /**
     * this method gets the password count value returned by gateway. Though we will be simply
     * storing the pwcount cookie value, this for immunizing from unexpected values. The valid
     * values are -1, 0 and 2
     */
    public void parsePasswordCount() {
        /** pwcount can be -1, 0 or 2 */
        String pwcount = getCookie("pwcount");
        // -2 is the sentinel for "absent or invalid". It is reset first so a value from an earlier
        // parse never survives.
        passwordCount = -2;
        if (pwcount != null) {
            pwcount = pwcount.trim();

            try {
                passwordCount = Integer.parseInt(pwcount);
                if (passwordCount != -1 && passwordCount != 0 && passwordCount != 2) {
                    LOG.error("invalid password count value: " + pwcount);
                    // Out-of-range integers such as 1 or 5 fall back to the same -2 sentinel as a
                    // missing cookie.
                    passwordCount = -2;
                }
            } catch (NumberFormatException e) {
                // passwordCount keeps -2 here because parseInt threw before it assigned anything.
                LOG.error("invalid password format: " + pwcount);
            }
        }
    }

    /**
     * @return the password count
     */
    public int getPasswordCount() {
        return this.passwordCount;
    }

    /**
     * @return if the oauth token is required
     */
    public boolean isOauthTokenRequired() {
        return this.oauthTokenRequired;
    }

}
