/*
 * Holds primary tokens in a plain ArrayList in insertion order, and every lookup is a linear scan.
 * Queries that can match several tokens return new lists, and single lookups return the first
 * match or null. Removal methods return what they took out so the caller can act on those tokens.
 * The class is Serializable, so the list is saved along with the table.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The primary tokens, found by the token service that issued them, their store, family or creds family.
 */
public class PrimaryTokenTable implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Duplicates are not rejected, so single lookups return the earliest token added among those
     * that match.
     */
    private final List<TokenData> tokens = new ArrayList<>();

    public void addToken(TokenData token) {
        tokens.add(token);
    }

    /**
     * Adds in the same way as addToken, at the end of the list.
     */
    public void importToken(TokenData token) {
        tokens.add(token);
    }

    public List<TokenData> getAllByUrl(AMUrl url) {
        List<TokenData> result = new ArrayList<>();
        for (TokenData token : tokens) {
            // Tokens that have no token service URL never match any URL.
            if (token.getTokenServiceUrl() != null && token.getTokenServiceUrl().isSameUrl(url)) {
                result.add(token);
            }
        }
        return result;
    }

    public TokenData getByUrl(AMUrl url) {
        List<TokenData> all = getAllByUrl(url);
        // The earliest-added token for this URL, or null when none matches.
        return all.isEmpty() ? null : all.get(0);
    }

    public List<TokenData> getByStoreId(String storeId) {
        List<TokenData> result = new ArrayList<>();
        for (TokenData token : tokens) {
            // A null storeId matches nothing and yields an empty list.
            if (storeId != null && storeId.equals(token.getStoreId())) {
                result.add(token);
            }
        }
        return result;
    }

    public TokenData getByTokenFamily(TokenFamily family) {
        for (TokenData token : tokens) {
            if (token.getTokenFamily() != null && token.getTokenFamily().equals(family)) {
                return token;
            }
        }
        return null;
    }

    /**
     * Removes at most one token, the first match, and returns null when none matches.
     */
    public TokenData removeById(TokenId id) {
        for (Iterator<TokenData> it = tokens.iterator(); it.hasNext(); ) {
            TokenData token = it.next();
            if (token.getId() == id) {
                it.remove();
                return token;
            }
        }
        return null;
    }

    public TokenData removeByTokenFamily(TokenFamily family) {
        // Only the first token of the family is removed; any others of that family stay in the
        // table.
        TokenData token = getByTokenFamily(family);
        if (token != null) {
            tokens.remove(token);
        }
        return token;
    }

    public List<TokenData> removeByCredsFamily(CredsFamily credsFamily) {
        List<TokenData> removed = new ArrayList<>();
        // Removal goes through the iterator so the list can change during the scan.
        for (Iterator<TokenData> it = tokens.iterator(); it.hasNext(); ) {
            TokenData token = it.next();
            if (token.getCredsFamily() != null && token.getCredsFamily().equals(credsFamily)) {
                removed.add(token);
                it.remove();
            }
        }
        return removed;
    }

    public List<TokenData> removeAllTokens() {
        // The copy is taken before the clear so that the returned list still holds the tokens.
        List<TokenData> removed = new ArrayList<>(tokens);
        tokens.clear();
        return removed;
    }
}
