/*
 * Keeps the in-memory authentication state behind one monitor, with every table access going
 * through a synchronized method of this object. That state is the gateway sessions, abandoned
 * gateway sessions, primary tokens, secondary tokens and a URL-to-protection-scope map. Each
 * mutating method updates the tables, then calls notifyStateChangedWith, which clears the ready
 * flag and hands the change flags to dispatchStateChange. saveState and restoreState move the
 * table references and the static id counters in and out of a PersistedState, and set ready again.
 * An epoch counter, bumped on restore and on a full wipe, lets addAgSession and addPrimaryToken
 * refuse items that a caller prepared before such a reset.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.AuthProtocol.AuthChallenge;

import java.util.Date;
import java.util.EnumSet;
import java.util.List;

public class TokenCaches {
    private LogonMutex host =null;
    /**
     * Bumped by restoreState and removeAllTokensAndSessions; callers pass a value read from
     * getEpoch into the add methods, and a mismatch means the tables were replaced or wiped in
     * between.
     */
    private long epoch = 0;
    private AgSessionTable agSessionTable = new AgSessionTable();
    private AbandonedAgSessionTable abandonedAgSessionTable = new AbandonedAgSessionTable();
    private PrimaryTokenTable primaryTokenTable = new PrimaryTokenTable();
    private SecondaryTokenTable secondaryTokenTable = new SecondaryTokenTable();
    private UrlToProtScopeMap urlToProtScopeMap = new UrlToProtScopeMap();

    /**
     * Cleared by every notification and set by saveState and restoreState, so false means the
     * tables changed since they were last saved or restored; volatile because isReady reads it
     * without taking the lock.
     */
    private volatile Boolean ready = true;

    public TokenCaches (LogonMutex host) {
        this.host = host;
    }

    private void notifyStateChanged() {
        notifyStateChangedWith(EnumSet.noneOf(AuthMan.StateChangeFlags.class));
    }

    private void notifyStateChangedFor(AuthMan.StateChangeFlags singleChange) {
        notifyStateChangedWith(EnumSet.of(singleChange));
    }

    /**
     * Clears ready before dispatching so that code reached from dispatchStateChange already sees
     * isReady() as false.
     */
    private void notifyStateChangedWith(EnumSet<AuthMan.StateChangeFlags> details) {
        ready = false;
        dispatchStateChange(details);
    }

    /**
     * Replaces each table with the one held by state and restores the four id counters so new ids
     * continue after the saved ones; for TokenId and TokenFamily, a saved 41 makes the next
     * create() return 42. The epoch goes up first so adds prepared against the old tables are
     * refused.
     */
    public synchronized void restoreState(PersistedState state) {
        ++epoch;
        agSessionTable = state.agSessionTable;
        primaryTokenTable = state.primaryTokenTable;
        secondaryTokenTable = state.secondaryTokenTable;
        urlToProtScopeMap = state.urlToProtScopeMap;
        abandonedAgSessionTable = state.abandonedAgSessionTable;
        CredsFamily.setCounter( state.credsFamily );
        SessionId.setCounter( state.sessionId );
        TokenFamily.setCounter( state.tokenFamily );
        TokenId.setCounter( state.tokenId );
        ready = true;
        // no state change notification is sent here
    }

    /**
     * Wipes every table except the abandoned-session table and returns the removed primary tokens
     * and sessions; secondary tokens and URL hints are dropped without being returned. The epoch
     * goes up so adds still in flight for the old state fail.
     */
    public synchronized AllSessionsAndTokens removeAllTokensAndSessions() {
        AuthUtils.logTrace( "CTokenCaches.removeAllTokensAndSessions" );
        ++epoch;
        AuthUtils.logFormattedInfo("IncrementEpoch new epoch=%s", epoch);
        AllSessionsAndTokens result = new AllSessionsAndTokens();
        urlToProtScopeMap.removeAllEntries();
        secondaryTokenTable.removeAll();
        result.tokens = primaryTokenTable.removeAllTokens();
        result.sessions = agSessionTable.removeAllSessions();
        notifyStateChanged();
        return result;
    }

    /**
     * Drops the secondary tokens, primary tokens and gateway session of one creds family,
     * secondaries first, and returns the removed primaries and session; notifies even when nothing
     * matched.
     */
    public synchronized SessionAndTokens removeCredsFamily(CredsFamily credsFamily) {
        AuthUtils.logFormattedInfo("TokenCaches.removeCredsFamily credsFamily=%s", credsFamily);
        SessionAndTokens result = new SessionAndTokens();
        secondaryTokenTable.removeCredsFamily(credsFamily);
        result.tokens = primaryTokenTable.removeByCredsFamily(credsFamily);
        result.session = agSessionTable.removeByCredsFamily(credsFamily);
        notifyStateChanged();
        return result;
    }

    public synchronized void removeOldAbandonedSessions() {
        Date cutoff = AuthUtils.currentTime();
        // The 30L makes the product a long: 30*24*60*60*1000 is 2,592,000,000, which would
        // overflow an int (max 2,147,483,647).
        final long THIRTY_DAYS_IN_MILLISECONDS = 30L * 24 * 60 * 60 * 1000;
        cutoff.setTime(cutoff.getTime() - THIRTY_DAYS_IN_MILLISECONDS);
        // Abandoned sessions from before now minus thirty days are purged; a notification is sent
        // only when at least one was removed.
        List<AgSession> sessions = abandonedAgSessionTable.removeAbandonedBefore(cutoff);
        if (sessions.size() > 0) {
            notifyStateChanged();
        }
    }

    public synchronized void removePrimaryTokenById(TokenId tokenId) {
        AuthUtils.logFormattedInfo("TokenCaches.removePrimaryTokenById id=(%s)", tokenId);
        // Removing a primary also removes every secondary token of its token family, since
        // addSecondaryToken only accepts secondaries whose primary is stored; a notification is
        // sent even if the id was unknown.
        TokenData token = primaryTokenTable.removeById(tokenId);
        if( token!=null ) {
            secondaryTokenTable.removeByTokenFamily(token.getTokenFamily());
        }
        notifyStateChanged();
    }

    public synchronized void removeSecondaryTokenById(TokenId tokenId) {
        AuthUtils.logFormattedInfo("TokenCaches.removeSecondaryTokenById id=(%s)", tokenId);
        secondaryTokenTable.removeTokenById(tokenId);
        notifyStateChanged();
    }

    public synchronized TokenData removeTokenFamily(TokenFamily tokenFamily) {
        AuthUtils.logFormattedInfo("TokenData.removeTokenFamily tokenFamily=%s", tokenFamily);
        secondaryTokenTable.removeByTokenFamily(tokenFamily);
        TokenData result = primaryTokenTable.removeByTokenFamily(tokenFamily);
        notifyStateChanged();
        return result;
    }

    /**
     * Matches the abandoned entry by the session's cookies rather than by object identity, and
     * notifies only if one was removed.
     */
    public synchronized void removeZombieAgSession(AgSession session) {
        if( abandonedAgSessionTable.removeByCookies(session.getCookies())!=null ) {
            notifyStateChanged();
        }
    }

    /**
     * Replaces any token from the same store with the imported one. Each listed primary is removed
     * with its secondaries through removePrimaryTokenById, which re-enters this monitor as Java
     * allows and sends its own notification. Any match at all, primary or not, makes the final
     * flag PrimaryTokenUpdated instead of PrimaryTokenAdded.
     */
    public synchronized void importForeignPrimaryToken(TokenData token) throws AuthManException {
        boolean updated = false;
        List<TokenData> tokens = getPrimaryTokensByStoreId(token.getStoreId());
        for(TokenData existingToken : tokens ) {
            if( existingToken.isPrimary() ) {
                removePrimaryTokenById(existingToken.getId());
            }
            updated = true;
        }
        primaryTokenTable.importToken(token);
        if( updated ) {
            notifyStateChangedFor(AuthMan.StateChangeFlags.PrimaryTokenUpdated_ForForeignPrimaryImport);
        } else {
            notifyStateChangedFor(AuthMan.StateChangeFlags.PrimaryTokenAdded_ForForeignPrimaryImport);
        }
    }

    public synchronized TableAddResult addAgSession(AgSession session, long epoch) {
        AuthUtils.logFormattedInfo("TokenCaches.addAgSession session=(%s) epoch=%s", session,
                                 epoch);
        // Example: a caller reads epoch 3 and starts a logon, and meanwhile
        // removeAllTokensAndSessions makes the epoch 4; its addAgSession(session, 3) then returns
        // TABLE_ADD_FAILURE_EPOCH_CHANGED and the table is untouched.
        if( epoch!=this.epoch ) {
            AuthUtils.logTrace("Wrong epoch - not adding session");
            return TableAddResult.TABLE_ADD_FAILURE_EPOCH_CHANGED;
        }
        agSessionTable.addSession(session);
        notifyStateChangedFor(AuthMan.StateChangeFlags.GatewaySessionAdded);
        return TableAddResult.TABLE_ADD_SUCCESS;
    }

    public synchronized TableAddResult addPrimaryToken(TokenData token, long epoch) {
        AuthUtils.logFormattedInfo("TokenCaches.AddPrimaryToken token=%s epoch=%s",
                                 token, epoch);
        if( epoch!=this.epoch ) {
            AuthUtils.logTrace("Wrong epoch - not adding token");
            return TableAddResult.TABLE_ADD_FAILURE_EPOCH_CHANGED;
        }
        // A token obtained through gateway single sign-on is stored only while a gateway session
        // of the same creds family remains, so a token that outlived its session is not added.
        if( token.isCreatedUsingGatewaySso() ) {
            if( !agSessionTable.hasCredsFamily(token.getCredsFamily()) ) {
                // The token's creds family no longer exists, so the token can't be used. Reject it.
                AuthUtils.logTrace("Gateway SSO token's family is extinct - not adding");
                return TableAddResult.TABLE_ADD_FAILURE_ITEM_REJECTED;
            }
        }
        primaryTokenTable.addToken(token);
        notifyStateChangedFor(AuthMan.StateChangeFlags.PrimaryTokenAdded);
        return TableAddResult.TABLE_ADD_SUCCESS;
    }

    public synchronized TableAddResult addSecondaryToken(TokenData token) {
        AuthUtils.logFormattedInfo("TokenCaches.addSecondaryToken token=(%s)", token);
        // A secondary is accepted only while a primary of its token family is stored; the
        // creds-family check below compares references, so both tokens must hold the same
        // CredsFamily object.
        TokenData primary = primaryTokenTable.getByTokenFamily(token.getTokenFamily());
        if( primary==null ) {
            // No primary token of this family exists any more. Reject the secondary.
            AuthUtils.logTrace("Token's family is extinct - not adding");
            return TableAddResult.TABLE_ADD_FAILURE_ITEM_REJECTED;
        }
        // the secondary token must share its primary token's creds family
        AuthUtils.assertTrue((primary.getCredsFamily()==token.getCredsFamily()),
                         "TokenCaches.addSecondaryToken - secondary token creds family did not match that of its primary token");
        TableAddResult result = secondaryTokenTable.addToken(token);
        // Notifies whatever secondaryTokenTable.addToken returned, and passes that result through
        // to the caller.
        notifyStateChanged();
        return result;
    }

    public synchronized void addServiceRootHint(AuthChallenge challenge) throws AuthManException
    {
        // The URL map decides itself whether the hint adds an entry, but a notification is sent
        // even when it kept its existing entry.
        AuthUtils.logFormattedInfo("TokenCaches.addServiceRootHint challenge=(%s)", challenge);
        urlToProtScopeMap.addServiceRootHint( challenge );
        notifyStateChanged();
    }

    public synchronized void addZombieAgSession(AgSession session) {
        AuthUtils.logFormattedInfo("TokenCaches.addZombieAgSession session=(%s)", session);
        abandonedAgSessionTable.addSession(session);
        notifyStateChanged();
    }

    /**
     * Stores references to the live tables rather than copies, so later changes remain visible
     * through state; the four id counters are captured as plain numbers. Setting ready marks the
     * current tables as saved.
     */
    public synchronized void saveState(PersistedState state) {
        state.agSessionTable = agSessionTable;
        state.abandonedAgSessionTable = abandonedAgSessionTable;
        state.primaryTokenTable = primaryTokenTable;
        state.secondaryTokenTable = secondaryTokenTable;
        state.urlToProtScopeMap = urlToProtScopeMap;
        state.credsFamily = CredsFamily.currentCounter();
        state.sessionId = SessionId.getLastAllocated();
        state.tokenFamily = TokenFamily.getLastAllocated();
        state.tokenId = TokenId.getLastAllocated();
        ready = true;
    }

    public synchronized AgSession getAgSessionByGateway(Gateway gateway) {
        return agSessionTable.findByGateway(gateway);
    }

    public synchronized long getEpoch() {
        return epoch;
    }

    /**
     * Returns the first session the table lists for the store, or null when there is none.
     */
    public synchronized AgSession getAgSessionByStoreId(String storeId) {
        List<AgSession> sessions = agSessionTable.findByStoreId(storeId);
        if( sessions.size()>0 )
            return sessions.get(0);
        else
            return null;
    }

    /**
     * Guesses the protection scope from the longest stored URL prefix of url, then looks up the
     * secondary token for that scope; returns null if either step finds nothing.
     */
    public synchronized TokenData getLikelySecondaryTokenByServiceUrl(AMUrl url) {
        AuthUtils.logFormattedInfo("TokenCaches.getLikelySecondaryTokenByServiceUrl url='%s'",
                                 url);
        ProtScope protScope = urlToProtScopeMap.getLikelyProtScopeByServiceUrl(url);
        if( protScope!=null ) return secondaryTokenTable.getByProtScope(protScope);
        return null;
    }

    /**
     * Not synchronized because host is set only in the constructor.
     */
    public LogonMutex getHost() {
        return host;
    }

    public synchronized TokenData getPrimaryTokenByUrl(AMUrl serviceRootURL) {
        return primaryTokenTable.getByUrl(serviceRootURL);
    }

    public synchronized TokenData getSecondaryTokenByProtScope(ProtScope protScope) {
        AuthUtils.logFormattedInfo("TokenCaches.getSecondaryTokenByProtScope protScope=%s",
                                 protScope);
        return secondaryTokenTable.getByProtScope(protScope);
    }

    public synchronized List<TokenData> getSecondaryTokensByStoreId(String storeId) {
        return secondaryTokenTable.getByStoreId(storeId);
    }

    public synchronized List<TokenData> getPrimaryTokensByStoreId(String storeId) {
        return primaryTokenTable.getByStoreId(storeId);
    }

    public synchronized AgSession getAbandonedAgSessionByGateway(Gateway gateway) {
        return abandonedAgSessionTable.findByGateway(gateway);
    }

    /**
     * A null gatewayInfo is answered false without consulting the table.
     */
    public synchronized boolean hasAgSessionForGatewayInfo(GatewayInfo gatewayInfo) {
        if( gatewayInfo==null )
            return false;
        else
            return (agSessionTable.findByGatewayInfo(gatewayInfo).size() > 0);
    }

    public synchronized boolean hasAgSessionForStoreId(String storeId) {
        return (agSessionTable.findByStoreId(storeId).size() > 0);
    }

    public synchronized boolean hasPrimaryTokenForUrl(AMUrl url) {
        return primaryTokenTable.getAllByUrl(url).size() > 0;
    }

    public synchronized boolean hasPrimaryTokenForStoreId(String storeId) {
        return primaryTokenTable.getByStoreId(storeId).size() > 0;
    }

    /**
     * Reads the volatile flag without the lock, so the answer can already be stale when the caller
     * acts on it.
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * Gets the object this cache synchronizes on
     * @return lock
     */
    public Object getLock() {
        // Returning this lets callers hold the same monitor as the synchronized methods across
        // several calls, keeping a lookup and a following change atomic.
        return this;
    }

    /**
     * Every notification ends here; this base version throws, so each mutating method ends with a
     * NullPointerException unless a subclass overrides it.
     */
    public void dispatchStateChange(EnumSet<AuthMan.StateChangeFlags> singleChange) {
        throw new NullPointerException(); // to be overridden
    }

    /**
     * Filled by removeCredsFamily with the removed gateway session and the removed primary tokens.
     */
    public class SessionAndTokens {
        public AgSession session;
        public List<TokenData> tokens;
    }

    /**
     * Filled by removeAllTokensAndSessions with everything it took out of the session and primary
     * tables.
     */
    public class AllSessionsAndTokens {
        public List<AgSession> sessions;
        public List<TokenData> tokens;
    }


    /**
     * Result of adding an AgSession, primary or secondary token
     */
    public enum TableAddResult {
        TABLE_ADD_SUCCESS,
        /**
         * Returned by addAgSession and addPrimaryToken when the caller's epoch is no longer
         * current.
         */
        TABLE_ADD_FAILURE_EPOCH_CHANGED,
        /**
         * Returned when a token's token family has no stored primary, or a gateway SSO token's
         * creds family has no gateway session.
         */
        TABLE_ADD_FAILURE_ITEM_REJECTED
    }

}
