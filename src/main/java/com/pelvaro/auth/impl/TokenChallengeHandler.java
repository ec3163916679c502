package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.TemporaryFailureException;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * TokenChallengeHandler is a class that is used
 * to obtain an appropriate token for a token/creds challenge,
 * generating a new identity token if necessary and validating
 * the operation by an actual access to the resource.
 * <p/>
 * This class also has methods to handle the results of
 * an access for which a previously acquired token was used.
 */

public class TokenChallengeHandler {

    private final InternalRequestParams m_context;
    /**
     * Recursion depth of getTokenForChallenge; it is incremented on entry and decremented in
     * finally, so it stays balanced even when an exception is thrown.
     */
    private int m_challengeChainDepth = 0;

    /**
     * A constructor
     */
    public TokenChallengeHandler(InternalRequestParams context) {
        m_context = context;
    }

    /**
     * Parses a challenge from the service response
     *
     * @param serviceResponse a response from the web service
     * @param serviceUrl      a URL of the web service
     * @return null if the response is not a 401 response; AuthChallenge otherwise
     * @throws AuthManException
     */
    public static AuthProtocol.AuthChallenge extractChallenge(HttpResponse serviceResponse,
                                                              AMUrl serviceUrl) throws AuthManException {
        // Any status other than 401, or a null response, yields null, so callers treat that
        // response as "no challenge".
        return (null == serviceResponse || HttpStatus.SC_UNAUTHORIZED != serviceResponse
                .getStatusLine().getStatusCode()) ? null : AuthProtocol.AuthChallenge
                .parse(serviceResponse.getAllHeaders(), serviceUrl);
    }

    /**
     * Obtains a secondary token for a challenge and adds it to the token caches.
     *
     * @param challenge The challenge that was obtained from the host after the resource was accessed.
     * @throws AuthManException
     */
    public void acquireAndCacheToken(AuthProtocol.AuthChallenge challenge) throws AuthManException {
        try {
            TokenData secondaryToken = getTokenForChallenge(challenge);
            // A service challenge must be satisfied by a secondary token; getting a primary here
            // means the challenge pointed at a token service.
            if (secondaryToken.isPrimary()) {
                throw AuthManException
                        .protocolError("A primary token was generated to access a service - this may indicate "
                                + "that a client application was incorrectly configured with a token "
                                + "service URL");
            }
            tokenCaches().addSecondaryToken(secondaryToken);
        } catch (TemporaryFailureException ex) {
            AuthUtils.logFormattedInfo("Caught CTemporaryFailureException: %s", ex.getMessage());
            AuthUtils.logTrace("Not adding a secondary token to the caches");
        }
    }

    /**
     * A method creates an instance of PrimaryTokenGenerator.
     *
     * @return an instance of PrimaryTokenGenerator
     */
    protected PrimaryTokenGenerator logonService() {
        return new PrimaryTokenGenerator(m_context);
    }

    /**
     * Creates a secondary token with a primary one acquired when accessing authentication
     * service if necessary.
     *
     * @param challenge is an authentication challenge sent from a web service.
     * @return created secondary token
     * @throws AuthManException
     */
    TokenData getTokenForChallenge(AuthProtocol.AuthChallenge challenge) throws AuthManException {
        try {
            ++m_challengeChainDepth;
            AuthUtils.logFormattedInfo("getTokenForChallengeLoop authChallenge=(%s)", challenge);
            AuthUtils.logFormattedInfo("m_challengeChainDepth=%d", m_challengeChainDepth);
            // Each Challenge result recurses once, so this caps the chain at 5 nested challenges;
            // the 6th entry throws.
            if (m_challengeChainDepth > s_MAX_CHALLENGE_CHAIN_DEPTH) {
                throw AuthManException.protocolError("Challenge chain too deep (depth=%d)", m_challengeChainDepth);
            }
            boolean foundPrimaryToken;
            final AMUrl service = challenge.getTokenServiceUrl();
            TokenData primaryToken = tokenCaches().getPrimaryTokenByUrl(service);
            foundPrimaryToken = primaryToken != null;

            if (foundPrimaryToken) {
                AuthUtils.logFormattedInfo("Found cached primary token=(%s)", primaryToken);
            }

            boolean mayAuthRetry = true;
            TokenData result = null;
            int i = 0;
            while (mayAuthRetry) {
                i++;
                // The loop repeats only on a Challenge result; the limit of 5 turns an endless
                // retry into a system error.
                if (i > s_MAX_OPERATION_LIMIT) {
                    throw AuthManException.systemError(
                            "getTokenForChallengeLoop looped an unexpected number of times (count=%s)", i);
                }
                AgSession gatewaySession = null;

                m_context.checkCancelled();
                TokenOperation operation = new RequestTokenOperation(challenge,
                        m_context.getAuthManContext().getTimeout());
                operation.setContext(m_context);
                if (primaryToken != null) {
                    operation.setAuthorizationToken(primaryToken);
                }
                operation.setHeaders(m_context.getCookies());
                // The gateway session is kept so it can be used by handleChoices or purged on
                // InvalidAgSession.
                gatewaySession = tokenOperationRunner().execute(operation);
                TokenOperation.Result opResult = operation.perform();
                AuthUtils.logFormattedInfo("Token operation result type: %s", opResult);
                switch (opResult) {
                    case Token:
                        // A token may only be issued in exchange for a supplied primary token;
                        // anything else is a protocol violation.
                        if (primaryToken == null) {
                            throw AuthManException
                                    .protocolError("getTokenForChallange - RequestTokenOperation generated a "
                                            + "token when no authorization was supplied");
                        }
                        result = operation.getTokenResult();
                        AuthUtils.logFormattedInfo("Generated secondary token=(%s)", result);
                        AuthUtils.assertTrue(result.isValid(), "Invalid token generated");
                        AuthUtils.assertTrue(!result.isPrimary(), "Generated token should be secondary");
                        // if there was no explicit store id, associate the newly generated
                        // secondary token with the same storeId as the one associated with
                        // the primary token
                        String storeId = primaryToken.getStoreId();
                        // The primary's store id is copied only when it is non-blank after
                        // trimming; otherwise the result's own store id is left unchanged.
                        if (storeId != null) {
                            storeId = storeId.trim();
                            if (!storeId.isEmpty()) {
                                result.setStoreId(storeId);
                            }
                        }
                        mayAuthRetry = false;
                        break;
                    case Choices:
                        if (primaryToken != null) {
                            throw AuthManException
                                    .protocolError("Choices response generated when an authorization "
                                            + "token was supplied");
                        }
                        // Depth 1 means the service's own token URL answered with choices; choices
                        // are accepted only from a nested token-service challenge.
                        if (m_challengeChainDepth < 2) {
                            throw AuthManException
                                    .protocolError("The token service URL generated a choices "
                                            + "response - this is not supported and may indicate a "
                                            + "configuration error");
                        }

                        result = handleChoices(operation.getChoicesResult(), challenge, gatewaySession);
                        mayAuthRetry = false;
                        break;
                    case Challenge:
                        AuthProtocol.AuthChallenge challengeResult = operation.getChallengeResult();
                        if (challengeResult != null) {
                            String tokenServiceUrl = m_context.getStoreParams().getTokenServiceUrl();
                            // A configured token service URL overrides the one in the challenge,
                            // so the retry goes to the store's configured service.
                            if (tokenServiceUrl != null) {
                                challengeResult.setTokenServiceUrl(tokenServiceUrl);
                            }
                        }

                        AuthUtils.logFormattedInfo("Received challenge=(%s)", challengeResult);
                        if (primaryToken == null) {
                            AuthUtils.logTrace("No authorization was supplied");
                        } else {
                            purgeCachesForChallenge(primaryToken, challengeResult);
                            // A failure with a non-primary authorization token is not retried;
                            // "expired" is reported as temporary so the caller may try again.
                            if (!primaryToken.isPrimary()) {
                                if ("expired".equals(challengeResult.getReason())) {
                                    throw AuthManException.temporaryFailure("An intermediate authorization token expired");
                                }
                                throw AuthManException
                                        .protocolError("Access failed with a newly generated secondary authorization token");
                            }
                            // Only a cached primary earns a retry; a freshly generated primary
                            // that fails again means retrying would loop.
                            if (foundPrimaryToken) {
                                // A cached primary token was used; a new primary is generated for a retry.
                                AuthUtils.logTrace("A cached primary token was used");
                            } else {
                                throw AuthManException
                                        .protocolError("Access failed with a newly generated primary authorization token");
                            }
                        }
                        AuthUtils.logTrace("Generate a new authorization token for a retry");
                        // This recursion raises the chain depth; its primary token is used on the
                        // next loop pass.
                        primaryToken = getTokenForChallenge(challengeResult);
                        AuthUtils.assertTrue(primaryToken != null, "getTokenForChallengeLoop generated an empty token");
                        AuthUtils.logTrace("Retry with new authorization token");
                        // Cleared so that a failure with this newly generated primary throws
                        // instead of retrying again.
                        foundPrimaryToken = false;
                        break;
                    case InvalidAgSession:
                        AuthUtils.assertTrue(gatewaySession != null, "InvalidAgSession reported for an empty session");
                        sessionManager().purgeInvalidSession(gatewaySession);
                        throw AuthManException.temporaryFailure("The session used for the token operation was no longer valid");
                    default:
                        throw AuthManException
                                .protocolError("getTokenForChallange - unexpected result from CRequestTokenOperation: %s",
                                        opResult);
                }
            }
            return result;
        } catch (AuthManException ex) {
            ex.addInfo("During getTokenForChallengeLoop challenge='%s'", challenge);
            throw ex;
        } finally {
            // Runs even on exceptions, so failed nested calls do not leave the depth inflated for
            // later challenges.
            --m_challengeChainDepth;
        }
    }

    /**
     * Handles auth choices procedure.
     *
     * @param choices        is a list of choices for logon
     * @param challenge      is an authentication challenge
     * @param gatewaySession is a session opened with an AG.
     * @return generated token
     * @throws AuthManException
     */
    protected TokenData handleChoices(AuthProtocol.ChoiceList choices, AuthProtocol.AuthChallenge challenge,
                                      AgSession gatewaySession)
            throws AuthManException {
        AuthUtils.logTrace("handleChoicesResponse");

        List<AuthProtocol.LogonChoice> options = choices.items;
        AuthUtils.logTrace("Choices are:");
        for (AuthProtocol.LogonChoice opt : options) {
            AuthUtils.logFormattedInfo("\t%s: %s", opt.id, opt.name);
        }

        boolean allowLogonFlag = m_context.isEnabled();
        boolean alwaysAllowAGSSO = m_context.getStoreParams().isAlwaysAllowAgSso();
        boolean throughGateway = gatewaySession != null;
        // Both flags are false when there is no gateway session.
        boolean gatewaySessionHasPassword = throughGateway ? gatewaySession.isPasswordLogon() : false;
        boolean storeAnonymous = throughGateway ? gatewaySession.isAnonLogon() : false;

        boolean keyManagerCreated = m_context.isKeyManagerCreated();

        AuthUtils.logFormattedInfo(
                "Protocol logon info: allowLogonFlag(%s)  alwaysAllowAGSSO(%s)  throughGateway(%s)  gatewaySessionHasPassword(%s)",
                allowLogonFlag, alwaysAllowAGSSO, throughGateway, gatewaySessionHasPassword);

        // Logon is allowed either by the general flag, or, for gateway connections only, by the
        // always-allow-AG-SSO store setting.
        if (allowLogonFlag) {
            AuthUtils.logTrace("Logon of any protocol is allowed by logon flags.");
        } else if (throughGateway && alwaysAllowAGSSO) {
            AuthUtils.logTrace("Logon via AG SSOn allowed by logon flags.");
        } else {
            AuthUtils.logTrace("Logon of any protocol is not allowed by logon flags.");
            throw AuthManException.logonNotAllowed();
        }

        // Try logon with the choices in order until one succeeds.
        final ProtocolSelector selector = new ProtocolSelector(m_context.getAuthManContext(), options, throughGateway,
                gatewaySessionHasPassword, storeAnonymous, keyManagerCreated);

        /**
         * AuthServiceLogon is a private helper class that attempts logon by using known service support.
         */
        class AuthServiceLogon implements LogonMutex.AuthManRunnable {
            final AuthProtocol.AuthChallenge challenge;
            final AgSession session;

            public TokenData token;
            final ProtocolSelector selector;

            /**
             * An AuthServiceLogon constructor sets all the necessary parameters.
             *
             * @param challenge is an authentication challenge
             * @param session   is a currently opened gateway session if it exists
             * @param selector  is a protocol selector
             */
            public AuthServiceLogon(AuthProtocol.AuthChallenge challenge, AgSession session, ProtocolSelector selector) {
                this.challenge = challenge;
                this.session = session;
                this.selector = selector;
            }

            @Override
            public InternalRequestParams getRequestParams() {
                return m_context;
            }

            @Override
            public void run() throws AuthManException {
                AMUrl service = challenge.getAuthServiceUrl();

                // Checked again under the lock: another thread may have logged on while this one
                // waited, and a second logon is avoided.
                TokenData primaryToken = tokenCaches().getPrimaryTokenByUrl(service);
                if (primaryToken != null) {
                    // A cached token was found when running on lock
                    // we do not want to do logon again.
                    AuthUtils.logFormattedInfo("Found cached token; no need to logon; tokendata=(%s)", primaryToken);
                    this.token = primaryToken;
                    return;
                }

                AuthUtils.logTrace("== PERFORMING AUTH SERVICE LOGON ==");

                while (true) {
                    long epoch;
                    TokenData newPrimaryToken;
                    try {
                        // The epoch is read before logon, so a logoff that happens during logon
                        // makes the later cache add fail with EPOCH_CHANGED.
                        epoch = tokenCaches().getEpoch();
                        AuthProtocol.LogonChoice choice = selector.currentChoice();
                        newPrimaryToken = logonService().generatePrimaryToken(choice, challenge, session);
                    } catch (AuthManException ex) {
                        // A failed choice is skipped and the next one is tried; the loop ends only
                        // on success or when the selector throws.
                        selector.skipCurrent(ex);
                        continue;
                    }


                    TokenCaches.TableAddResult tableAddResult = tokenCaches().addPrimaryToken(newPrimaryToken, epoch);
                    if (tableAddResult != TokenCaches.TableAddResult.TABLE_ADD_SUCCESS) {
                        // The generated token was not added to the caches.
                        // If it was not added because the epoch has changed,
                        // we treat this as having been cancelled by the user.
                        // Otherwise, we report a temporary failure.
                        AuthUtils.logTrace("Generated primary was not added to the cache; destroying");
                        // A token that could not be cached is destroyed so it does not remain
                        // valid on the server without any holder.
                        new AuthorizationDestroyer(m_context.getAuthManContext())
                                .destroyPrimaryToken(newPrimaryToken);
                        if (tableAddResult == TokenCaches.TableAddResult.TABLE_ADD_FAILURE_EPOCH_CHANGED) {
                            AuthUtils.logTrace("The epoch changed while a logon was being performed; "
                                    + "acting as if cancelled by the user");
                            throw AuthManException.cancelledByUser("StoreFront authentication"
                                    + " and auth man logoff happened concurrently");
                        }
                        throw AuthManException.temporaryFailure("The primary generated could not be added to the caches");
                    }
                    AuthUtils.logFormattedInfo("Generated login token=(%s)", newPrimaryToken);
                    this.token = newPrimaryToken;
                    return;
                }
            }
        }// private helper class AuthServiceLogon
        AuthServiceLogon logonOp = new AuthServiceLogon(challenge, gatewaySession, selector);
        tokenCaches().getHost().runTaskOnLock(logonOp);
        // Set by run(); the result is either the cached or the newly generated primary token.
        return logonOp.token;
    }

    /**
     * Deletes an authorisation token and/or cached credentials
     * upon an authorisation challenge.
     *
     * @param authToken is an authorisation token
     * @param challenge is an authorisation challenge
     */
    void purgeCachesForChallenge(TokenData authToken, AuthProtocol.AuthChallenge challenge) {
        AuthUtils.logFormattedInfo("StorefontAuth.purgeCachesForChallenge authToken=(%s) challenge=(%s)",
                authToken, challenge);
        AuthUtils.assertTrue(authToken != null, "purgeCachesForChallenge should not be empty");
        ChallengeAction action = ChallengeAction.fromErrorCode(challenge.getReason());
        switch (action) {
            case DiscardToken:
                AuthUtils.logTrace("ChallengeAction.DiscardToken");
                sessionManager().purgeInvalidToken(authToken);
                break;
            case DestroyTokenFamily:
                AuthUtils.logTrace("ChallengeAction.DestroyTokenFamily");
                sessionManager().purgeTokenFamily(authToken.getTokenFamily());
                break;
            case DestroyCredsFamily:
                AuthUtils.logTrace("ChallengeAction.DestroyCredsFamily");
                try {
                    // Failures of the creds-family purge are only logged, so purging never
                    // propagates an exception to the challenge handling.
                    sessionManager().purgeCredsFamily(authToken.getCredsFamily(), true,
                            m_context.createLogonCallback());
                } catch (AuthManException ex) {
                    AuthUtils
                            .logTrace("purgeCachesForChallenge failed because the getAuthRequirementsFulfiller threw an exception");
                }
                break;
            default:
                AuthUtils.assertTrue(false, "Unexpected CChallengeAction");
                break;
        }
    }

    public void reportChallenge(TokenData primaryToken, AuthProtocol.AuthChallenge challenge) {
        AuthUtils.logTrace("StorefrontAuth.reportChallenge");
        // Only a secondary token or null may be reported; primary tokens are handled by
        // purgeCachesForChallenge through getTokenForChallenge.
        AuthUtils.assertTrue(primaryToken == null || !primaryToken.isPrimary(), "reportChallenge cannot be called with a primary token");
        if (primaryToken == null) {
            AuthUtils.logTrace("Empty authorization token - nothing to do");
            if (!"notoken".equals(challenge.getReason())) {
                AuthUtils.logFormattedError("Empty authorization token caused unexpected challenge reason=%s",
                        challenge.getReason());
            }
            return;
        }

        if ("notoken".equals(challenge.getReason())) {
            AuthUtils.logError("An authorization token was used, but the challenge reason is 'notoken'");
        }

        String authTokenProtScopeKey = primaryToken.getProtScopeKey();
        String challengeProtScopeKey = challenge.getProtScopeKey();

        // A token from another protection scope was not the target of this challenge, so its
        // caches are left untouched.
        if (!authTokenProtScopeKey.equals(challengeProtScopeKey)) {
            AuthUtils.logTrace("The guessed authorization token had the wrong realm - nothing to do");
            if (!"notforthisservice".equals(challenge.getReason()))
                AuthUtils.logError("Expected notforthisservice but got a different reason");
            return;
        }

        purgeCachesForChallenge(primaryToken, challenge);
    }

    /**
     * Gets a session manager object.
     *
     * @return a session manager object
     */
    private CachePurger sessionManager() {
        return new CachePurger(m_context.getAuthManContext());
    }

    /**
     * Gets a gateway session manager instance.
     *
     * @return a gateway session manager instance
     */
    private GatewaySessionOpener tokenOperationRunner() {
        return new GatewaySessionOpener(m_context);
    }

    /**
     * Gets token caches that are associated with a current context.
     *
     * @return token caches that are associated with a current context.
     */
    private TokenCaches tokenCaches() {
        return m_context.getTokenCaches();
    }

    private static final int s_MAX_CHALLENGE_CHAIN_DEPTH = 5;
    private static final int s_MAX_OPERATION_LIMIT = 5;

}
