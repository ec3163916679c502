/*
 * Abstract source of the shared services a request draws on: store routing, cookie store,
 * configuration, cancellation, token caches, default headers and timeout. It is also the factory
 * for connections and HTTP contexts, and subclasses supply every abstract member. Its concrete
 * code builds logon callbacks and holds a volatile network-override flag.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthEnvironment;
import com.pelvaro.auth.CertificateVerifier;
import com.pelvaro.auth.CitrixAGBasicPreference;
import com.pelvaro.auth.LogonCallback;
import com.pelvaro.auth.exceptions.AuthManException;

import java.util.List;

import javax.net.ssl.KeyManager;

import org.apache.http.Header;
import org.apache.http.protocol.HttpContext;

import app.auth2.CancelTokenSource;
import app.auth2.ResponseInfo;

public abstract class AuthManContext {
	public abstract StoreRouter getStoreRouter();
	
	public abstract AuthCookieStore getCookieStore();
	
	public abstract AuthEnvironment getConfiguration();
	
	public abstract ClientSupport getClientSupport();
	
	public abstract CancelTokenSource getCancelTokenSource();
	
	public abstract CitrixAGBasicPreference getBasicPreference();
	
	/**
	 * Callers in InternalRequestParams pass false from getConnectionForUrl and true from
	 * getAuthConnectionForUrl; otherwise the two calls are identical.
	 */
	public abstract HttpClientWrapper createConnection(AMUrl url, CertificateVerifier settings, KeyManager keyManager, boolean requires) throws AuthManException;
	
	public abstract CancelGate getCancelGate();
	
	public abstract List<Header> getHeaders();
	
	public abstract long getTimeout();

	public abstract HttpContext createHttpContext(AMUrl url,
			CertificateVerifier settings, KeyManager keyManager);
	
	public abstract TokenCaches getTokenCaches();
	
	public abstract AuthResponseSource getStoreTokenCacheByName (String name);

	public LogonCallback createLogonCallback (ResponseInfo responseInfo) throws AuthManException {
		// The configuration's callback is wrapped by FulfillmentGuardedDelegate, and that wrapper
		// by TracingRequirementsFulfiller, so callers always receive the
		// TracingRequirementsFulfiller.
		LogonCallback customStore = getConfiguration().createLogonCallback(responseInfo);
		LogonCallback fulfillmentProtection = new FulfillmentGuardedDelegate(customStore);
		return new TracingRequirementsFulfiller(fulfillmentProtection);
	}

	/**
	 * Volatile, so a value written by setNetworkOverride on one thread is visible to reads on
	 * other threads without locking.
	 */
	private volatile boolean networkOverride = false;

	/** The network settings of the requests: a request loop turns the override off when it ends. */
	public AuthManContext getNetworkSupport() {
		return this;
	}

	public void setNetworkOverride(boolean networkOverride) {
		this.networkOverride = networkOverride;
	}
}
