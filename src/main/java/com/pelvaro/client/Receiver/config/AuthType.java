package com.pelvaro.client.Receiver.config;

/**
 * Authentication method used for a store. UNKNOWN covers missing or undefined records.
 */
public enum AuthType
{
    /**
     * Log in to storefront using a domain only
     */
    DOMAIN,

    /**
     * Log in to storefront using a domain and RSA
     */
    DOMAIN_AND_RSA,

    /**
     * Anonymous mode enabled.
     */
    NONE,

    /**
     * Log in using RSA credentials only
     */
    RSA,

    /**
     * Log in as two factor user with SMS as passcode source
     */
    SMS,

    /** The authentication flow is being handled by GateWay */
    GATEWAY_KNOWS,

    /**
    *   Client certificate authentication.
    */
    CERT,
    
    /**
     * Client certificate authentication together with domain credentials.
     */
    CERT_AND_DOMAIN,

    /*
    * Client certificate authentication together with RSA.
    */
    CERT_AND_RSA,

    /** Record not available or an undefined auth type */
    UNKNOWN
}
