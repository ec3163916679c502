/*
 * Builds the state of one request once, in the constructor: a cancel token derived from the
 * caller's token and wrapped by the context's cancel gate, a copy of the request parameters, and
 * the store's certificate verifier, configuration and header map. The store name used for every
 * per-store lookup is the parameters' username. Each connection or HTTP context it provides pairs
 * that verifier with a key manager created for the target URL. Routes come from the forced route
 * first, then gateway info, and finally the store router.
 */
package com.pelvaro.auth.impl;

import android.content.Context;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthEnvironment;
import com.pelvaro.auth.CertificateVerifier;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.LogonCallback;
import com.pelvaro.auth.Route;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.SystemException;

import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManager;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HttpContext;

import app.auth2.AuthManRequestParams;
import app.auth2.CancelToken;
import app.auth2.NamedUrl;
import app.auth2.ResponseInfo;

/**
 * Parameters and services used while carrying out a single request.
 */
public class InternalRequestParams implements RequestClientProvider {

	// Basic parameters for the operation controlling what it does and how it does it. 
	private final AuthManRequestParams storeParams;
	// Access to the services of the context
	private final AuthManContext factory;
	// Used to abort operations
	private final CancelToken operationCanceller;
	private final CertificateVerifier authSettings;
	private final StoreConfiguration storeConfiguration;
	private final Map<String, String> storeOptions;
	private Context context;
	private boolean keyManagerCreated = false;
	
	public InternalRequestParams (AuthManContext factory, AuthManRequestParams params, Context context) throws SystemException {
		// The token is created by the context's source from the caller's token and then wrapped by
		// the cancel gate, so checkCancelled and every service handed this token see the gated
		// version.
		CancelToken canceller = factory.getCancelTokenSource().createToken(params.getCancelToken());
		operationCanceller = factory.getCancelGate().wrap(canceller);
		this.factory = factory;
		// storeParams must be assigned before the next line, because getStoreName reads it and
		// would otherwise fail on null.
		this.storeParams = params.copy();
		this.authSettings = factory.getConfiguration().getServerCertificateVerifier(getStoreName());
		this.storeConfiguration = factory.getConfiguration().getStoreConfiguration(getStoreName());
		// getConfiguration goes through factory, so this line depends on factory being assigned
		// above.
		Map<String, String> cookies =  getConfiguration().getHeaders(getStoreName());
		// A null header map from the configuration becomes an empty TreeMap, so getCookies never
		// returns null.
		this.storeOptions = (cookies != null ? cookies : new TreeMap<String,String>());
		this.context = context;
		// Logging runs last because it reads storeConfiguration and storeParams, which are only
		// set by this point.
		this.logRequestParams();
	}

	private Route resolveRoute() throws AuthManException {
		StoreRouter rs = getStoreRouter();
		StoreConfiguration config = getStoreConfiguration();
		// If the router has no route, canRoute is called once with this request's cancel token and
		// the router is asked again; a second null becomes a noConnectivity error.
		Route route = rs.resolveRoute(config);
		if (route == null) {
			rs.canRoute(config, this.operationCanceller);
			route = rs.resolveRoute(config);
		}
		if(route == null){
			throw AuthManException.noConnectivity("Could not get a route from ConnectivitySupport");
		}
		return route;
	}
	
	/**
	 * Create an HttpClientWrapper for the given HttpRequestBase 
	 */
	@Override
	public HttpClientWrapper prepareClient (HttpRequestBase request) throws AuthManException {
		// Uses the authenticating connection (flag true) for the request URI's server.
		AMUrl baseUrl = new AMUrl(request.getURI()); 
		return getAuthConnectionForUrl(baseUrl);
	}

	@Override
	public HttpContext createContext (HttpRequestBase request) throws AuthManException {
		CertificateVerifier settings = this.getSettings();
		AMUrl baseUrl = new AMUrl(request.getURI());
		// Each call goes through createKeyManager, so a new manager may be built per context and
		// keyManagerCreated can flip to true here.
		KeyManager keyManager = this.getKeyManager(new AMUrl(request.getURI()));
		return this.factory.createHttpContext(baseUrl, settings, keyManager);
	}
	
	public boolean isEnabled() {
		return this.storeParams.isRetryAllowed();
	}
	
	public LogonCallback createLogonCallback() throws AuthManException
	{
		// The username doubles as the store name, so the callback is keyed to this store along
		// with its cacheable flag, data and cancel token.
		ResponseInfo storeResponse = new ResponseInfo(this.storeParams.getUsername(), this.storeParams.isCacheable(), this.storeParams.getData(), this.operationCanceller);
		return this.factory.createLogonCallback(storeResponse);
	}

	public AuthManRequestParams getStoreParams() {
		return storeParams;
	}
	
	public AuthEnvironment getConfiguration() {
		return this.factory.getConfiguration();
	}

	public StoreRouter getStoreRouter() {
		return this.factory.getStoreRouter();
	}

	public Context getContext() {
		return context;
	}
	
	public AuthCookieStore getCookieStore() {
		return this.factory.getCookieStore();
	}
	
	public AuthManContext getAuthManContext() {
		return this.factory;
	}
	
	public Map<String, String> getCookies() {
		return storeOptions;
	}
	
	public HttpClientWrapper getConnectionForUrl(AMUrl url) throws AuthManException {
		CertificateVerifier verifier = this.getSettings();
		KeyManager keyManager = this.getKeyManager(url);
		return this.factory.createConnection(url, verifier, keyManager, false);
	}
	
	public HttpClientWrapper getAuthConnectionForUrl(AMUrl url) throws AuthManException {
		CertificateVerifier verifier = this.getSettings();
		KeyManager keyManager = this.getKeyManager(url);
		return this.factory.createConnection(url, verifier, keyManager, true);
	}	
	
	public KeyManager getKeyManager(AMUrl url) throws AuthManException
	{
		// This path never allows cross-tenant authentication.
		return createKeyManager(url, false);
	}
	
	/**
	 * Create a custom KeyManager object that is able to obtain CertificateCredentials for given Urls.
	 */
	public KeyManager createKeyManager (AMUrl url, boolean allowCrossTenantAuth) throws AuthManException {
		NamedUrl info = new NamedUrl(this.getStoreName(), allowCrossTenantAuth, url.getUrl(), this.getStoreParams().getData(), this.operationCanceller);
		KeyManager manager = this.factory.getConfiguration().createKeyManager(info);
		// The flag is sticky: once any call yields a non-null manager it stays true, even if later
		// calls return null.
		this.keyManagerCreated = this.keyManagerCreated || (manager != null);
		return manager;
	}

	public CancelToken getCancelToken() {
		return operationCanceller;
	}

	public Route getRoute() throws AuthManException {
		// Example: with no forced route but gateway info present, the route is built from that
		// info and the router is never consulted.
		Route route = this.storeParams.getRoute();
		if (route == null) {
			GatewayInfo info = this.storeParams.getGatewayInfo();
			if (info != null) {
				route = Route.forGatewayInfo(info);
			} else {
				route = this.resolveRoute();
			}
		}
		// Logged at warning level on every call, including when a forced route is returned
		// unchanged.
		AuthUtils.logFormattedWarning("InternalRequestParams.getRoute for Store '%s' returns %s", getStoreName(), route);
		return route;
	}
	
	public CertificateVerifier getSettings() throws AuthManException{
		return this.authSettings;
	}
	
	public StoreConfiguration getStoreConfiguration() throws AuthManException {
		return this.storeConfiguration;
	}

	public String getStoreName()
	{
		return this.storeParams.getUsername();
	}
	
	public TokenCaches getTokenCaches() {return factory.getTokenCaches();}
	
	public AuthResponseSource getStoreTokenCache()
	{
		return factory.getStoreTokenCacheByName(getStoreName());
	}
	
	public boolean isKeyManagerCreated() {
		return keyManagerCreated;
	}

	public void checkCancelled() throws AuthManException {
		// Throws operationAborted instead of returning a flag, so a cancel stops the caller at the
		// check point.
		if(this.operationCanceller.isCancelled()) {
			throw AuthManException.operationAborted("The AuthManRequestParams OperationCanceller has indicated the operation is to be cancelled.");
		}
	}
	
	public void logRequestParams () {
		try {
			StoreConfiguration sc = this.getStoreConfiguration();
			GatewayInfo gatewayInfo = this.getStoreParams().getGatewayInfo();
			String gatewayInfoText = gatewayInfo != null ? gatewayInfo.toString() : null;
			Route route = this.getStoreParams().getRoute();
			String routeText = route != null ? route.toString() : null;
	
			AuthUtils.logFormattedInfo("InternalRequestParams: BasicParams (%s) On-Gateway Request(%s) Forced Route(%s) Priority(%s)", 
					sc, gatewayInfoText, routeText, this.getStoreParams().getPriority());
		} catch (Exception ex) {
			// Don't let logging throw our app over
		}
	}
}
