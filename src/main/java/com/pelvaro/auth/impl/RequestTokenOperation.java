package com.pelvaro.auth.impl;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.AuthProtocol.AuthChallenge;
import com.pelvaro.auth.impl.AuthProtocol.AuthParams;
import com.pelvaro.auth.impl.AuthProtocol.TokenResult;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;

/**
 * Asks the token service a challenge names for a token for the challenged service, sending the
 * authorization token set on the operation, if any.
 */
public class RequestTokenOperation extends TokenOperation {
    private final AuthChallenge challenge;
    private final long lifetimeSeconds;

    RequestTokenOperation(AuthChallenge challenge, long lifetimeSeconds) {
        this.challenge = challenge;
        this.lifetimeSeconds = lifetimeSeconds;
        setDirectUrl(challenge.getTokenServiceUrl());
        setProtScope(new ProtScope(challenge));
    }

    @Override
    protected void prepareRequest(HttpPost httpPost) throws AuthManException {
        httpPost.setHeader(new BasicHeader("Content-Type", "application/vnd.citrix.requesttoken+xml"));
        httpPost.setHeader(new BasicHeader("Accept",
                "application/vnd.citrix.requesttokenresponse+xml, application/vnd.citrix.requesttokenchoices+xml"));
        httpPost.setEntity(AuthHttpUtils.toXmlEntity(
                new AuthParams(challenge, lifetimeSeconds > 0 ? AuthUtils.formatDuration(lifetimeSeconds) : null)));
    }

    /** The token is a service token of the authorization token's families. */
    @Override
    protected TokenData buildToken(TokenResult authResult, ProtScope protScope) throws AuthManException {
        TokenData token = new TokenData(authResult, protScope);
        TokenData authorization = getAuthorizationToken();
        if (authorization != null) {
            token.setCredsFamily(authorization.getCredsFamily());
            token.setTokenFamily(authorization.getTokenFamily());
            token.setStoreId(authorization.getStoreId());
        }
        token.setPrimary(false);
        token.setTokenServiceUrl(challenge.getTokenServiceUrl());
        return token;
    }

    @Override
    protected String getOperationType() {
        return "request token";
    }
}
