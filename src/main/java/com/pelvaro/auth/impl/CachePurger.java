package com.pelvaro.auth.impl;

import com.pelvaro.auth.LogonCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes tokens and sessions from the token caches and destroys them on the server.
 */
public class CachePurger {

	private AuthManContext context;

	public CachePurger(final AuthManContext context) {
		this.context = context;
	}

	private AuthorizationDestroyer createAuthorizationDestroyer() {
		return new AuthorizationDestroyer(this.context);
	}

	private TokenCaches getTokenCaches() {
		return this.context.getTokenCaches();
	}

	/**
	 * purges all tokens and sessions
	 */
	public void purgeAll() {
		AuthUtils.logNotice("CachePurger.purgeAll");
		// Holding the cache lock during the server calls keeps other threads from caching new
		// tokens for these families until the destroy finishes.
		synchronized (this.getTokenCaches().getLock()) {
			final TokenCaches.AllSessionsAndTokens allSessionsAndTokens = this.getTokenCaches().removeAllTokensAndSessions();
			final AuthorizationDestroyer destroyer = this.createAuthorizationDestroyer();
			destroyer.destroyPrimaryTokensAndSessions(allSessionsAndTokens.tokens, allSessionsAndTokens.sessions);
		}
	}

	/**
	 * removes all tokens and sessions for the given creds family and optionally erases the saved credentials
	 */
	public void purgeCredsFamily(final CredsFamily credsFamily, final boolean eraseSavedCredentials, LogonCallback callback) {
		AuthUtils.logFormattedInfo("CachePurger.purgeCredsFamily credsFamily=%s eraseSavedCredentials=%s", credsFamily, eraseSavedCredentials);
		synchronized (this.getTokenCaches().getLock()) {
			final TokenCaches.SessionAndTokens sessionAndTokens = this.getTokenCaches().removeCredsFamily(credsFamily);
			if (eraseSavedCredentials) {
				// eraseSavedCredentials is signalled only through the callback's cancel; callback
				// must be non-null when it is true.
				callback.onCancel();
			}
			final List<TokenData> primaryTokens = sessionAndTokens.tokens;
			final List<AgSession> sessions = new ArrayList<AgSession>();
			if (sessionAndTokens.session != null) sessions.add(sessionAndTokens.session);
			final AuthorizationDestroyer destroyer = this.createAuthorizationDestroyer();
			destroyer.destroyPrimaryTokensAndSessions(primaryTokens, sessions);
		}
	}

	/**
	 * removes the creds family of the given ag session from the caches and deletes the vpn config of its session
	 * @param agSession
	 */
	public void purgeInvalidSession(final AgSession agSession) {
		AuthUtils.logFormattedNotice("CachePurger.purgeInvalidSession session=%s", agSession);
		synchronized (this.getTokenCaches().getLock()) {
			// Only removes the family locally and drops its VPN config; nothing is destroyed on
			// the server, since the session is already invalid.
			final TokenCaches.SessionAndTokens sessionAndTokes = this.getTokenCaches().removeCredsFamily(agSession.getCredsFamily());

			if (sessionAndTokes != null && sessionAndTokes.session != null)
				sessionAndTokes.session.deleteVpnConfig();
		}
	}

	/**
	 * removes an invalid token from the caches without destroying it on the server.
	 */
	public void purgeInvalidToken(final TokenData invalidToken) {
		AuthUtils.logFormattedInfo("cachePurger.purgeInvalidToken tokenData=%s", invalidToken);
		// find the token to purge
		final TokenId tokenToPurgeId = invalidToken.getId();
		if (invalidToken.isPrimary()) {
			this.getTokenCaches().removePrimaryTokenById(tokenToPurgeId);
		} else {
			this.getTokenCaches().removeSecondaryTokenById(tokenToPurgeId);
		}
		// There is no destroy token here, the token is only purged locally
	}

	/**
	 * purgeTokenFamily
	 */
	void purgeTokenFamily(final TokenFamily tokenFamily) {
		AuthUtils.logFormattedInfo("CachePurger.purgeTokenFamily tokenFamily=%s", tokenFamily);
		// Only the family's primary token is destroyed on the server; secondary tokens are removed
		// locally.
		final TokenData primaryToken = this.getTokenCaches().removeTokenFamily(tokenFamily);
		if (primaryToken != null) {
			final AuthorizationDestroyer destroyer = this.createAuthorizationDestroyer();
			destroyer.destroyPrimaryToken(primaryToken);
		}
	}

}
