/*
 * Lists the outcomes of gateway login, and getMessage turns a code into readable text.
 */
package com.pelvaro.sdk.appcore.gateway2;

public enum GatewayErrorCode {

    /**
     * SUCCESS has no case of its own in getMessage and so gets the fallback text.
     */
    SUCCESS,

    ERROR_GENERIC,

    ERROR_NULL_ARGS,

    ERROR_MISSING_GATEWAY_FQDN,

    ERROR_MISSING_CREDENTIALS,

    ERROR_BAD_VPN_CONFIG,

    ERROR_RESPONSE_MISSING_SESSION_COOKIE,

    ERROR_AUTH_METHOD_NOT_SUPPORTED,

    ERROR_GATEWAY_UNREACHABLE,

    ERROR_GATEWAY_NOT_CONFIGURED,

    ERROR_INVALID_CREDENTIALS,

    ERROR_END_POINT_ANALYSIS_NOT_SUPPORTED,

    ERROR_SESSION_LIMIT_REACHED,

    ERROR_ACCESS_DENIED,

    ERROR_AUTHORIZATION_REQUIRED,

    ERROR_LICENSE_EXCEEDED;

    public static String getMessage(GatewayErrorCode code) {
        // code must be non-null; a switch on a null enum value throws NullPointerException.
        switch(code) {
            case ERROR_GENERIC:
                return "Generic error.";
            case ERROR_NULL_ARGS:
                return "Null argument is passed.";
            case ERROR_GATEWAY_UNREACHABLE:
                return "Failed to connect to gateway server.";
            case ERROR_GATEWAY_NOT_CONFIGURED:
                return "Gateway is not configured.";
            case ERROR_MISSING_GATEWAY_FQDN:
                return "Gateway login requires gateway address.";
            case ERROR_BAD_VPN_CONFIG:
                return "Received invalid VPN configuration.";
            case ERROR_RESPONSE_MISSING_SESSION_COOKIE:
                return "Did not receive session cookie.";
            case ERROR_AUTH_METHOD_NOT_SUPPORTED:
                return "Gateway is not configured with supported Authentication type.";
            // ERROR_MISSING_CREDENTIALS is worded for a missing OAuth token, while
            // ERROR_AUTHORIZATION_REQUIRED below reports a missing authorization token.
            case ERROR_MISSING_CREDENTIALS:
                return "Gateway login requires OAuth token.";
            case ERROR_INVALID_CREDENTIALS:
                return "OAuth token is invalid.";
            case ERROR_END_POINT_ANALYSIS_NOT_SUPPORTED:
                return "End point analysis is not supported.";
            case ERROR_SESSION_LIMIT_REACHED:
                return "Gateway Session limit reached.";
            case ERROR_ACCESS_DENIED:
                return "Gateway access denied";
            case ERROR_AUTHORIZATION_REQUIRED:
                return "Authorization token is missing.";
            case ERROR_LICENSE_EXCEEDED:
                return "License limit exceeded";
            // Any code without a case lands here, including SUCCESS, which yields "General error =
            // SUCCESS"; a constant added to the enum also gets this text until it is given a case.
            default:
                break;
        }
        return "General error = "+ code;
    }

}
