package com.pelvaro.auth.impl;

import com.pelvaro.auth.Route;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.NetworkException;
import com.pelvaro.auth.exceptions.SystemException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Destroys primary tokens on the server and logs off gateway sessions.
 * 
 * Sessions whose log off fails are added to the zombie sessions of the token caches.
 */
public class AuthorizationDestroyer {

	private AuthManContext context;

	/**
	 * initializes the destroyer with a context
	 */
	public AuthorizationDestroyer(final AuthManContext context) {
		this.context = context;
	}

	/**
	 * Network failures are rethrown so the caller can tell them apart; other AuthMan errors and
	 * missing store, route or gateway session only log and skip the destroy.
	 */
	private void callDestroyTokenOperationInternal(final TokenData primaryTokenToDestroy, final List<AgSession> extraSessions) throws NetworkException {
		AuthUtils.logFormattedInfo("AuthorizationDestroyer.callDestroyTokenOperationInternal primaryTokenToDestroy=(%s)", primaryTokenToDestroy);
		try {
			final TokenOperation destroyer = new DestroyTokenOperation(primaryTokenToDestroy);
			destroyer.setContext(new OperationContext(this.context, primaryTokenToDestroy.getStoreId()));

			AgSession agSessionToUse = null;
			final String storeId = primaryTokenToDestroy.getStoreId();
			StoreConfiguration storeConfig;
			try {
				storeConfig = this.context.getConfiguration().getStoreConfiguration(storeId);
			} catch (final SystemException e) {
				AuthUtils.logFormattedWarning("Token not destroyed - store id not found by client dependencies = '%s'", storeId);
				return;
			}
			final Route route = this.getRouter().resolveRoute(storeConfig);
			if (route == null) {
				AuthUtils.logFormattedWarning("Token not destroyed - No Route to store '%s'", storeId);
				return;
			}
			// if this store requires a gateway find the ag session to use
			if (route.getConnectivity() == Route.Connectivity.GATEWAY) {
				// The caller-supplied sessions are searched before the cached ones, because
				// sessions being purged may already be out of the caches.
				agSessionToUse = this.findAgSessionByGateway(extraSessions, route.getGateway());
				if (agSessionToUse == null) {
					AuthUtils.logFormattedWarning("Token not destroyed - no session for required gateway=%s", route.getGateway());
					return;
				}
				AuthUtils.logFormattedWarning("Using gateway session=(%s)", agSessionToUse);
				destroyer.setAgSession(agSessionToUse);
			}

			// do the token destroy on the server
			final TokenOperation.Result result = destroyer.perform();
			switch (result) {
				case Destroyed:
					AuthUtils.logFormattedInfo("callDestroyTokenOperationInternal status=%s", destroyer.getDestroyResult().status);
					break;
				case Challenge:
					AuthUtils.logFormattedInfo("callDestroyTokenOperationInternal failed with a challenge=%s", destroyer.getChallengeResult());
					break;
				case InvalidAgSession:
					AuthUtils.logWarning("callDestroyTokenOperationInternal failed with InvalidAgSession");
					// agSessionToUse is set here only on the gateway path, which is the only path
					// that sets a session on the operation.
					this.purgeInvalidSession(extraSessions, agSessionToUse);
					break;
				default:
					throw AuthManException.protocolError("The server returned an unexpected DestroyToken response: '%s'", result);
			}
		} catch (final NetworkException e) {
			AuthUtils.logFormattedInfo("callDestroyTokenOperationInternal rethrowing caught NetworkException %s", e.getMessage());
			throw e;
		} catch (final AuthManException e) {
			AuthUtils.logFormattedInfo("callDestroyTokenOperationInternal absorbed exception %s", e.getMessage());
		} finally {
			AuthUtils.logTrace("AuthorizationDestroyer.callDestroyTokenOperationInternal finished");
		}
	}

	/**
	 * calls callDestroyTokenOperationInternal and absorbs all AuthMan exceptions, network exceptions included
	 */
	private void destroyPrimaryTokenWithExtraSessions(final TokenData primaryTokenToDestroy, final List<AgSession> extraSessions) {
		AuthUtils.logFormattedInfo("AuthorizationDestroyer.destroyPrimaryTokenWithExtraSessions primaryTokenToDestroy=(%s)", primaryTokenToDestroy);
		try {
			this.callDestroyTokenOperationInternal(primaryTokenToDestroy, extraSessions);
		} catch (final AuthManException e) {
			AuthUtils.logFormattedInfo("destroyPrimaryTokenWithExtraSessions absorbed exception %s", e.getMessage());
		}
	}

	/**
	 * Searches the suppliedSessions and the saved tokenCaches for an ag session that is for the input gateway 
	 * 
	 * @param gateway
	 * @return the ag session associated with the gateway input or null if no session
	 */
	private AgSession findAgSessionByGateway(final List<AgSession> suppliedSessions, final Gateway gateway) {
		AuthUtils.logFormattedNotice("AuthorizationDestroyer.findAgSessionByGateway gateway=%s", gateway);
		// first search the supplied sessions
		for (final AgSession agSession : suppliedSessions) {
			if (agSession.isForGateway(gateway)) {
				AuthUtils.logWarning("Found session in the extra sessions list");
				return agSession;
			}
		}
		// Then search the token caches
		return this.getTokenCaches().getAgSessionByGateway(gateway);
	}

	/**
	 * gets a new instance of a cache purger
	 */
	private CachePurger createCachePurger() {
		return new CachePurger(this.context);
	}

	/**
	 * gets the store router from the context
	 */
	private StoreRouter getRouter() {
		return this.context.getStoreRouter();
	}

	private TokenCaches getTokenCaches() {
		return this.context.getTokenCaches();
	}

	/**
	 * logs off a gateway session. if the logoff fails the exception is logged and the agsession is added to the caches zombie list
	 */
	private void logOffGatewaySession(final AgSession agSession) {
		AuthUtils.logFormattedNotice("AuthorizationDestroyer.logOffGatewaySession agSession=(%s)", agSession);
		try {
			// log off the gateway session given
			agSession.logOff(this.context);
		} catch (final AuthManException ame) {
			ame.addInfo("During CAuthorizationDestroyer::LogOffGatewaySession with agSession=%s", agSession);
			AuthUtils.logException(ame);
			// add this logOff failure to the zombie sessions
			this.getTokenCaches().addZombieAgSession(agSession);
		}
	}

	/**
	 * purge an invalid session
	 */
	private void purgeInvalidSession(final List<AgSession> extraSessions, final AgSession agSessionToPurge) {
		AuthUtils.logFormattedNotice("AuthorizationDestroyer.purgeInvalidSession agSessionToPurge=%s", agSessionToPurge);
		for (final Iterator<AgSession> iter = extraSessions.iterator(); iter.hasNext();) {
			// Compares session ids with ==, so for object ids this matches only identical
			// instances.
			if (iter.next().getSessionId() == agSessionToPurge.getSessionId()) {
				// Removing it from the caller's list stops the later logoff loop in
				// destroyPrimaryTokensAndSessions from logging off a session the server already
				// rejected.
				iter.remove();
				return;
			}
		}
		// if it is not in the supplied list, purge it with a cache purger
		this.createCachePurger().purgeInvalidSession(agSessionToPurge);
	}

	/**
	 * destroys a single primary token with no extra supplied ag sessions
	 */
	public void destroyPrimaryToken(final TokenData primaryTokenToDestroy) {
		AuthUtils.logFormattedInfo("AuthorizationDestroyer.destroyPrimaryToken primaryTokenToDestroy=(%s)", primaryTokenToDestroy);
		final List<TokenData> primaryTokens = new ArrayList<TokenData>();
		final List<AgSession> agSessions = new ArrayList<AgSession>();
		primaryTokens.add(primaryTokenToDestroy);
		this.destroyPrimaryTokensAndSessions(primaryTokens, agSessions);
	}

	/**
	 * destroys the given primary tokens first, then logs off the given sessions
	 */
	public void destroyPrimaryTokensAndSessions(final List<TokenData> primaryTokensToDestroy, final List<AgSession> sessionsToLogoff) {
		AuthUtils.logTrace("AuthorizationDestroyer.destroyPrimaryTokensAndSessions");
		// destroy all of the 'known' primary tokens
		for (final TokenData tokenToDestroy : primaryTokensToDestroy) {
			this.destroyPrimaryTokenWithExtraSessions(tokenToDestroy, sessionsToLogoff);
		}

		// log off the sessions
		for (final AgSession agSessionToLogoff : sessionsToLogoff) {
			this.logOffGatewaySession(agSessionToLogoff);
		}
	}

	/**
	 * logs off a single supplied session with no additional tokens to destroy
	 */
	public void destroySession(final AgSession agSessionToDestroy) {
		AuthUtils.logFormattedNotice("AuthorizationDestroyer.destroySession agSessionToDestroy=(%s)", agSessionToDestroy);
		final List<TokenData> primaryTokens = new ArrayList<TokenData>();
		final List<AgSession> agSessions = new ArrayList<AgSession>();
		agSessions.add(agSessionToDestroy);
		this.destroyPrimaryTokensAndSessions(primaryTokens, agSessions);
	}
}
