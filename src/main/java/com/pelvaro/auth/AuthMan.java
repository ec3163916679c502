/*
 * Declares the contract of an authentication manager that callers use to authenticate HTTP
 * requests, look up and store tokens and gateway details, and query logon state. Nested types give
 * the logon states, the text source returned when a token request is created, and the change flags
 * passed, together with the manager itself, to a StateChangeListener.
 */
package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.TokenData;

import java.util.EnumSet;

import org.apache.http.client.methods.HttpRequestBase;

import app.auth2.AuthManRequestParams;

public interface AuthMan {
    public enum LogonStatus {LoggedOff, LoggedOn, ServerUnreachable}

    public interface StringSupplier {
        String getString();

        /** The content the gateway session answered with; null without a gateway session. */
        String getContent();

        /** The configuration location the gateway session named; null without a gateway session. */
        String getLocation();
    }

    /**
     * Flags arrive as an EnumSet, so one notification can report several changes together.
     */
    public enum StateChangeFlags {
        PrimaryTokenAdded,
        GatewaySessionAdded,
        PrimaryTokenAdded_ForForeignPrimaryImport,
        PrimaryTokenUpdated_ForForeignPrimaryImport
    }

    public interface StateChangeListener {
        void onStateChanged(AuthMan am, EnumSet<StateChangeFlags> changeFlags);
    }

    String getSessionCookie(String requestUrl, String requestHeaders) throws AuthManException;

    RequestExecutor authenticateRequest(HttpRequestBase httpReq, AuthManRequestParams params) throws AuthManException;

    TokenData getTokenData(String name) throws AuthManException;

    String getStoredPassword(String username) throws  AuthManException;

    GatewayInfo getGatewayInfo(String requestUrl, AuthManRequestParams amRequestParams) throws AuthManException;

    LogonStatus getPrimaryLogonStatus(String username);

    /**
     * Takes gateway token data as a string, unlike getPrimaryLogonStatus, which takes a username.
     */
    LogonStatus getGatewayLogonStatus(String gatewayTokenData);

    StringSupplier createTokenRequest(String tokenDataName, Boolean renew, Boolean deferCommit) throws AuthManException;

    void storeToken(TokenData tokenData) throws AuthManException;

    void reset();

    void flushTokens() throws AuthManException;

    void setAutoLogon(boolean enable);
}
