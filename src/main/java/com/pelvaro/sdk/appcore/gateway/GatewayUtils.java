package com.pelvaro.sdk.appcore.gateway;

import com.pelvaro.sdk.appcore.api.MamSdkResults;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.appcore.gateway2.GatewayCredentials;
import com.pelvaro.sdk.appcore.gateway2.GatewayErrorCode;
import com.pelvaro.sdk.auth.api.AuthSDK;
import com.pelvaro.sdk.auth.exception.AuthenticationException;
import com.pelvaro.sdk.auth.model.AuthRequest;
import com.pelvaro.sdk.auth.model.AuthResult;
import com.pelvaro.sdk.logging.api.Logger;

import java.net.URL;

/**
 * Utils class used to make authentication requests either to NGS or NSG based on result from gateway probe.
 */
public class GatewayUtils {
    private static final Logger LOG = Logger.getLogger("GatewayUtils");

    /**
     * Authenticate with endpoint using a token in response to auth challenge.
     *
     * @param authenticator the authenticator client.
     * @param gc the gateway credentials to authenticate with.
     * @param storeUrl to authenticate on callback from fetch auth token.
     *
     * @return MamSdkResults that includes the callback data.
     */
    static MamSdkResults authenticateWithChallenge(GatewayAuthenticator authenticator, GatewayCredentials gc, String storeUrl) {
        // The first attempt may fail with ERROR_AUTHORIZATION_REQUIRED. In that case the challenge
        // kept in authToken is exchanged for a code and the whole authentication runs once more.
        GatewayErrorCode errorCode = authenticator.authenticate(gc);
        if (errorCode == GatewayErrorCode.ERROR_AUTHORIZATION_REQUIRED) {
            String authCode = fetchAuthToken(authenticator.getGatewayUrl(), storeUrl, authenticator.getAuthToken());
            // If no code is obtained, the original authorization-required error is returned.
            if (authCode != null) {
                // The fetched code replaces the original token, while the address and auth domain
                // are kept.
                gc = new GatewayCredentials(gc.getGatewayAddress(), gc.getAuthDomain(), authCode);
                errorCode = authenticator.authenticate(gc);
            }
        }
        return toResults(authenticator, errorCode);
    }

    /**
     * On success the result holds the AAAC header and the configuration. On failure it holds only
     * an exception, and a null code is reported as a generic error.
     */
    private static MamSdkResults toResults(GatewayAuthenticator authenticator, GatewayErrorCode errorCode) {
        MamSdkResults results = new MamSdkResults();
        if (errorCode == GatewayErrorCode.SUCCESS) {
            results.aaacCookie = authenticator.getAaacCookieHeader();
            results.mvpnConfiguration = authenticator.getListener();
        } else {
            results.mamSdkException = new MamSdkException(
                    GatewayErrorCode.getMessage(errorCode == null ? GatewayErrorCode.ERROR_GENERIC : errorCode));
        }
        return results;
    }

    /**
     * Authenticate with endpoint using a password.
     *
     * @param fqdn to be used in the host.
     * @param password for the fqdn.
     *
     * @return MamSdkResults that includes the callback data.
     */
    public static MamSdkResults authenticate(String fqdn, String password) {
        // A new authenticator is created per call, so no cookies or state carry over between
        // calls.
        GatewayAuthenticator authenticator = new GatewayAuthenticator();
        GatewayCredentials gc = new GatewayCredentials(fqdn);
        return toResults(authenticator, authenticator.authenticateWithPassword(gc, password));
    }

    /**
     * Authenticate with endpoint using a token.
     *
     * @param fqdn to be used in the host.
     * @param authDomain to be used for authentication.
     * @param storeUrl of the end point.
     * @param token used to authenticate with endpoint.
     *
     * @return MamSdkResults that includes the callback data.
     */
    public static MamSdkResults authenticateWithCredentials(String fqdn, String authDomain, String storeUrl, String token) {
        GatewayAuthenticator authenticator = new GatewayAuthenticator();
        GatewayCredentials gc = new GatewayCredentials(fqdn, authDomain, token);
        return authenticateWithChallenge(authenticator, gc, storeUrl);
    }

    /**
     * Fetch auth token through AuthSDK.
     *
     * @param gatewayUrl to be used in the host.
     * @param storeUrl of the end point.
     * @param authenticationChallenge the authentication request already received.
     *
     * @return the auth token as a String, or null if none was received.
     */
    public static String fetchAuthToken(URL gatewayUrl, String storeUrl, String authenticationChallenge) {
        // The user ID is set to empty, so the token is requested with no user identity.
        AuthRequest request = AuthRequest.builder().storeURLString(storeUrl).endpointURL(gatewayUrl)
                .requestType(AuthRequest.RequestType.GET).authChallengeHeaderString(authenticationChallenge).userID("").build();

        try {
            AuthResult result = AuthSDK.getTokenSync(request);
            // Both a null result and a result without a token count as failure and return null.
            if (result != null && result.getToken() != null) {
                return result.getToken().toString();
            } else {
                LOG.warning("Failed to get response from auth attempt");
            }
        } catch (AuthenticationException e) {
            // The authentication exception is logged and swallowed, so callers only see null.
            LOG.warning("AuthException thrown", e);
        }

        return null;
    }
}
