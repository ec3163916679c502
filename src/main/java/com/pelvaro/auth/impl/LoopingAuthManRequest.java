/*
 * Drives one HTTP request through repeated authentication rounds as a RetryHandler. prepare()
 * picks a token, looks up a gateway session and builds a fresh copy of the original request with
 * the auth header and gateway URL applied. shouldRetry() then reads the outcome: it recovers from
 * client-certificate and network errors, detects an invalid gateway session, or extracts a token
 * challenge, and returns whether another round is needed. The challenge, token, session and
 * needsRetry fields carry each round's result into the next prepare(). prepare() refuses to run
 * after shouldRetry() has returned false.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.RetryHandler;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.ClientCertificateException;

import app.auth2.AuthManRequestParams;
import com.pelvaro.auth.impl.AuthProtocol.AuthChallenge;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;

public class LoopingAuthManRequest implements RetryHandler {

	/**
	 * In gateway mode with a host-less request URI, a placeholder host is prepended so the value
	 * parses. Only its path and query are used later, when applyAuthState rebuilds the URL on the
	 * session gateway.
	 */
	private final AMUrl requestUrl;

	private final InternalRequestParams context;
	/**
	 * Never modified: each prepare clones it into request, so headers and URI changes from earlier
	 * rounds do not pile up.
	 */
	private final HttpRequestBase originalRequest;
	private HttpRequestBase request;
	/**
	 * True when the last client from getHttpClient had a key manager; shouldRetry passes it to
	 * createNetworkError.
	 */
	private boolean hasHttpClient;
	/**
	 * Set by processChallenge and cleared at the start of every shouldRetry; selectToken uses it
	 * to choose how to find a token.
	 */
	private AuthChallenge challenge;
	private boolean invalidSession;
	private TokenData tokenData;

	/**
	 * Reason of the previous challenge, kept so the same non-"notoken" reason seen twice running
	 * ends the loop.
	 */
	private String lastChallengeReason = null;
	private int clientCertRetries;
	private int networkRetries;
	/**
	 * Starts true so the first prepare passes its guard.
	 */
	private boolean needsRetry = true;
	private final Gateway gateway;
	/**
	 * Upper bound for prepareCount; shouldRetry raises it by one after each certificate or network
	 * recovery, so those retries do not use up auth attempts.
	 */
	private int maxAuthAttempts;
	private int prepareCount;
	private AgSession agSession;

	public LoopingAuthManRequest(HttpRequestBase request, final InternalRequestParams context) throws AuthManException {
		this.hasHttpClient = false;
		this.context = context;
		this.originalRequest = request;
		final AuthManRequestParams requestParams = context.getStoreParams();
		if (requestParams.getGatewayInfo() != null) {
			// Gateway requests get 2 rounds and store requests 6; with 2, the third prepare sees 3
			// > 2 and throws.
			this.maxAuthAttempts = 2;
			this.gateway = Gateway.create(requestParams.getGatewayInfo());
			URI requestUri = request.getURI();
			if (requestUri.getHost() == null) {
				this.requestUrl = new AMUrl("https://placeholder" + requestUri.toString());
			}
			else {
				this.requestUrl = new AMUrl(requestUri);
				AMUrl gatewayUrl = requestParams.getGatewayInfo().getLogonPointUrl();
				// A mismatch between the request and the gateway logon point only logs a warning;
				// applyAuthState later rebuilds the URL on the session gateway anyway.
				if (!(this.requestUrl.getScheme().equals(gatewayUrl.getScheme()) && this.requestUrl.getHost().equals(gatewayUrl.getHost()) && this.requestUrl.getPort() == gatewayUrl.getPort())) {
					AuthUtils.logFormattedWarning("LoopingAuthManRequestImpl: An on-gateway URL request is not for the same server as the specified gateway! Gateway: '%s' and Request URL: '%s'", gatewayUrl.getCanonicalUrlStr(), this.requestUrl.getCanonicalUrlStr());
				}
			}
		}
		else {
			this.maxAuthAttempts = 6;
			this.gateway = null;
			this.requestUrl = new AMUrl(request.getURI());
		}
	}

	private void checkAuthLoopLimit() throws AuthManException {
		// Strictly greater, so exactly maxAuthAttempts calls to prepare succeed.
		if (this.prepareCount > this.maxAuthAttempts) {
			throw AuthManException.maxAuthLoopAttemptsExceeded();
		}
	}

	private void processChallenge(HttpResponse response) throws AuthManException {
		// Runs only in store mode; in gateway mode challenge stays null, so a retry happens only
		// for an invalid session.
		if (this.gateway == null) {
			challenge = TokenChallengeHandler.extractChallenge(response, requestUrl);

			if (challenge != null) {
				// The store address, when present, replaces the realm taken from the response.
				String realm = context.getStoreParams().getAddress();
				if (realm != null) {
					challenge.setRealm(realm);
				}
				String lastReason = this.lastChallengeReason;
				this.lastChallengeReason = challenge.getReason();
				// Example: "expired" followed by "expired" throws. A repeated "notoken" is
				// allowed, because the check is skipped whenever the new reason is "notoken".
				if (!"notoken".equals(lastChallengeReason)) {
					if (lastReason != null && lastChallengeReason.equals(lastReason)) {
						throw AuthManException.protocolError("Got the same challenge reason twice in a row; reason='%s'", lastChallengeReason);
					}
				}
			}
		}
	}

	@Override
	public void prepare() throws AuthManException {
		AuthUtils.logTrace("LoopingAuthManRequestImpl.prepare");
		context.checkCancelled();
		boolean retry;
		// Counted once per call, not per inner recovery pass, so certificate and network
		// recoveries inside the loop do not count toward the limit.
		prepareCount++;
		do {
			retry = false;
			try {
				if (!this.needsRetry) {
					throw AuthManException.systemError("Called Prepare when the last call to shouldRetryAfterResponse indicated that was not needed");
				}
				// The order matters: the token and session must be chosen before applyAuthState
				// copies them into the new request.
				checkAuthLoopLimit();
				selectToken();
				updateGatewayInfo();
				applyAuthState();
			} catch (final ClientCertificateException ex) {
				AuthUtils.logTrace("LoopingAuthManRequestImpl.prepare caught ClientCertificateException.");
				refetchClientCertificate(ex);
				retry = true;
			} catch (final com.pelvaro.auth.exceptions.NetworkException ex) {
				AuthUtils.logTrace("LoopingAuthManRequestImpl.prepare caught NetworkException.");
				updateNetworkConnectivityOrRethrow(ex);
				retry = true;
			} catch (final AuthManException ex) {
				ex.addInfo("During LoopingAuthManRequestImpl.prepare m_requestUrl='%s'", requestUrl);
				AuthUtils.logFormattedInfo("prepare rethrowing exception: %s", ex.toVerboseString());
				throw ex;
			}
		} while (retry);
	}

	@Override
	public HttpRequestBase createRequest() {
		// Returns the copy built by the latest prepare, or null if prepare has not run yet.
		return this.request;
	}

	@Override
	public HttpContext createContext() throws AuthManException {
		return context.createContext(request);
	}

	// This also sets the hasHttpClient member
	@Override
	public HttpClient getHttpClient() throws AuthManException {
		// A key manager on the client means a client certificate can be sent.
		HttpClientWrapper client = context.prepareClient(request);
		hasHttpClient = client.getKeyManager() != null;
		return client;
	}

	private SessionManager createSessionFactory() {
		return new SessionManager(this.context);
	}

	private TokenChallengeHandler createChallengeHandler() {
		return new TokenChallengeHandler(this.context);
	}

	private void updateGatewayInfo() throws AuthManException {
		AuthUtils.logNotice("LoopingAuthManRequestImpl.updateGatewayInfo");
		final SessionManager sessionFactory = createSessionFactory();
		// Looked up on every prepare, so a session invalidated in shouldRetry is looked up again
		// before the next attempt.
		this.agSession = sessionFactory.retrieveOrCreateSession(this.originalRequest);
	}

	private TokenCaches getTokenCaches() {
		return context.getTokenCaches();
	}

	private void applyAuthState() throws AuthManException {
		// Make a copy of the request. 
		this.request = AuthHttpUtils.cloneRequest(originalRequest);

		if (tokenData != null) {
			// If we have a token, inject its header into the request
			final BasicHeader authHeader = new BasicHeader("Authorization", "CitrixAuth " + tokenData.getValue().getValue());
			// setHeader replaces any Authorization header the clone already had, so only the
			// selected token is sent.
			this.request.setHeader(authHeader);
		}
		if (agSession != null) {
			AMUrl finalRequestUri;
			AMUrl agBaseUrl;
			if (this.gateway != null) {
				// requesting gateway
				agBaseUrl = agSession.getSessionGateway().getUrl();
				// The original host, possibly the placeholder, is dropped: only the raw path and
				// query are joined to the session gateway's base URL.
				finalRequestUri = AuthHttpUtils.buildHostRelativeUrl(agBaseUrl, requestUrl.getRawPathAndQuery());
				request.setURI(finalRequestUri.getUri());
			}
			else {
				// Compute BaseUrl and modify the Uri if necessary
				request.setURI(agSession.translateUrl(requestUrl).getUri());
			}

			// Set any proxy headers
			AuthHttpUtils.setHeaderArray(request, agSession.getProxyAccessHeaders());
		}
	}

	private void selectToken() throws AuthManException {
		// Reset each round, so a token is never reused without being selected again.
		this.tokenData = null;

		if (gateway != null) {
			AuthUtils.logTrace("Request is specifically for gateway so skipping token auth processing.");
			return;
		}
		if (challenge == null) {
			// Handle the case where we don't yet have a challenge
			this.tokenData = this.getTokenCaches().getLikelySecondaryTokenByServiceUrl(requestUrl);
			if (this.tokenData != null)
				AuthUtils.logTrace("Selected a likely token based on the URL");
		}
		else {
			// The cache is read again after acquireAndCacheToken. If that call stored nothing for
			// this scope, tokenData stays null and the request goes out without an Authorization
			// header.
			final ProtScope protectionSpace = new ProtScope(challenge);
			AuthUtils.logFormattedInfo("Checking for cached secondary token with prot scope=%s", protectionSpace);
			this.tokenData = this.getTokenCaches().getSecondaryTokenByProtScope(protectionSpace);
			if (this.tokenData == null) {
				// Couldn't find a token for the protection space in question, so acquire one
				this.createChallengeHandler().acquireAndCacheToken(challenge);
				this.tokenData = this.getTokenCaches().getSecondaryTokenByProtScope(protectionSpace);
			}
		}
	}

	private void refetchClientCertificate(final ClientCertificateException originalException) throws AuthManException {
		// The exception is rethrown when no key manager was created before, when a retry was
		// already spent, or when a new key manager cannot be built. Returning normally means a
		// retry should follow.
		if (!this.context.isKeyManagerCreated()) {
			AuthUtils.logTrace("LoopingAuthManRequestImpl.refetchClientCertificate No client certificate was previously used so throwing ClientCertificateException");
			throw originalException;
		}
		// Post-increment: the first failure sees 0 and proceeds, the second sees 1 and rethrows,
		// so there is one certificate refetch per request.
		if (this.clientCertRetries++ >= 1) {
			AuthUtils.logTrace("LoopingAuthManRequestImpl.refetchClientCertificate exceeded client certificate retry limit. Throwing ClientCertificateException");
			throw originalException;
		}
		if (this.context.createKeyManager(this.requestUrl, false) == null) {
			AuthUtils.logTrace("LoopingAuthManRequestImpl.refetchClientCertificate could not get certificate for store!");
			throw originalException;
		}
	}

	private void updateNetworkConnectivityOrRethrow(final com.pelvaro.auth.exceptions.NetworkException originalException) throws AuthManException {
		final StoreConfiguration store = this.context.getStoreConfiguration();
		AuthUtils.logFormattedInfo("updateNetworkConnectivityOrRethrow: Starts. Store is %s", store.getStoreId());

		// Same one-shot rule as certificate retries; the logged count is the value after the
		// increment, for example 2 on the second failure.
		if (this.networkRetries++ >= 1) {
			final String str = AuthUtils.format(
				"updateNetworkConnectivityOrRethrow: Rethrowing network problem because there have already been %d network location updates.",
				this.networkRetries);
			AuthUtils.logTrace(str);
			originalException.addInfo(str);
			throw originalException;
		}

		final StoreRouter router = this.context.getAuthManContext().getStoreRouter();
		if (!router.canRoute(store, this.context.getCancelToken())) {
			AuthUtils.logTrace("updateNetworkConnectivityOrRethrow: The network route has not changed after attempting to update the location so rethrowing.");
			originalException.addInfo("updateNetworkConnectivityOrRethrow: The network route has not changed after attempting to update the location so rethrowing.");
			throw originalException;
		}
		// The route can change and still resolve to nothing; the original error is then wrapped in
		// a no-connectivity exception.
		if (router.resolveRoute(store) == null) {
			AuthUtils.logTrace("updateNetworkConnectivityOrRethrow: There is no connectivity to store so throwing new NetworkException");
			throw AuthManException.noConnectivity(originalException, "No connectivity to store " + store.getStoreId());
		}
		AuthUtils.logFormattedInfo("updateNetworkConnectivityOrRethrow: The route has changed for store %s", store.getStoreId());
	}

	@Override
	public boolean shouldRetry(HttpResponse httpResponse, IOException requestException) throws AuthManException {
		Object responseInfo = (httpResponse == null ? "null" : httpResponse.getStatusLine());
		String exceptionInfo = (requestException == null ? "null" : requestException.getClass().getName());
		AuthUtils.logFormattedInfo("LoopingAuthManRequestImpl.shouldRetryAfterResponse %s Exception: %s", responseInfo, exceptionInfo);
		boolean needsDisableOverride = true;
		boolean caughtAuthMan = false;
		try {
			// Resetting before anything can throw keeps a stale challenge from steering the next
			// selectToken. Because needsRetry is true here, the finally block consumes the
			// response if an exception follows.
			needsRetry = true;
			challenge = null;
			context.checkCancelled();

			// Returns null when the response and exception show no transport or certificate error.
			final AuthManException ex = AuthHttpUtils.createNetworkError(createRequest(), httpResponse, requestException, hasHttpClient, "IOException during LoopingAuthManRequestImpl.shouldRetryAfterResponse");
			if (ex != null) {
				if (ex instanceof ClientCertificateException) {
					refetchClientCertificate((ClientCertificateException) ex);
					// Raising the limit lets the recovery round happen without counting against
					// the auth loop limit.
					maxAuthAttempts++;
					needsRetry = true;
					return true;
				}
				if (ex instanceof com.pelvaro.auth.exceptions.NetworkException) {
					updateNetworkConnectivityOrRethrow((com.pelvaro.auth.exceptions.NetworkException) ex);
					maxAuthAttempts++;
					needsRetry = true;
					return true;
				}
				throw ex;
			}

			if (httpResponse == null) {
				throw new IllegalArgumentException("shouldRetryAfterResponse was passed a null httpResponse but no exception!");
			}
			// An invalid gateway session takes priority, and the response is not searched for a
			// challenge.
			invalidSession = AgSession.isInvalidSession(this.agSession, httpResponse);

			if (!invalidSession) {
				processChallenge(httpResponse);
			}

			// Retry only for an invalid session or a new challenge; any other response is treated
			// as final.
			needsRetry = (invalidSession || challenge != null);

			if (needsRetry) {
				AuthHttpUtils.consumeEntity(httpResponse);
			}
			if (invalidSession) {
				AuthUtils.logWarning("Invalid AG session");
				this.createSessionFactory().invalidateSession(this.agSession);
			}
			if (challenge != null) {
				// The hint is recorded, and the challenge reported along with the token that was
				// just rejected.
				getTokenCaches().addServiceRootHint(challenge);
				createChallengeHandler().reportChallenge(tokenData, challenge);
			}

			AuthUtils.logFormattedInfo("shouldRetryAfterResponse returns %s (%s)", needsRetry, (needsRetry ? "more auth needed" : "auth complete"));
			return needsRetry;
		} catch (AuthManException e) {
			e.addInfo("During LoopingAuthManRequestImpl.shouldRetryAfterResponse m_requestUrl='%s'", requestUrl);
			AuthUtils.logFormattedInfo("shouldRetryAfterResponse rethrowing exception: %s", e.toVerboseString());
			caughtAuthMan = true;
			throw e;
		} finally {
			// Consume the response when retrying or after an AuthManException
			if (needsRetry || caughtAuthMan) {
				// Ensures the entity is released on retries and on AuthMan failures; a final
				// response is left unread for the caller.
				AuthHttpUtils.consumeEntity(httpResponse);
			}
			// The network override is cleared once the loop ends, by failure or by completion, and
			// stays set while more rounds are pending.
			needsDisableOverride = caughtAuthMan || !needsRetry;
			if (needsDisableOverride) {
				context.getAuthManContext().getNetworkSupport().setNetworkOverride(false);
			}
		}
	}
}
