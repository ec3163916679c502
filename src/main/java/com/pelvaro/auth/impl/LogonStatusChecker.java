/*
 * Works out whether a store is logged on. The cached check reads the token caches for primary
 * tokens and gateway sessions and, depending on whether the store's route is direct or through a
 * gateway, decides which of them counts. The verifying check starts from the cached answer and,
 * unless that is LoggedOff, confirms it with a silent GET to the store's secondary URL through the
 * auth manager, mapping the response code or failure to a status.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.AuthMan.LogonStatus;
import com.pelvaro.auth.RequestExecutor;
import com.pelvaro.auth.Route;
import com.pelvaro.auth.Route.Connectivity;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.AccessDeniedException;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.InteractionNotAllowedException;
import com.pelvaro.auth.exceptions.NetworkException;
import com.pelvaro.auth.exceptions.PrimaryAuthException;

import app.auth2.AuthManRequestParams;

import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class LogonStatusChecker
{
	/**
	 * Passes no connectivity, so the route is resolved through the store router.
	 */
	public static LogonStatus getCachedLogonStatus(AuthManContext amContext, String storeName)
	{
		return getCachedLogonStatusWithConnectivity(amContext, storeName, null);
	}
	/**
	 * A non-null connectivity skips the route lookup. A connectivity other than DIRECT or GATEWAY
	 * matches no branch below and leaves the result LoggedOff.
	 */
	public static LogonStatus getCachedLogonStatusWithConnectivity(AuthManContext amContext, String storeName, Connectivity connectivity)
	{
		LogonStatus ls = LogonStatus.LoggedOff;

		StoreConfiguration sc;
		try
		{
			sc = amContext.getConfiguration().getStoreConfiguration(storeName);
			if (sc == null)
			{
				AuthUtils.logFormattedInfo("getCachedLogonStatusForStore could not find store %s returns LoggedOff", storeName);
				return LogonStatus.LoggedOff;
			}
		}
		catch (AuthManException e)
		{
			// An unknown store is reported as LoggedOff.
			return LogonStatus.LoggedOff;
		}

		TokenCaches caches = amContext.getTokenCaches();
		boolean didCacheHit, hasPrimaryTokenByUrl, hasPrimaryTokenByStoreId;
		boolean hasGatewayByCommonGatewayLogon, hasGatewaySessionByStoreId;

		hasPrimaryTokenByStoreId = caches.hasPrimaryTokenForStoreId(storeName);
		AMUrl tokenServiceUrl  = sc.getPrimaryUrl();
		if(tokenServiceUrl == null)
		{
			AuthUtils.logError("getCachedLogonStatusForStore is being used with a NULL token service URL. Check data supplied in the StoreConfiguration.");
		}
		// A null URL is still passed on here after the error is logged.
		hasPrimaryTokenByUrl = caches.hasPrimaryTokenForUrl(tokenServiceUrl);

		didCacheHit = hasPrimaryTokenByStoreId || hasPrimaryTokenByUrl;

		hasGatewaySessionByStoreId = caches.hasAgSessionForStoreId(storeName);
		// A gateway session counts if it is cached under this store id or under the store's
		// preferred gateway info.
		hasGatewayByCommonGatewayLogon = caches.hasAgSessionForGatewayInfo(sc.getPreferredGateway());
		boolean hasGatewaySession = hasGatewaySessionByStoreId || hasGatewayByCommonGatewayLogon;


		AuthUtils.logFormattedInfo("getCachedLogonStatusForStore for store(%s) has cached data hasPrimaryTokenByStoreId(%s) hasPrimaryTokenByServiceUrl(%s) hasGatewaySessionByStoreId(%s) hasGatewayByCommonGatewayLogon(%s) ",
				storeName, hasPrimaryTokenByStoreId, hasPrimaryTokenByUrl, hasGatewaySessionByStoreId, hasGatewayByCommonGatewayLogon);

		// Examine the current connectivity infrastructure. Depending on whether it's DIRECT or GATEWAY,
		// then what's in the cache may or may not be relevant.
		if (connectivity == null)
		{
			try
			{
			Route rr = amContext.getStoreRouter().resolveRoute(sc);
			if (rr!=null)
				connectivity = rr.getConnectivity();
			}
			catch (AuthManException e) { connectivity = null; }	// don't care.
		}

		// Example: with a cached gateway session but no primary token, the result is LoggedOn when
		// no route is known or the route is GATEWAY, and LoggedOff for DIRECT.
		if (connectivity==null)
		{
			// No route known: look at all cached state.
			ls = didCacheHit || hasGatewaySession ? LogonStatus.LoggedOn : LogonStatus.LoggedOff;
		}
		else if (connectivity == Connectivity.DIRECT)
		{
			// Only primary tokens count for a direct connection.
			ls = didCacheHit ?	LogonStatus.LoggedOn : LogonStatus.LoggedOff;
		}
		else if (connectivity == Connectivity.GATEWAY)
		{
			// In this case, a cache of AG session is what matters.
			ls = hasGatewaySession ? LogonStatus.LoggedOn : LogonStatus.LoggedOff;
		}
		
		AuthUtils.logFormattedInfo("getCachedLogonStatusForStore for store %s returns %s", storeName, ls);
		return ls;
	}

	/**
	 * Any early status other than LoggedOff leads to the network check below.
	 */
	public static LogonStatus verifyLogonStatus(AuthManContext amContext, AuthMan authMan, String storeName)
	{
		final String METHOD = "verifyLogonStatusForStore";

		AuthUtils.logTrace(METHOD+" starts for store %s");
		LogonStatus ls = LogonStatus.LoggedOff;
		LogonStatus earlyStatus = getCachedLogonStatus(amContext, storeName);
		if (earlyStatus==ls)
		{
			AuthUtils.logFormattedInfo("%s for store %s returns %s", METHOD, storeName, ls);
			return ls;
		}
		// The caches say logged on; confirm with a silent request to the token validation service.
		try
		{
			StoreConfiguration sc = amContext.getConfiguration().getStoreConfiguration(storeName);
			AuthManRequestParams params = new AuthManRequestParams();
			params.setUsername(storeName);
			// The check sets no retry, no caching and silent mode, so it only reports the current
			// state.
			params.setRetryAllowed(false);
			params.setCacheable(false);
			params.setSilent(true);
			AMUrl tokenValidationService = sc.getSecondaryUrl();
			// Without a secondary URL the method returns LoggedOff and sends nothing.
			if (tokenValidationService==null)
			{
				AuthUtils.logError(METHOD+" is being used with a NULL token validation service URL. Check data supplied in the StoreConfiguration.");
				return ls;
			}
			HttpGet get = new HttpGet(tokenValidationService.getCanonicalUrlStr());
			AuthHttpUtils.setHeaders(amContext.getConfiguration().getHeaders(storeName), get);
			get.setHeader("Accept", "*/*");
			RequestExecutor req;
			req = authMan.authenticateRequest(get, params);
			HttpResponse response = req.execute();
			// The body is read off and discarded; only the status code is used.
			AuthHttpUtils.consumeEntity(response);
			int responseCode = response.getStatusLine().getStatusCode();
			// Only 200 counts as logged on; a 302 or 401, for example, gives LoggedOff.
			boolean isAuth = (responseCode == HttpURLConnection.HTTP_OK);
			ls = (isAuth ? LogonStatus.LoggedOn : LogonStatus.LoggedOff);
		}
		catch (NetworkException x)
		{
			// An unreachable server is the only failure reported as something other than
			// LoggedOff.
			AuthUtils.logFormattedInfo("verifyLogonStatusForStore caught NetworkException - ServerUnreachable: %s", x.getMessage());
			ls = LogonStatus.ServerUnreachable;
		}
		catch (AccessDeniedException a)
		{
			AuthUtils.logTrace("verifyLogonStatusForStore caught AccessDeniedException - LoggedOff");
			ls = LogonStatus.LoggedOff;
		}
		catch (InteractionNotAllowedException e)
		{
			AuthUtils.logTrace("verifyLogonStatusForStore caught InteractionNotAllowedException - LoggedOff");
			ls = LogonStatus.LoggedOff;
		}
		catch (PrimaryAuthException e)
		{
			AuthUtils.logTrace("verifyLogonStatusForStore caught PrimaryAuthException - LoggedOff");
			ls = LogonStatus.LoggedOff;
		}
		catch (AuthManException e)
		{
			AuthUtils.logFormattedInfo("verifyLogonStatusForStore caught AuthManException - LoggedOff - Exception %s", e);
			ls = LogonStatus.LoggedOff;
		}
		catch (Throwable t)
		{
			// Any other failure, checked or not, gives LoggedOff, so errors raised during the
			// request do not leave this method.
			AuthUtils.logFormattedInfo("verifyLogonStatusForStore caught throwable '%s' - LoggedOff - '%s' ",
					t.getClass().getCanonicalName(), t.getMessage());
			ls = LogonStatus.LoggedOff;
		}
		AuthUtils.logFormattedInfo("%s for store %s returns %s", METHOD, storeName, ls);
		return ls;
	}
}
