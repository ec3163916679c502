/*
 * Remembers which protection scope a challenge reported for a URL prefix, so the scope for a later
 * URL can be guessed before any challenge. addServiceRootHint records the prefix from a challenge
 * at the front of a bounded list. getLikelyProtScopeByServiceUrl returns the scope of the longest
 * stored prefix of a URL via findBestEntryForUrl. The list is carried in TokenCaches' saved state.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.AuthProtocol.AuthChallenge;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Maintains a most-recently-used list of pairs containing a base url
 * and the protection scope of the challenge received for it.
 */
public class UrlToProtScopeMap implements Serializable {
    private static final long serialVersionUID = -1106146251331298828L;

    /**
     * Capacity of the list; a subclass can override it.
     */
    protected int getMaxSize() {
        return 10;
    }

    public static class Item implements Serializable {
        private static final long serialVersionUID = 831194903581515468L;
        public AMUrl m_url;
        public ProtScope m_protScope;

        public Item(AMUrl url, ProtScope protScope) {
            m_url = url;
            m_protScope = protScope;
        }
    };

    protected List<Item> m_items = new ArrayList<Item>();

    public void addServiceRootHint(AuthChallenge challenge) throws AuthManException {

        AuthUtils.logFormattedInfo("UrlToProtScopeMap.addServiceRootHint challenge=%s",
                                 challenge);
        AMUrl hint;
        hint = challenge.getServiceRootHint();
        AMUrl url = challenge.getRequestUrl();
        // The hint is kept only if it is a prefix of the requested url; otherwise the request url
        // itself becomes the key, so a stored entry always covers the url that produced it.
        if( hint==null ) {
            AuthUtils.logTrace("Service root hint is empty - using url being accessed");
            hint = url;
        } else if( !hint.isPrefixOf(url) ) {
            AuthUtils.logTrace("Service root hint mismatch - using url being accessed");
            hint = url;
        } else {
            AuthUtils.logTrace("Using service root hint");
        }

        ProtScope protScope = new ProtScope(challenge);

        AuthUtils.logTrace("Checking for better existing entry");
        // Looks up with the chosen prefix; if the longest stored prefix already maps to the same
        // scope, a new entry would change no lookup result.
        Item bestItem = findBestEntryForUrl(hint);
        boolean foundIt = false;
        if( bestItem!=null ) {
            foundIt = bestItem.m_protScope.equals(protScope);
            if( !foundIt ) {
                AuthUtils.logTrace("No better entry found - prot scopes do not match");
            }
        }
        if( foundIt ) {
            AuthUtils.logTrace("Found better existing entry - not adding");
        } else {
            // Example: with 10 items, 10+1 > 10, so the item at index 9 is dropped before the
            // insert and the size stays 10; newest entries sit at index 0 and the oldest leave
            // first.
            if( m_items.size()+1 > this.getMaxSize() ) {
                AuthUtils.logTrace("Table too large - dropping items");
                m_items.remove(m_items.size()-1);
            }
            m_items.add(0,new Item(hint,protScope));
            AuthUtils.logTrace("Added entry");
            logContent();
        }
    }

    Item findBestEntryForUrl(AMUrl url) {
        AuthUtils.logFormattedInfo("UrlToProtScopeMap.findBestEntryForUrl url='%s'",
                                 url);
        Item bestEntry = null;
        int bestEntryScore = 0;
        for( Item item : m_items ) {
            // Score is the length of the entry's canonical key, so the most specific prefix wins,
            // e.g. for a url under /a/b/, an entry for /a/b/ beats one for /a/; the strict > keeps
            // the earlier, newer entry on a tie.
            if( item.m_url.isPrefixOf(url) ) {
                int score = item.m_url.getCanonicalUrlKey().length();
                if( score>bestEntryScore ) {
                    bestEntry = item;
                    bestEntryScore = score;
                }
            }
        }
        if( bestEntry==null ) {
            AuthUtils.logTrace("No entry found");
        } else {
            AuthUtils.logFormattedInfo("Found best table entry %s ---> %s",
                                     bestEntry.m_url, bestEntry.m_protScope);
        }

        return bestEntry;
    }

    public ProtScope getLikelyProtScopeByServiceUrl(AMUrl serviceUrl) {
        AuthUtils.logFormattedInfo(
            "UrlToProtScopeMap.getLikelyProtScopeByServiceUrl url='%s'", serviceUrl);
        Item bestItem = findBestEntryForUrl(serviceUrl);
        ProtScope result = null;
        if( bestItem!=null ) result = bestItem.m_protScope;
        return result;
    }

    public void removeAllEntries() {
        AuthUtils.logTrace("CUrlToProtScopeMap::RemoveAllEntries");
        m_items.clear();
        logContent();
    }

    void logContent() {
        AuthUtils.logTrace("------------------------------");
        AuthUtils.logTrace("URL MAP CONTENT:");
        for (Item item : m_items) {
            AuthUtils.logFormattedInfo("%s ---> %s", item.m_url.getCanonicalUrlKey(),
                                     item.m_protScope);
        }
        AuthUtils.logTrace("------------------------------");
    }
}
