/*
 * Supplies the callbacks an authentication library calls for store settings, credentials, key and
 * trust managers, HTTP clients, resources, secure storage and token lifetime. One lazily built
 * instance holds the store repository, certificate validator factory, resource provider and secure
 * storage, and the callbacks read or delegate to these. Key manager choice and client creation are
 * linked: createKeyManager hands out the NullKeyManager singleton for secure stores, and
 * createHttpClient checks for that same instance to pick the smartcard-capable client.
 */
package com.pelvaro.client.Receiver.repository.authMan;

import android.content.Context;
import android.util.Log;

import app.auth.CredentialCallback;
import app.auth2.NamedUrl;
import app.auth2.ResponseInfo;
import app.cookie.HttpClientParams2;
import app.cookie.HttpClientFactory;
import app.certs.CertValidatorFactory;

import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.ResourceProvider;
import com.pelvaro.auth.SecureStore;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.CancelledByUserException;
import com.pelvaro.auth.exceptions.SystemException;
import com.pelvaro.auth.ui.WebViewManagerImpl;
import com.pelvaro.client.Receiver.XMHelper.XMAdapter;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.smartcard.NullKeyManager;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.util.EnforcementUtils;
import com.pelvaro.client.Receiver.util.AppLog;

import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;

public class AuthDependencies implements CredentialCallback {

    //---------Single Ton Implementation [START]----------//

    private static class InstanceHolder {
        static AuthDependencies instance = new AuthDependencies(CitrixApplication.getApplication().getContext());
    }

    public synchronized static AuthDependencies getInstance() {
        return InstanceHolder.instance;
    }

    //---------Single Ton Implementation [END]-----------//

    private final IStoreRepository storeRepository;
    private final Context context;
    /**
     * Source of per-store certificate validators for getServerCertificateVerifier, taken from
     * ServiceLocator.getTokenCache at construction.
     */
    private final CertValidatorFactory appConfig;
    private final AndroidResourceProvider resourceProvider;
    /**
     * Returned as is by getSecureStore, so every caller shares this one storage object.
     */
    private final SimpleWeakStorage secureStorage;

    @Override
    public void submitCredentials(String storeId, String username, String password) {
        storeRepository.saveStoreSettings(storeId, username, password);
    }

    @Override
    public StoreConfiguration getStoreConfiguration(String storeId) throws SystemException {
        return storeRepository.getAuthParams(storeId).getConfig();
    }

    @Override
    public KeyManager createKeyManager(NamedUrl storeId) throws SystemException, CancelledByUserException {
        // The store input is looked up twice by name. When it is absent, or its store is not
        // secure, the result is null; otherwise it is the NullKeyManager singleton, which
        // createHttpClient recognizes by identity.
        boolean smartCardNeededForThisStore = storeRepository.getStoreInput(storeId.getName()) != null
                && storeRepository.getStoreInput(storeId.getName()).getStore().isSecure();

        return (smartCardNeededForThisStore) ? NullKeyManager.getInstance() : null;
    }

    @Override
    public boolean isStoreKnown(String storeId) throws SystemException {
        return false;
    }

    @Override
    public boolean isOffline() {
        return true;
    }

    @Override
    public GatewayInfo[] getGateways() throws SystemException {
        AppLog.info("AMDependencies", "getVPNConnectedGateways");
        return new GatewayInfo[0];
    }

    /**
     * Private, so the holder's instance is the only one; the context comes from the application
     * object.
     */
    private AuthDependencies(Context context) {
        this.context = context;
        this.resourceProvider = new AndroidResourceProvider(context);
        this.appConfig = ServiceLocator.getTokenCache();
        this.storeRepository = DependencyFactory.createStoreRepository();
        this.secureStorage = new SimpleWeakStorage(context);

    }

    @Override
    public long getTokenLifetime(String storeId) {

        // Returns a positive lifetime only when every gate passes: the store exists, is a
        // StoreFrontStore and is aggregated, the adapter's install and enrollment checks succeed,
        // the hosts agree, and the adapter value is above zero. Any failing step returns -1. The
        // store is read through a newly created repository, not the storeRepository field.
        IStoreRepository.StoreInput store = DependencyFactory.createStoreRepository().getStoreInput(storeId);
        if (store == null) {
            return -1;
        }

        Store storee = store.getStore();
        if (storee instanceof StoreFrontStore == false) {
            return -1;
        }

        if (!storee.isAggregated()) {
            return -1;
        }

        XMAdapter adapter = XMAdapter.getInstance();
        if (!adapter.isSecureHubInstalled(context)) {
            return -1;
        }

        if (!adapter.isSecureHubEnrolled(context)) {
            return -1;
        }

        // check url address in the xmhl against the store address under consideration
        StoreFrontStore storeFront = (StoreFrontStore) storee;
        String storeAddress = storeFront.getUrl().getHost(); // actual store address
        String xmhlStoreAddress = XMAdapter.getInstance().getXmhlValue();

        // The host check is skipped when either host is null and it ignores case, so "HOST" and
        // "host" count as equal; only a real mismatch returns -1.
        if (xmhlStoreAddress != null && storeAddress != null
                && !xmhlStoreAddress.equalsIgnoreCase(storeAddress)) {
            return -1;
        }

        long tokenDuration = adapter.getXmhlVersion(context);
        AppLog.println("AMDependencies", " tkn duration from xmhl " + tokenDuration, Log.INFO);
        // Zero or a negative value is treated as no lifetime, so callers only ever see -1 or a
        // positive duration.
        if (tokenDuration > 0) {
            return tokenDuration;
        } else {
            return -1;
        }
    }

    @Override
    public ResourceProvider getResourceProvider() throws SystemException {
        AppLog.info("AMDependencies", "getResourceProvider");
        return resourceProvider;
    }

    @Override
    public Map<String, String> getHeaders(String storeId) {
        AppLog.info("AMDependencies", "getExtraHeadersForAuthRequests");
        // Returns null rather than an empty map for every store id.
        return null;
    }

    @Override
    public String getUserAgent() {
        AppLog.info("AMDependencies", "getUserAgentHeaderValue");
        return EnforcementUtils.getUserAgentString();
    }

    @Override
    public void reset() {
        AppLog.info("AMDependencies", "deleteWebViewSessionCookies");
        // Builds a fresh WebViewManagerImpl on the held context and disposes it at once; the log
        // text names this as deleting web view session cookies.
        new WebViewManagerImpl(context).dispose();
    }

    @Override
    public com.pelvaro.auth.LogonCallback createLogonCallback(ResponseInfo responseInfo) throws SystemException {

        AMParams.AMLoginParams params = new AMParams.AMLoginParams(responseInfo);
        // The response message, not a store id, is the key passed for the certificate verifier,
        // and a new AuthCallbacks wraps both parameter objects on each call.
        AMParams.AMTrustManagerParams tmfParameters = getServerCertificateVerifier(responseInfo.getMessage());

        return new AuthCallbacks(params, tmfParameters);
    }

    @Override
    public SecureStore getSecureStore() throws SystemException {

        AppLog.info("AMDependencies", "getSecureStorage");
        return secureStorage;
    }

    @Override
    public HttpClient createHttpClient(X509TrustManager trustManager, KeyManager keyManager,
                                       int connectionTimeout, int socketTimeout, boolean compressionRequested,
                                       boolean followRedirects, boolean blockCookies, String userAgent,
                                       CookieStore cookieStore) throws SystemException {

        // Trust manager, key manager, compression, cookie blocking and cookie store go into the
        // constructor. Timeouts, user agent and redirect handling are set afterwards, before the
        // factory reads the params.
        HttpClientParams2 parameters = new HttpClientParams2(
                trustManager, keyManager, compressionRequested, blockCookies, cookieStore);
        parameters.setConnectionTimeout(connectionTimeout);
        parameters.setSocketTimeout(socketTimeout);
        parameters.setUserAgent(userAgent);
        parameters.setHandleRedirects(followRedirects);

        // the smartcard key manager selects the smartcard-capable client
        boolean smartcard = keyManager == NullKeyManager.getInstance();
        return HttpClientFactory.createHttpClient(parameters, smartcard);
    }

    @Override
    public AMParams.AMTrustManagerParams getServerCertificateVerifier(String storeId) throws SystemException {
        return appConfig.getValidator(storeId);
    }

}
