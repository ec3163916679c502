package com.pelvaro.sdk.appcore.model;

/**
 * How a gateway signs users on; the names match the gateway auth types of the management server.
 */
public enum GatewayAuthType {
    DOMAIN, DOMAIN_AND_RSA, NONE, RSA, SMS, GATEWAY_KNOWS, CERT, CERT_AND_DOMAIN, CERT_AND_RSA
}
