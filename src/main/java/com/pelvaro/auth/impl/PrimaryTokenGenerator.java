/*
 * Builds a primary token for a logon choice: it checks for cancellation, works out a token
 * lifetime, passes the request to an authenticator chosen by auth type, and wraps the result in
 * TokenData tagged with credential and token families, store and service URL. When a gateway
 * session is involved, gateway-session failures first purge cached session or credential state
 * before an exception is thrown.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.PrimaryAuthException;

public class PrimaryTokenGenerator {

    /**
     * Supplies the configuration, store name, cancellation check and auth manager context that
     * every step of token generation reads.
     */
    private final InternalRequestParams sessionContext;

    protected PrimaryTokenGenerator(InternalRequestParams sessionContext) {
        this.sessionContext = sessionContext;
    }

    private AuthenticatorFactory createLoginOperation() {
        return new AuthenticatorFactory(this.sessionContext);
    }
    private CachePurger createSessionOperation() {
        return new com.pelvaro.auth.impl.CachePurger(sessionContext.getAuthManContext());
    }

    /**
     * True only when a gateway session exists and the auth type is one of the two basic types, so
     * the token can share that session's credentials family.
     */
    private boolean isBasicCredentialRequest(AuthProtocol.LogonChoice authRequest, AgSession session){

        return  session != null && ( authRequest.authType.equals("CitrixAGBasic") ||  authRequest.authType.equals("CitrixAGBasicNoPassword"));
    }

    protected TokenData generatePrimaryToken(AuthProtocol.LogonChoice req, AuthProtocol.AuthChallenge challenge, AgSession session) throws AuthManException {
        sessionContext.checkCancelled();

        long tokenLifetime = sessionContext.getConfiguration().getTokenLifetime(sessionContext.getStoreName());
        // A configured lifetime of zero or less falls back to the auth manager's timeout.
        if (tokenLifetime <= 0) {
            tokenLifetime = sessionContext.getAuthManContext().getTimeout();
        }

        String lifetime = AuthUtils.formatDuration(tokenLifetime);

        AuthProtocol.AuthParams authParams = new AuthProtocol.AuthParams(challenge, lifetime);

        AuthRequestFactory authRequestFactory = createLoginOperation().createAuthenticator(req.authType);
        AuthProtocol.TokenResult authResult;

        try {
            authResult = authRequestFactory.create(new AMUrl(req.url), authParams, session);
        } catch (PrimaryAuthException e) {
            // Without a session, every failure is rethrown unchanged. InvalidGatewaySession purges
            // the session and becomes a temporary failure; BadGatewaySessionCredentials purges the
            // credentials family, but becomes a temporary failure only for password logons and
            // otherwise rethrows the original error.
            if (session != null) {
                switch (e.getErrorCode()) {
                    case InvalidGatewaySession:
                        createSessionOperation().purgeInvalidSession(session);
                        throw AuthManException.temporaryFailure("The gateway session expired during auth service logon");
                    case BadGatewaySessionCredentials:
                        createSessionOperation().purgeCredsFamily(session.getCredsFamily(),true,sessionContext.createLogonCallback());
                        if (session.isPasswordLogon()) {
                            throw AuthManException.temporaryFailure("The gateway session contained invalid credentials");
                        }
                }
            }
            throw e;
        }

        ProtScope scope = new ProtScope(challenge);
        TokenData generatedPrimaryTokenData = new TokenData(authResult, scope);

        generatedPrimaryTokenData.setCreatedUsingGatewaySso(false);
        // Other requests get a fresh credentials family, and every token gets a new token family.
        generatedPrimaryTokenData.setCredsFamily(isBasicCredentialRequest(req,session) ? session.getCredsFamily() : CredsFamily.create());
        generatedPrimaryTokenData.setTokenFamily(TokenFamily.create());
        generatedPrimaryTokenData.setPrimary(true);
        generatedPrimaryTokenData.setTokenServiceUrl(challenge.getUrl());
        generatedPrimaryTokenData.setProtocol(req.authType);

        generatedPrimaryTokenData.setStoreId(sessionContext.getStoreName());

        AuthUtils.logFormattedInfo("generatedPrimaryTokenData=%s", generatedPrimaryTokenData);

        return generatedPrimaryTokenData;
    }
}
