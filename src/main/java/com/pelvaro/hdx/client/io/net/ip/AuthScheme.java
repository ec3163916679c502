package com.pelvaro.hdx.client.io.net.ip;

import display.DeviceUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The abstract base class for HTTP authentication schemes.
 * Instances are cached per host and scheme name.
 */
public abstract class AuthScheme {
    
    /**
     * The cache is keyed by host, then by scheme name, and is not synchronized. A null scheme is
     * cached as well, but it is still recreated on the next lookup.
     */
    private static HashMap schemeCache = new HashMap();
    
    private String schemeName;
    
    AuthScheme() {
        
    }
    
    private static AuthScheme lookupScheme(String schemeName, String host) {
        HashMap hostCache = (HashMap) schemeCache.get(host);
        AuthScheme scheme;
        
        if (hostCache != null) {
            scheme = (AuthScheme) hostCache.get(schemeName);
            
            if (scheme != null) {
                return scheme;
            }
        }
        
        // These are identity comparisons, so they match only when the callers pass the same string
        // instances, as selectScheme does with its literals.
        if(schemeName == "Basic") {
            scheme = new BasicAuthScheme();
        }
        else if(schemeName == "NTLM") {
            scheme = new NtlmAuthenticator();
        }
        else {
            scheme = null;
        }
          
        if (hostCache == null) {
            hostCache = new HashMap();
            schemeCache.put(host, hostCache);
        }
        
        // The same instance is returned on later lookups for this host, so stored credentials
        // persist between requests.
        hostCache.put(schemeName, scheme);
        
        if (scheme != null) {
            scheme.schemeName = schemeName;
        }
        
        return scheme;
    }
    
    /**
     * Choose the best available authentication scheme from the
     * offered scheme names: NTLM when usable, otherwise Basic.
     * @param schemes		The offered scheme names
     * @param host          The host the scheme instance is cached for
     * @param forProxy      Passed to the NTLM availability check
     * @return The chosen authentication scheme, or null if all
     * schemes are unsupported.
     */
    public static AuthScheme selectScheme(Set schemes, String host, boolean forProxy) {
        // NTLM is preferred over Basic, but only when it is available and the device check passes
        // for this proxy mode.
        if (schemes.contains("NTLM") && NtlmAuthenticator.isAvailable() 
        && !DeviceUtils.isDisabledFor(forProxy)) {
            return lookupScheme("NTLM", host);
        }
        else if(schemes.contains("Basic")) {
            return lookupScheme("Basic", host);
        }
        else {
            return null;
        }
    }
    
    /**
     * Retrieve the authentication scheme name.
     * @return Something like "Basic"
     */
    public final String getSchemeName() {
        return schemeName;
    }
    
    public abstract void parseChallenge(Map params);

    public abstract void applyCredentials(String schemeName, NamedFlag credentials);
    
    /**
     * Returns true if this scheme should still be applied to
     * connections after an HTTP 200 OK is received.
     * @return false for Basic.
     */
    public abstract boolean isConnectionBased();
    
    /**
     * Returns true if the scheme can be used without a round of
     * challenge-response. Basic returns true.
     * @return
     */
    public abstract boolean isReusable();
    
    /**
     * Returns credentials formatted by this scheme.
     */
    public abstract String getCredentials();
}
