package com.pelvaro.auth.impl;

import com.pelvaro.auth.impl.AuthProtocol.AuthChallenge;

import java.io.Serializable;

/**
 * The protection scope a challenge names: tokens are cached and found again by this key.
 */
public class ProtScope implements Serializable {
    private final String key;
    private final String scheme;
    private final String host;

    public ProtScope(AuthChallenge challenge) {
        this.key = challenge.getProtScopeKey();
        // The scope's server is the one whose resource raised the challenge.
        this.scheme = challenge.getRequestUrl() == null ? null : challenge.getRequestUrl().getScheme();
        this.host = challenge.getRequestUrl() == null ? null : challenge.getRequestUrl().getHost();
    }

    public String getScheme() {
        return scheme;
    }

    public String getHost() {
        return host;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProtScope && key.equals(((ProtScope) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
