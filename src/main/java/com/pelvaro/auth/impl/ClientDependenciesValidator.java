/*
 * Wraps another AuthEnvironment and forwards each call to it, adding checks, timing and logging
 * around the forwarded call. A method starts an OperationTimer, may reject null arguments or a
 * null delegate result by throwing AuthManException.systemError, and logs the duration in a
 * finally block. Because the duration is logged in finally, it is recorded on success and on
 * failure alike. The only state is the delegate, which the constructor sets. isOffline is the one
 * method forwarded without a timer.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AuthEnvironment;
import com.pelvaro.auth.CertificateVerifier;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.LogonCallback;
import com.pelvaro.auth.ResourceProvider;
import com.pelvaro.auth.SecureStore;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.CancelledByUserException;
import com.pelvaro.auth.exceptions.SystemException;

import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;

import app.auth2.NamedUrl;
import app.auth2.ResponseInfo;

/**
 * This class is a wrapper around an instance of AuthEnvironment.
 * It provides additional error checking and logging.
 */
public class ClientDependenciesValidator implements AuthEnvironment {
	/**
	 * Constructs an instance based on the real implementation of AuthEnvironment that 
	 * is passed in.
	 * 
	 * @param delegate The real client dependencies instance
	 */
	public ClientDependenciesValidator(AuthEnvironment delegate) {
		// The delegate is stored without a check. A null delegate surfaces as a
		// NullPointerException on the first forwarded call, after that call's timer has started.
		delegate_ = delegate;
	}

    @Override
    public StoreConfiguration getStoreConfiguration(String storeServiceUrl) throws SystemException {
		
		// The timer and log labels name operations of their own rather than these method names, so
		// log searches must use the label strings. The same holds for every method below.
		OperationTimer t = new OperationTimer("AMClientDependenciesValidator::getStore");
		try
		{
			// A null URL is rejected before the delegate is reached, so the delegate never
			// receives null here.
			if ( storeServiceUrl == null )
				throw AuthManException.systemError("AMClientDependenciesValidator.getStore was passed a null store id!");
	
			StoreConfiguration storeInfo = delegate_.getStoreConfiguration(storeServiceUrl);
	
			if ( storeInfo == null )
				throw AuthManException.systemError("AMClientDependenciesValidator.getStore returned null!");
	
			// Runs only after the null check, so storeInfo.toString cannot be called on null.
			AuthUtils.logFormattedInfo("getStore(%s) returns store info: %s", storeServiceUrl, storeInfo.toString());
	        
			return storeInfo;
		}
		finally
		{
			t.logDuration();
		}
    }

	@Override
    public CertificateVerifier getServerCertificateVerifier(String hostName) throws SystemException {
		OperationTimer t = new OperationTimer("AMClientDependenciesValidator::getServerCertValidator");
		try
		{
			if ( hostName == null )
				throw AuthManException.systemError("AMClientDependenciesValidator.getServerCertValidator was passed a null store id!");
	
			// A null host name and a null verifier both become system errors, so callers always
			// get a non-null CertificateVerifier.
			CertificateVerifier validator = delegate_.getServerCertificateVerifier(hostName);
	
			if ( validator == null )
				throw AuthManException.systemError("AMClientDependenciesValidator.getServerCertValidator returned null!");
	
			// Logs only the identity hash, which identifies the instance without depending on its
			// toString or hashCode.
			AuthUtils.logFormattedInfo("getServerCertValidator returned ServerCertValidator with hashCode %s", System.identityHashCode(validator));
			return validator;
		}
		finally
		{
			t.logDuration();
		}
    }

	@Override
    public KeyManager createKeyManager(NamedUrl namedUrl) throws SystemException, CancelledByUserException {
		OperationTimer t = new OperationTimer("AMClientDependenciesValidator::getKeyManager");
		try
		{
			// namedUrl itself is dereferenced without a check, and both the name and the URL
			// inside it must be non-null.
			if ( namedUrl.getName() == null )
				throw AuthManException.systemError("AMClientDependenciesValidator.getKeyManager was passed a null store id!");
	
			if ( namedUrl.getUrl() == null )
				throw AuthManException.systemError("AMClientDependenciesValidator.getKeyManager was passed a null url!");
	
			// Unlike most results here, a null KeyManager is passed through to the caller. In that
			// case the log line shows identityHashCode 0.
			KeyManager keyManager = delegate_.createKeyManager(namedUrl);
			
			AuthUtils.logFormattedInfo("getKeyManager returned KeyManager with hashCode %s", System.identityHashCode(keyManager));
			return keyManager;
		}
		finally
		{
			t.logDuration();
		}
	}

	@Override
    public GatewayInfo[] getGateways() throws SystemException {
		OperationTimer t = new OperationTimer("AMClientDependenciesValidator::getVPNConnectedGateways");
		try
		{
			// An empty array is accepted. Only null is rejected.
			GatewayInfo[] gateways = delegate_.getGateways();
	
			if ( gateways == null )
				throw AuthManException.systemError("AMClientDependenciesValidator.getVPNConnectedGateways returned null!");
	
			return gateways;
		}
		finally
		{
			t.logDuration();
		}
    }

	@Override
    public long getTokenLifetime(String storeId) {
		OperationTimer t = new OperationTimer("AMClientDependenciesValidator::getPrimaryTokenLifespan");
		try
		{
			// Has no argument or result checks: storeId may be null, and the lifetime is returned
			// exactly as the delegate gives it.
			return delegate_.getTokenLifetime(storeId);
		}
		finally
		{
			t.logDuration();
		}        
    }

	@Override
    public ResourceProvider getResourceProvider() throws SystemException {
		OperationTimer t = new OperationTimer("AMClientDependenciesValidator::getResourceProvider");
		try
		{
			ResourceProvider resourceProvider = delegate_.getResourceProvider();
	
			if ( resourceProvider == null )
				throw AuthManException.systemError("AMClientDependenciesValidator.getResourceProvider returned null!");
	
			return resourceProvider;
		}
		finally
		{
			t.logDuration();
		}
    }

	@Override
    public void reset() {
		OperationTimer t = new OperationTimer("AMClientDependenciesValidator::deleteWebViewSessionCookies");
		try
		{
			// The duration is still logged if the delegate's reset throws.
			delegate_.reset();
		}
		finally
		{
			t.logDuration();
		}
    }

	@Override
    public boolean isStoreKnown(String storeId) throws SystemException {
		OperationTimer t = new OperationTimer("AMClientDependenciesValidator::refetchCertificate");
		try
		{
			// Only the argument is checked, since a boolean result cannot be null.
			if ( storeId == null )
				throw AuthManException.systemError("AMClientDependenciesValidator.refetchCertificate was passed a null store id!");
	
			return delegate_.isStoreKnown(storeId);
		}
		finally
		{
			t.logDuration();
		}        
    }

	@Override
    public String getUserAgent() {
		OperationTimer t = new OperationTimer("AMClientDependenciesValidator::getUserAgentHeaderValue");
		try
		{
			return delegate_.getUserAgent();
		}
		finally
		{
			t.logDuration();
		}
    }

	@Override
    public boolean isOffline() {
		// Forwarded without a timer, so calls to it add no duration log entries.
		return delegate_.isOffline();
    }

	@Override
    public Map<String, String> getHeaders(String storeServiceUrl) {
		OperationTimer t = new OperationTimer("AMClientDependenciesValidator::getExtraHeadersForAuthRequests");
		try
		{
			// A null map is allowed and returned as is.
			Map<String,String> stuff = delegate_.getHeaders(storeServiceUrl);    
			// The log prints "null" instead of a count, so size is never called on a null map.
			AuthUtils.logFormattedInfo("getExtraHeadersForAuthRequests returning %s headers", stuff == null ? "null" : stuff.size());
			
			return stuff;
		}
		finally
		{
			t.logDuration();
		}
    }

	@Override
    public LogonCallback createLogonCallback(ResponseInfo responseInfo) throws SystemException {
		OperationTimer t = new OperationTimer("AMClientDependenciesValidator::getAuthRequirementsFulfiller");
		try
		{
			// responseInfo and the returned callback must both be non-null, or a system error is
			// thrown.
			if ( responseInfo == null )
				throw AuthManException.systemError("AMClientDependenciesValidator.getAuthRequirementsFulfiller was passed a null AuthRequirementsFulfillerParams params!");
	
			LogonCallback fulfiller = delegate_.createLogonCallback(responseInfo);
	
            if (fulfiller == null)
				throw AuthManException.systemError("AMClientDependenciesValidator.getAuthRequirementsFulfiller returned null!");
	
			return fulfiller;
		}
		finally
		{
			t.logDuration();
		}
    }

	@Override
    public SecureStore getSecureStore() throws SystemException {
		OperationTimer t = new OperationTimer("AMClientDependenciesValidator::getSecureStorage");
		try
		{
			SecureStore secureStorage = delegate_.getSecureStore();
	
			if ( secureStorage == null )
				throw AuthManException.systemError("AMClientDependenciesValidator.getSecureStorage returned null!");
	
			return secureStorage;
		}
		finally
		{
			t.logDuration();
		}
    }

	@Override
    public HttpClient createHttpClient(
            X509TrustManager trustManager,
            KeyManager keyManager,
            int connectionTimeoutSeconds,
            int socketTimeoutSeconds,
            boolean useGzipCompression,
            boolean followRedirects,
            boolean onlySelfSignedCert,
            String userAgent,
            CookieStore cookieStore) throws SystemException {

        OperationTimer t = new OperationTimer("AMClientDependenciesValidator::createHttpClient");

        try {
            // All nine arguments are forwarded unchanged and unchecked. Only a null client is
            // rejected.
            HttpClient httpClient = delegate_.createHttpClient(
                    trustManager, keyManager, connectionTimeoutSeconds,
                    socketTimeoutSeconds, useGzipCompression, followRedirects,
                    onlySelfSignedCert, userAgent, cookieStore);

            if (httpClient == null)
                throw AuthManException.systemError("AMClientDependenciesValidator.createHttpClient returned null!");

            return httpClient;
        } finally {
            t.logDuration();
        }
    }

	/**
	 * Set once by the constructor, read by every override, and never reassigned.
	 */
	private AuthEnvironment delegate_;
}
