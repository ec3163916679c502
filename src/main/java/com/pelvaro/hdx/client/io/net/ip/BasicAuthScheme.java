package com.pelvaro.hdx.client.io.net.ip;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * The Basic authentication scheme.
 */
class BasicAuthScheme extends AuthScheme {
    
    private String userName;
    private String password;
    
    /**
     * Save the supplied credentials for later use.
     * @param credentions The user name and password
     */
    private void storeCredentials(NamedFlag credentions) {
        this.userName = credentions.name;
        this.password = credentions.value;
    }
    
    /**
     * Reads the realm; nothing else is taken from the challenge.
     * @param params A representation of the RHS of the {@code WWW-Authenticate} Basic auth-type assignment.
     */
    @Override
    public void parseChallenge(Map params) {
        // The realm is read and then discarded, so the challenge has no effect on this scheme.
        String realm = (String) params.get("realm");
    }

    @Override
    public void applyCredentials(String schemeName, NamedFlag credentials) {
        storeCredentials(credentials);
    }
    
    @Override
    public boolean isConnectionBased() {
        // Basic is not tied to a connection, so it is not kept after a 200 OK.
        return false;
    }
    
    @Override
    public boolean isReusable() {
        return true;
    }
    
    @Override
    public String getCredentials() {
        // This is the scheme name and the Base64 encoding of the "user:password" pair, and a
        // missing value prints as "null".
        return "Basic " + Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
    }
    
}
