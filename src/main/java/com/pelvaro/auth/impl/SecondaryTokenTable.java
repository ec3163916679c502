/*
 * Keeps the service tokens in one in-memory list, at most one per non-null protection scope.
 * addToken finds the current holder of the new token's scope through getByProtScope and drops it
 * before appending. The other lookups and removals scan the whole list. The list is the table's
 * only state.
 */
package com.pelvaro.auth.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The service tokens, one per protection scope: a new token for a scope replaces the old one.
 */
public class SecondaryTokenTable implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<TokenData> tokens = new ArrayList<>();

    public TokenCaches.TableAddResult addToken(TokenData token) {
        // Tokens with a null scope never match here, so each one added is kept beside the others
        // rather than replacing one.
        TokenData old = getByProtScope(token.getProtScope());
        if (old != null) {
            tokens.remove(old);
        }
        tokens.add(token);
        // Always reports success; nothing here can refuse a token.
        return TokenCaches.TableAddResult.TABLE_ADD_SUCCESS;
    }

    public TokenData getByProtScope(ProtScope protScope) {
        for (TokenData token : tokens) {
            if (token.getProtScope() != null && token.getProtScope().equals(protScope)) {
                return token;
            }
        }
        return null;
    }

    public List<TokenData> getByStoreId(String storeId) {
        List<TokenData> result = new ArrayList<>();
        for (TokenData token : tokens) {
            // A null storeId matches nothing and yields an empty list; the result is a new list,
            // so changing it leaves the table alone.
            if (storeId != null && storeId.equals(token.getStoreId())) {
                result.add(token);
            }
        }
        return result;
    }

    public void removeTokenById(TokenId id) {
        for (Iterator<TokenData> it = tokens.iterator(); it.hasNext(); ) {
            if (it.next().getId() == id) {
                it.remove();
            }
        }
    }

    public void removeByTokenFamily(TokenFamily family) {
        // Removing through the iterator drops every matching token in one pass without a
        // ConcurrentModificationException.
        for (Iterator<TokenData> it = tokens.iterator(); it.hasNext(); ) {
            TokenData token = it.next();
            if (token.getTokenFamily() != null && token.getTokenFamily().equals(family)) {
                it.remove();
            }
        }
    }

    public void removeCredsFamily(CredsFamily credsFamily) {
        for (Iterator<TokenData> it = tokens.iterator(); it.hasNext(); ) {
            TokenData token = it.next();
            if (token.getCredsFamily() != null && token.getCredsFamily().equals(credsFamily)) {
                it.remove();
            }
        }
    }

    public void removeAll() {
        tokens.clear();
    }
}
