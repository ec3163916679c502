/*
 * Holds a gateway address with an optional authentication domain and token, all fixed at
 * construction; the text form hides the token.
 */
package com.pelvaro.sdk.appcore.gateway2;

/**
 * This class contains the credentials needed to login to a Gateway.
 *
 */
public class GatewayCredentials {

    private final String gatewayAddress;

    private final String authDomain;
    private final String authToken;

    /**
     * Credentials built from an address alone leave the domain and the token null.
     */
    public GatewayCredentials(String gatewayAddress) {
        this(gatewayAddress, null, null);
    }

    public GatewayCredentials(String gatewayAddress, String authDomain, String authToken) {
        this.gatewayAddress = gatewayAddress;
        this.authDomain = authDomain;
        this.authToken = authToken;
    }

    public String getAuthDomain() {
        return authDomain;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getGatewayAddress() {
        return gatewayAddress;
    }

    @Override
    public String toString() {
        // The token appears only as "{...}" or "null", so logging this object does not print its
        // value.
        return "gw="+ gatewayAddress
                +", auth domain="+ authDomain
                +", auth token="+ (authToken == null ? "null" : "{...}")
                ;
    }

}
