package com.pelvaro.auth.impl;

import java.io.Serializable;

/**
 * What TokenCaches saves and restores: its tables and the id counters.
 */
public class PersistedState implements Serializable {
    private static final long serialVersionUID = 1L;
    public AgSessionTable agSessionTable;
    public AbandonedAgSessionTable abandonedAgSessionTable;
    public PrimaryTokenTable primaryTokenTable;
    public SecondaryTokenTable secondaryTokenTable;
    public UrlToProtScopeMap urlToProtScopeMap;
    public long credsFamily;
    public long sessionId;
    public long tokenFamily;
    public long tokenId;
}
