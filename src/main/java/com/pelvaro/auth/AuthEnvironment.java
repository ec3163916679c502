package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.CancelledByUserException;
import com.pelvaro.auth.exceptions.SystemException;

import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509TrustManager;

import app.auth2.NamedUrl;
import app.auth2.ResponseInfo;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;

/**
 * The AuthEnvironment interface is the way by which the AuthMan implementation communicates with the "real world".
 * It provides the ResourceProvider, HttpClient and other operations which are required
 * by AuthMan. The implementation is provided by the client platform.
 */
public interface AuthEnvironment {

    /**
     * Called by AuthMan to get the UI callback used during logon for the given response.
     */
    public LogonCallback createLogonCallback(ResponseInfo info)
            throws SystemException;

    /**
     * Timeouts are passed to the platform unchanged. The cookie store is supplied by the caller,
     * so clients built with the same store share cookies.
     */
    public HttpClient createHttpClient(
            X509TrustManager trustManager,
            KeyManager keyManager,
            int connectionTimeOut,
            int receiveTimeOut,
            boolean followRedirects,
            boolean useSystemProxy,
            boolean enableHostAuth,
            String userAgent,
            CookieStore cookieStore) throws SystemException;

    /**
     * Creates the KeyManager for the given gateway.
     * The implementation is client platform specific.
     */
    public KeyManager createKeyManager(NamedUrl gatewayUrl)
            throws SystemException, CancelledByUserException;

    /**
     * Tells whether the device is working in an offline mode
     */
    public boolean isOffline();

    /**
     * @param storeId the preANS ID of the store
     * @return true if a store with the given preANS id is known, otherwise false
     */
    public boolean isStoreKnown(String storeId) throws SystemException;

    /**
     * @param storeId the preANS ID of the store
     * @return the CertificateVerifier associated with the given storeId.
     */
    public CertificateVerifier getServerCertificateVerifier(String storeId)
            throws SystemException;

    /**
     * @return a list of all gateways the client has knowledge of
     */
    public GatewayInfo[] getGateways() throws SystemException;

    /**
     * @param storeId the preANS ID of the store
     * @return the corresponding store configuration
     */
    public StoreConfiguration getStoreConfiguration(String storeId)
            throws SystemException;

    /**
     * Returns extra HTTP headers the platform wants sent with a request to the given URL.
     */
    public Map<String, String> getHeaders(String url);

    /**
     * @return the resource provider for this platform
     */
    public ResourceProvider getResourceProvider() throws SystemException;

    /**
     * Returns the userAgent to use, e.g. for HTTP requests.
     */
    public String getUserAgent();

    /**
     * Clear all the cached data
     */
    public void reset();

    /**
     * Reads and writes data to secure storage.
     */
    public SecureStore getSecureStore() throws SystemException;

    /**
     * Returns the prescribed token lifetime, in seconds, for the given storeId.
     *
     * @param storeId the preANS ID of the store
     * @return the token lifetime in seconds
     */
    public long getTokenLifetime(String storeId);
}
