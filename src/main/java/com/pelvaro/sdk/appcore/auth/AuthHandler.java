package com.pelvaro.sdk.appcore.auth;

import java.io.IOException;

import com.pelvaro.sdk.appcore.gateway2.GatewayErrorCode;
import com.pelvaro.sdk.appcore.gateway.GatewayAuthenticator;

/**
 * Interface to handle pre-login authentication requests to the gateway.
 *
 */

public interface AuthHandler {
    /**
     * Login the user to the gateway.
     *
     * @param authenticator the gateway authenticator
     * @return gateway error code
     * @throws IOException on connection failure
     */
    GatewayErrorCode login(GatewayAuthenticator authenticator) throws IOException;

    /**
     * Fetch the mvpn configuration from the gateway
     *
     * @param authenticator the gateway authenticator
     * @return gateway error code
     * @throws IOException on connection failure
     */
    GatewayErrorCode fetchGatewayInfo(GatewayAuthenticator authenticator) throws IOException;

    /**
     * Perform client setup on the gateway
     *
     * @param authenticator the gateway authenticator
     * @return gateway error code
     * @throws IOException on connection failure
     */
    GatewayErrorCode setClient(GatewayAuthenticator authenticator) throws IOException;

    /**
     * Finish the login process.
     *
     * @param authenticator the gateway authenticator
     * @return gateway error code
     * @throws IOException on connection failure
     */
    GatewayErrorCode acknowledge(GatewayAuthenticator authenticator) throws IOException;

}
