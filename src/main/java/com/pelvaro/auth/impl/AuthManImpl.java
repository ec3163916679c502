/*
 * Implements the authentication manager: it owns the token caches, cancel gate, logon mutex, HTTP
 * client cache and client-support saver, and passes them to helper classes such as the gateway
 * session opener, gateway prober and logon status checker. Each authenticated request gets a fresh
 * request context built from the caller's parameters. Connections come either from the shared HTTP
 * client cache or from a new client built by the environment. State changes raised by the token
 * caches are sent to registered listeners through an executor and an Android handler. Logoff
 * cancels pending work through the cancel gate, clears caches, cookies and routing data, saves
 * state, and finally marks the gate reset.
 */
package com.pelvaro.auth.impl;

import android.content.Context;
import android.os.Handler;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthEnvironment;
import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.CertificateVerifier;
import com.pelvaro.auth.CitrixAGBasicPreference;
import com.pelvaro.auth.EnvironmentConfig;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.PriorityLevel;
import com.pelvaro.auth.RequestExecutor;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.SystemException;

import app.auth2.AuthConfig;
import app.auth2.CancelTokenSource;
import app.auth2.AuthManRequestParams;
import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;

public class AuthManImpl extends AuthManContext implements AuthMan
{
	private final Context context;
	private final AuthEnvironment configSource;
	private final StoreRouter					storeRouter;
	private final CancelTokenSource					cancelTokenSource;
	/**
	 * Cancelled at the start of logoff and marked reset at its end; other code reaches it through
	 * getCancelGate.
	 */
	private final CancelGate					requestValidator;
	/**
	 * Handed to the token caches at construction and set back to Normal priority on every logoff.
	 */
	private final LogonMutex					priorityManager;
	private final TokenCaches						 tokenCaches;
	/**
	 * Not final because resetHttpObjectCache replaces it, so reads go through the synchronized
	 * getHttpObjectCache.
	 */
	private HttpClientCache							httpObjectCache;
	private ClientSupport							tokenCacheSaver;
	private final AuthConfig								 appConfig;
	private ExecutorService							executor;
	/**
	 * Both listener sets are copied under the executorListeners lock in notifyStateChange; being
	 * sets, a listener equal to one already present is held only once.
	 */
	private Set<StateChangeListener>				   executorListeners = new HashSet<StateChangeListener>();
	private Handler									 handler;
	private Set<StateChangeListener>					handlerListeners  = new HashSet<StateChangeListener>();
	// hard coded to 1 day.
	private volatile long									   tokenLifetimeSeconds  = 86400;
	private List<Header>								requirementHeaders = null;
	/**
	 * Static, so the first constructor call fills it and every later instance reuses it;
	 * getVersionString returns null until then.
	 */
	private static String amVersion;
	
	/**
	 * Calls each listener in turn with the same flags; a Throwable from one listener is logged and
	 * swallowed so the remaining listeners are still called.
	 */
	private void notifyCallbacks(List<StateChangeListener> listeners, EnumSet<StateChangeFlags> stateFlags)
	{
		for (final StateChangeListener l : listeners)
		{
			try
			{
				l.onStateChanged(this, stateFlags);
			}
			catch (Throwable t)
			{
				AuthUtils.logFormattedError("An exception occurred during the onAuthStateChange callbacks (%s)", t);
			}
		}
	}
	
	/**
	 * Runs the whole snapshot as one task, so the listeners in it are called in list order on
	 * whichever executor thread takes the task.
	 */
	private void postToExecutor(final List<StateChangeListener> listeners, final EnumSet<StateChangeFlags> stateFlags)
	{
		Runnable t = new Runnable()
			{
				@Override
				public void run()
				{
					notifyCallbacks(listeners, stateFlags);
				}
			};
		executor.execute(t);
	}
	
	/**
	 * Same as postToExecutor, but the single task is posted to the handler, so the listeners run
	 * on the handler's thread.
	 */
	private void postToHandler(final List<StateChangeListener> listeners, final EnumSet<StateChangeFlags> stateFlags)
	{
		Runnable t = new Runnable()
			{
				@Override
				public void run()
				{
					notifyCallbacks(listeners, stateFlags);
				}
			};
		handler.post(t);
	}
	
	/**
	 * The version string is set up first so the constructor's own log line already carries it.
	 */
	public AuthManImpl(Context context, AuthConfig config, AuthEnvironment configSource, StoreRouter storeRouter)
	{
		initVersionString(context);
		AuthUtils.logFormattedInfo("AuthManImpl ctor. %s", getVersionString());
		this.context = context;
		this.configSource = configSource;
		this.storeRouter = storeRouter;
		cancelTokenSource = new CancelTokenSource();
		requestValidator = new CancelGate();
		priorityManager = new LogonMutex();
		// The token caches report changes through dispatchStateChange; this override routes them
		// into notifyStateChange so registered listeners receive them.
		tokenCaches = new TokenCaches(priorityManager)
			{
				@Override
				public void dispatchStateChange(EnumSet<StateChangeFlags> stateFlags)
				{
					AuthManImpl.this.notifyStateChange(stateFlags);
				}
			};
		httpObjectCache = new HttpClientCache(this);
		tokenCacheSaver = new TokenCacheSaverImpl(this);
		appConfig = config;
		// Headers are built once here; getHeaders keeps returning this list for the life of the
		// instance.
		requirementHeaders = buildRequirementHeaders(config);
	}
	
	/**
	 * Each call builds a new context bound to this manager and the app context; building it can
	 * throw SystemException.
	 */
	private InternalRequestParams createRequestContext(AuthManRequestParams params) throws SystemException
	{
		return new InternalRequestParams(this, params, context);
	}
	
	private CachePurger createCachePurger()
	{
		return new CachePurger(this);
	}
	
	private synchronized HttpClientCache getHttpObjectCache()
	{
		return httpObjectCache;
	}
	
	/**
	 * Returns an empty list for a null config, and adds a header only for each type array that is
	 * non-null. Sorting makes the header value independent of the configured order: credential
	 * types {"Password", "Cert"} are sorted to Cert, Password before being lowercased and joined.
	 * The arrays returned by the config are sorted in place.
	 */
	private static List<Header> buildRequirementHeaders(AuthConfig config)
	{
		// Passes the configured credential and label types on as request headers.
		List<Header> list = new ArrayList<Header>();
		if (config != null)
		{
			try
			{
				String[] credentialTypes = config.getCredentialTypes();
				if (credentialTypes != null)
				{
					Arrays.sort(credentialTypes);
					String credentialTypesStr = AuthUtils.joinLowercase(credentialTypes);
					BasicHeader credentialHeader = new BasicHeader("X-Citrix-AM-CredentialTypes", credentialTypesStr);
					list.add(credentialHeader);
					AuthUtils.logFormattedInfo("getRequirementHeadersFromConfiguration: Credentials header is: %s", credentialHeader);
				}
				
				String[] labelTypes = config.getLabelTypes();
				if (labelTypes != null)
				{
					Arrays.sort(labelTypes);
					String labelTypesStr = AuthUtils.joinLowercase(labelTypes);
					BasicHeader labelHeader = new BasicHeader("X-Citrix-AM-LabelTypes", labelTypesStr);
					list.add(labelHeader);
					AuthUtils.logFormattedInfo("getRequirementHeadersFromConfiguration: Labels header is: %s", labelHeader);
				}
			}
			catch (Throwable t)
			{
				AuthUtils.logFormattedError(
					"An exception occurred while trying to create the credential and label headers from the configuration (%s)",
					t);
				// Logged and rethrown as is, so the constructor fails with it.
				throw t;
			}
		}
		return list;
	}
	
	protected static String getVersionString() { return amVersion; }
	
	/**
	 * Order matters: the gate is cancelled before anything is cleared, and markReset runs only
	 * after state is saved and the priority restored. If any step throws, the exception is logged
	 * and rethrown, and the remaining steps, markReset included, are skipped.
	 */
	private void logoff(boolean saveToDisk)
	{
		final String METHOD = "AuthManImpl.logoff";
		AuthUtils.logFormattedInfo("%s starts. %s", METHOD, getVersionString());
		try
		{
			AuthUtils.logTrace("AuthManImpl.logoff notifying requestValidator that logoff is starting");
			getCancelGate().cancel();
			
			AuthUtils.logTrace("AuthManImpl.logoff purging caches.");
			CachePurger purger = createCachePurger();
			purger.purgeAll();
			
			AuthUtils.logTrace("AuthManImpl.logoff deleting VPN config files.");
			VpnConfigResolver.deleteVpnConfigFiles(getContext());

			AuthUtils.logTrace("AuthManImpl.logoff resetting HttpObjectCache.");
			resetHttpObjectCache();
			
			AuthUtils.logTrace("AuthManImpl.logoff clearing cookie store.");
			getCookieStore().clear();
			
			AuthUtils.logTrace("AuthManImpl.logoff clearing cached network connectivity data.");
			storeRouter.reset();
			
			AuthUtils.logTrace("AuthManImpl.logoff asking app to clear the WebView session cookies.");
			configSource.reset();

			AuthUtils.logTrace("AuthManImpl.logoff saving persistent state.");
			// setAutoLogon(true) reaches the saveNow branch; reset() passes false and takes the
			// save(true) branch.
			if (saveToDisk)
				tokenCacheSaver.saveNow();
			else
				tokenCacheSaver.save(true);

			AuthUtils.logTrace("AuthManImpl.logoff setting priority level to Normal.");
			priorityManager.setPriorityLevel(PriorityLevel.Normal);

			AuthUtils.logTrace("AuthManImpl.logoff notifying requestValidator that logoff is complete.");
			getCancelGate().markReset();
		}
		catch (Throwable t)
		{
			AuthUtils.logFormattedInfo("%s caught: %s %s", METHOD, t.getClass().getCanonicalName(), t.getMessage());
			throw t;
		}
		finally
		{
			AuthUtils.logTrace(METHOD+" finishes");
		}
	}
	
	private void notifyStateChange(EnumSet<StateChangeFlags> stateFlags)
	{
		List<StateChangeListener> uniqueExecutorListeners;
		List<StateChangeListener> uniqueHandlerListeners;
		// Snapshot both listener sets under one lock, then notify outside it.
		synchronized (executorListeners)
		{
			uniqueExecutorListeners = new ArrayList<StateChangeListener>(executorListeners);
			uniqueHandlerListeners = new ArrayList<StateChangeListener>(handlerListeners);
		}
		// An empty snapshot posts nothing, so the executor or handler is used only when a listener
		// of that kind is registered.
		if (uniqueExecutorListeners.size() > 0)
			postToExecutor(uniqueExecutorListeners, stateFlags);
		if (uniqueHandlerListeners.size() > 0)
			postToHandler(uniqueHandlerListeners, stateFlags);
	}
	
	/**
	 * Shares the instance lock with getHttpObjectCache, so any caller reading after this gets the
	 * new cache; the old cache object is simply dropped here.
	 */
	private synchronized void resetHttpObjectCache()
	{
		httpObjectCache = new HttpClientCache(this);
	}

	private static final String DEFAULT_VERSION = "UNKNOWN";
	/**
	 * Does work only while amVersion is null. If the version resource loads but the build resource
	 * fails, the build part stays UNKNOWN, e.g. version 5.1 gives " [AM Version 5.1 (UNKNOWN)]".
	 */
	private void initVersionString(Context context) {
		String building = DEFAULT_VERSION;
		if(amVersion == null) {
			String version = DEFAULT_VERSION;
			
			try {
		        version = context.getResources().getString(R.string.am_version);
		        building = context.getResources().getString(R.string.am_build);
			} catch (Exception e) {
				AuthUtils.logFormattedInfo("Failed to get AM version strings: %s", e);
			}
			amVersion = String.format(" [AM Version %s (%s)]", version, building);

		}	
	}
	
	public Context getContext()
	{
		return context;
	}
	
	/**
	 * The username in params serves as the store id. Without a preferred gateway an empty result
	 * is returned; otherwise the cached gateway session is used, and a new one is opened only when
	 * none is cached and retry is allowed. The first primary token's value, if any, goes along
	 * with the session; with no session the result holds only the gateway info.
	 */
	public StringSupplier getGatewayAuthData(AuthManRequestParams params) throws AuthManException
	{
		final String METHOD="getGatewayAuthDataForStore";
		AuthUtils.logTrace(METHOD);
		String storeId = params.getUsername();
		StoreConfiguration storeConf = getConfiguration().getStoreConfiguration(storeId);
		GatewayInfo gw = storeConf.getPreferredGateway();
		AgSession session = null;
		if (gw==null)
		{
			return new AuthDataImpl();
		}
		session = getTokenCaches().getAgSessionByStoreId(storeId);
		
		if (session==null && params.isRetryAllowed())
		{
			InternalRequestParams rctx = new InternalRequestParams(this, params, context);
			GatewaySessionOpener opener = new GatewaySessionOpener(rctx);
			Gateway g = Gateway.create(gw);
			session = opener.open(g);
		}
		
		String gwToken = null;
		List<TokenData> toks = getTokenCaches().getPrimaryTokensByStoreId(storeId);
		if (toks!=null && toks.size()>0)
		{
			gwToken = toks.get(0).getValue().getValue();
		}
		
		if (session != null)
		{
			return new AuthDataImpl(session, gwToken);
		}
		else
		{
			return new AuthDataImpl(gw);
		}
	}
	
	// Looks up in the TokenCaches (primary) by storeid and returns the TokenData.
	@Override
	public TokenData getTokenData(String storeId) throws AuthManException
	{
		AuthUtils.logTrace("getAthenaPrimaryTokenForMigration");
		List<TokenData> toks = getTokenCaches().getPrimaryTokensByStoreId(storeId);
		if (!toks.isEmpty())
		{
			return toks.get(0);
		}
		return null;
	}
	
	@Override
	public void flushTokens()
	{
		AuthUtils.logTrace("forceSaveTokenCacheToStorage");
		ClientSupport tokenCacheSaver = getClientSupport();
		// The same save(true) call that setAutoLogon(false) makes.
		tokenCacheSaver.save(true);
	}
	
	@Override
	public void storeToken(TokenData data) throws AuthManException
	{
		AuthUtils.logTrace("setForeignPrimaryToken");
		tokenCaches.importForeignPrimaryToken(data);
	}
	
	@Override
	public String getSessionCookie(String storeId, String url) throws AuthManException
	{
		AuthUtils.logTrace("getSecondaryToken");
		// Get by URL
		TokenData t = getTokenCaches().getLikelySecondaryTokenByServiceUrl(new AMUrl(url));
		if (t!=null)
			return t.getValue().getValue();
		
		List<TokenData> tt = getTokenCaches().getSecondaryTokensByStoreId(storeId);
		if (tt!=null)
		{
			for(TokenData val: tt)
			{
				String realm = val.getProtScope().getScheme() + "://" + val.getProtScope().getHost();
				AMUrl securedUrl = new AMUrl(realm);
				AMUrl givenUrl = new AMUrl(url);
				if(!securedUrl.getHost().equalsIgnoreCase(givenUrl.getHost()))
					continue;
					
				return val.getValue().getValue();
			}
		}
		return null;
	}
	
	/**
	 * Builds params with the store id as username and hands them to getGatewayAuthData.
	 */
	@Override
	public StringSupplier createTokenRequest(String storeId, Boolean silent, Boolean noCaching) throws AuthManException
	{
		AuthManRequestParams params = new AuthManRequestParams();
		params.setUsername(storeId);
		params.setRetryAllowed(silent);
		params.setCacheable(noCaching);
		return getGatewayAuthData(params);
	}
	
	/**
	 * Cached state is checked first, and a network request is made only when that check does not
	 * say LoggedOff.
	 */
	@Override
	public LogonStatus getPrimaryLogonStatus(String storeName)
	{
		AuthUtils.logFormattedInfo("verifyLogonStatusForStore %s", getVersionString());
		return LogonStatusChecker.verifyLogonStatus(this, this, storeName);
	}
	
	/**
	 * Uses cached state only; no request is sent.
	 */
	@Override
	public LogonStatus getGatewayLogonStatus(String storeName)
	{
		AuthUtils.logFormattedInfo("getCachedLogonStatusForStore %s", getVersionString());
		return LogonStatusChecker.getCachedLogonStatus(this, storeName);
	}
	
	@Override
	public String getStoredPassword(String storeId) throws AuthManException
	{
		final String FN_ROLE = "getAthenaAuthDomain";
		AuthUtils.logTrace(FN_ROLE);
		List<TokenData> toks = getTokenCaches().getPrimaryTokensByStoreId(storeId);
		String realm;
		String pass = null;
		// Returns null when there is no primary token, when its protection scope key is null or
		// empty, or when the key splits on '.' into three or fewer fields. For example, "a.b.c.d"
		// gives "c", while "a.b.c" gives null.
		if (!toks.isEmpty())
		{
			realm = toks.get(0).getProtScopeKey();
			if (realm==null || realm.isEmpty())
			{
				AuthUtils.logTrace(FN_ROLE+" : Service Realm not present for storeid:"+storeId);
				return pass;
			}
			// The protection scope key is dot-separated; the third field is returned.
			String[] parts = realm.split("\\."); 
			if (parts!=null && parts.length>3)
			{
				pass = parts[2];
			}
			else
			{
				AuthUtils.logTrace(FN_ROLE+" : Service Realm does not have sufficient fields for storeid:"+storeId);
			}
		}
		return pass;
	}
	
		/**
		 * True runs the full logoff with an immediate save; false only calls save(true) on the
		 * client support and clears nothing.
		 */
		@Override
		public void setAutoLogon(boolean saveToDisk)
		{
			if ( saveToDisk )
			{
				logoff(saveToDisk);
			}
			else
			{
				getClientSupport().save(true);
			}
		}
	
	@Override
	public RequestExecutor authenticateRequest(HttpRequestBase req, AuthManRequestParams params) throws AuthManException
	{
		AuthUtils.logFormattedInfo("createRequest url='%s' %s", req.getURI(), getVersionString());
		return new AuthManRequestImpl(req, createRequestContext(params));
	}
	
	@Override
	public void reset()
	{
		// The full logoff sequence, with state saved through save(true) rather than saveNow.
		logoff(false);
	}
	
	@Override
	public GatewayInfo getGatewayInfo(String networkUnawareWebServer, AuthManRequestParams params) throws AuthManException
	{
		AuthUtils.logFormattedInfo("detectGateway  %s", getVersionString());
		try
		{
			GatewayProber ad = new GatewayProber(createRequestContext(params), networkUnawareWebServer);
			return ad.getGatewayInfo();
		}
		catch (AuthManException g)
		{
			// The probed URL is added to the exception, which is then rethrown unchanged in type.
			g.addInfo("During AuthManImpl.detectGateway url='%s'", networkUnawareWebServer);
			AuthUtils.logFormattedInfo("detectGateway rethrowing exception '%s'", g);
			throw (g);
		}
	}
	
	@Override
	public CitrixAGBasicPreference getBasicPreference()
	{
		return appConfig.getPreference();
	}

	@Override
	public AuthEnvironment getConfiguration()
	{
		return configSource;
	}
	
	@Override
	public StoreRouter getStoreRouter()
	{
		return storeRouter;
	}
	
	@Override
	public AuthCookieStore getCookieStore()
	{
		// Reads the field through getHttpObjectCache, under its lock.
		return getHttpObjectCache().getCookieStore();
	}
	
	@Override
	public HttpClientWrapper createConnection(AMUrl url, CertificateVerifier verifier, KeyManager keyManager, boolean useAsync)
		throws AuthManException
	{
		HttpClientWrapper client = null;
		// Only async use with EnvironmentConfig enabled takes a client from the shared cache;
		// every other call builds a new client whose trust manager is tied to the URL's host and
		// port.
		if (useAsync && EnvironmentConfig.getEnabled() )
		{
			client = getHttpObjectCache().getClient(url, verifier, keyManager);
		}
		else
		{
			X509TrustManager trustManager = X509TrustManagers.createTrustManager(verifier, url.getHost(), url.getPort());
			HttpClient httpClient = configSource.createHttpClient(trustManager, keyManager, 0, 0, true, false, true, null, null);
			client = new HttpClientWrapper(httpClient, keyManager);
		}
		return client;
	}
	
	@Override
	public HttpContext createHttpContext(AMUrl url, CertificateVerifier verifier, KeyManager keyManager)
	{
		// Reads the field through getHttpObjectCache, under its lock.
		return getHttpObjectCache().createContext(url, verifier, keyManager);
	}
	
	@Override
	public CancelTokenSource getCancelTokenSource()
	{
		return cancelTokenSource;
	}
	
	@Override
	public ClientSupport getClientSupport()
	{
		return tokenCacheSaver;
	}
	
	@Override
	public long getTimeout()
	{
		// 86400 seconds is 24 × 60 × 60.
		return tokenLifetimeSeconds;
	}
	
	@Override
	public CancelGate getCancelGate()
	{
		return requestValidator;
	}
	
	@Override
	public List<Header> getHeaders()
	{
		// Returns the constructor-built list itself, so every caller shares one instance.
		return requirementHeaders;
	}
	
	@Override
	public TokenCaches getTokenCaches()
	{
		return tokenCaches;
	}
	
	@Override
	public AuthResponseSource getStoreTokenCacheByName(String storeName)
	{
		// A new resolver is created on every call; nothing is kept per store name.
		return new VpnConfigResolver(context, configSource, storeName);
	}
}
