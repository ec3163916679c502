/*
 * Implements AuthMan by forwarding each method to one wrapped AuthMan. Arguments pass through and
 * results come back unchanged, and exceptions thrown by the wrapped object propagate as they are.
 * Subclasses override only the methods whose behaviour they change and can still reach the wrapped
 * object. This class keeps no state of its own besides that reference, so stored tokens, logon
 * status and the auto-logon setting all live in the wrapped instance.
 */
package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.TokenData;

import app.auth2.AuthManRequestParams;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * This class wraps an {@link AuthMan}, forwarding calls to it.
 *
 * This way you can extend this class, and just override the methods you need to.
 */
public class AuthManDelegate implements AuthMan {
    /**
     * Set once by the constructor; an override calls it directly to fall back on the wrapped
     * behaviour.
     */
    protected final AuthMan delegate;

    public AuthManDelegate(AuthMan delegate) {
        this.delegate = delegate;
    }

    @Override
    public TokenData getTokenData(String storeId) throws AuthManException {
        return delegate.getTokenData(storeId);
    }

    @Override
    public void flushTokens() throws AuthManException {
        delegate.flushTokens();
    }

    @Override
    public void storeToken(TokenData tokenDataForAnotherController) throws AuthManException {
        delegate.storeToken(tokenDataForAnotherController);
    }

    @Override
    public String getSessionCookie(String gatewayHostname, String tag) throws AuthManException {
        return delegate.getSessionCookie(gatewayHostname, tag);
    }

    @Override
    public StringSupplier createTokenRequest(String preANSId, Boolean retry, Boolean forceAuth)
            throws AuthManException {
        return delegate.createTokenRequest(preANSId, retry, forceAuth);
    }

    @Override
    public LogonStatus getPrimaryLogonStatus(String preANSId) {
        return delegate.getPrimaryLogonStatus(preANSId);
    }

    @Override
    public LogonStatus getGatewayLogonStatus(String preANSId) {
        return delegate.getGatewayLogonStatus(preANSId);
    }

    @Override
    public String getStoredPassword(String storeId) throws AuthManException {
        return delegate.getStoredPassword(storeId);
    }

    @Override
    public void setAutoLogon(boolean autoLogon) {
        delegate.setAutoLogon(autoLogon);
    }

    /**
     * Hands back the wrapped object's executor itself, so intercepting the executed request needs
     * an override here.
     */
    @Override
    public RequestExecutor authenticateRequest(
            HttpRequestBase request, AuthManRequestParams params) throws AuthManException {
        return delegate.authenticateRequest(request, params);
    }

    @Override
    public void reset() {
        delegate.reset();
    }

    @Override
    public GatewayInfo getGatewayInfo(String preAnsId, AuthManRequestParams params) throws AuthManException {
        return delegate.getGatewayInfo(preAnsId, params);
    }
}
