/*
 * Holds one token value together with the metadata kept about it: protocol, store id, token and
 * credential families, primary and gateway-SSO flags, the token service url, a per-instance id and
 * a protection scope. Each constructor fixes the scope. The first constructor also copies the
 * fields of a protocol token result into a new TokenValue. Setters fill in the remaining metadata
 * after construction. isValid reports whether the id, both families, the value and the scope are
 * all set, and TokenOperation.setAuthorizationToken asserts this before the token is used in an
 * Authorization header.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;

import java.io.Serializable;

/**
 * Data representing a token and related metadata such as
 * which service url was used to get it.
 */
public class TokenData implements Serializable {
    private static final long serialVersionUID = -2165184748246806031L;
    private String m_protocol;
    private String m_storeId;
    private TokenFamily m_tokenFamily = null;
    private CredsFamily m_credsFamily = null;
    private boolean m_primary = false;
    private boolean m_createdUsingGatewaySSO = false;
    private AMUrl m_tokenServiceUrl = null;
    /**
     * Each instance gets a fresh id when it is constructed, and because the field is final,
     * setValue replaces the value but keeps the id.
     */
    private final TokenId m_id = TokenId.create();
    private TokenValue m_value;
    /**
     * Set only by the constructors; getProtScopeKey dereferences it, so a null scope there throws
     * NullPointerException.
     */
    private final ProtScope m_protScope;

    /**
     * Both family fields start null here, so isValid returns false until setTokenFamily and
     * setCredsFamily have been called.
     */
    public TokenData(AuthProtocol.TokenResult authResult, ProtScope protScope ) {
        m_value = new TokenValue(
            authResult.token,
            authResult.issueDate,
            authResult.expiryDate,
            authResult.lifeSpan,
            authResult.webLogOffUrl);
        m_protScope = protScope;
    }

    public boolean isCreatedUsingGatewaySso() {
        return m_createdUsingGatewaySSO;
    }

    public CredsFamily getCredsFamily() {
        return m_credsFamily;
    }

    public TokenId getId() {
        return m_id;
    }

    public ProtScope getProtScope() {
        return m_protScope;
    }

    public String getProtocol() {
        return m_protocol;
    }

    public String getProtScopeKey() {
        return m_protScope.getKey();
    }

    public String getStoreId() {
        return m_storeId;
    }

    public TokenFamily getTokenFamily() {
        return m_tokenFamily;
    }

    public AMUrl getTokenServiceUrl() {
        return m_tokenServiceUrl;
    }

    public com.pelvaro.auth.impl.TokenValue getValue() {
        return m_value;
    }

    public boolean isPrimary() {
        return m_primary;
    }

    /**
     * All five checks run and any null field makes the result false; for example, a new instance
     * given only setCredsFamily still fails because the token family is null.
     */
    public boolean isValid() {
        boolean result = true;
        if( m_id == null ) result = false;
        if( m_tokenFamily == null ) result = false;
        if( m_credsFamily == null ) result = false;
        if( m_value == null ) result = false;
        if( m_protScope == null ) result = false;
        return result;
    }

    public void setCreatedUsingGatewaySso(boolean val) {
        m_createdUsingGatewaySSO = val;
    }

    public void setCredsFamily(CredsFamily credsFamily) {
        // AuthUtils.assertTrue rejects null, so this setter can never clear an assigned credential
        // family.
        AuthUtils.assertTrue(credsFamily != null, "TokenData.setCredsFamily - credsFamily cannot be null");
        m_credsFamily = credsFamily;
    }

    public void setPrimary(boolean val) {
        m_primary = val;
    }

    public void setProtocol(String protocol) {
        m_protocol = protocol;
    }

    public void setStoreId(String storeId) {
        m_storeId = storeId;
    }

    @Override
    public String toString() {
        // The first slot prints "primary" or "secondary" from m_primary; TokenOperation logs this
        // string when the token is set for authorization and adds it to exception info.
        return AuthUtils.format("%s id=%s tokenfamily=%s credsfamily=%s value=%s tokenserviceurl=%s store=%s protocol=%s",
                                 m_primary ? "primary" : "secondary",
                                 m_id, m_tokenFamily, m_credsFamily, m_value, m_tokenServiceUrl,
                                 m_storeId, m_protocol);
    }

    public void setTokenFamily(TokenFamily tokenFamily) {
        m_tokenFamily = tokenFamily;
    }

    public void setTokenServiceUrl(AMUrl url) {
        AuthUtils.assertTrue(url != null, "TokenData.setTokenServiceUrl - url cannot be empty");
        m_tokenServiceUrl = url;
    }

    /**
     * Stores the argument as is, keeping its issue date, expiry date, life span and web logoff
     * url.
     */
    public void setValue(com.pelvaro.auth.impl.TokenValue value) {
        m_value = value;
    }

    /**
     * Uses an existing TokenValue as given rather than building one from a protocol result.
     */
    public TokenData(TokenValue tokenValue, ProtScope protScope) {
        m_value = tokenValue;
        m_protScope = protScope;
    }
}
