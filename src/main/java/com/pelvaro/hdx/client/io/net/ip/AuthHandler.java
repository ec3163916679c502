package com.pelvaro.hdx.client.io.net.ip;

/**
 * The base class for classes that take action when authentication
 * is required by a network resource.
 */
public class AuthHandler {
    /**
     * Returns whether authentication is required; false by default.
     */
    public boolean requiresAuthentication() { return false; }

    /**
     * Returns credentials for the given resource, or null.
     * To be implemented by the descendant.
     * @return A container with the credentials, or null.
     */
    public NamedFlag createCredentials(String resource, String message) {
        return null;
    }    
}
