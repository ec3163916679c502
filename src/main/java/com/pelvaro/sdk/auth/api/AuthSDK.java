package com.pelvaro.sdk.auth.api;

import android.content.Context;

import authimpl.DefaultAuthSDK;

import io.reactivex.Observable;

import com.pelvaro.authmanagerlite.AMLModule;
import com.pelvaro.authmanagerlite.IAMLClientDependency;
import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration;
import com.pelvaro.authmanagerlite.data.model.StoreInfo;
import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider;
import com.pelvaro.authmanagerlite.userinfo.contracts.ActiveStoreCallback;
import com.pelvaro.sdk.auth.exception.AuthenticationException;
import com.pelvaro.sdk.auth.model.AuthCallback;
import com.pelvaro.sdk.auth.model.AuthRequest;
import com.pelvaro.sdk.auth.model.AuthResult;
import com.pelvaro.sdk.core.api.CoreSdk;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.workspace.helper.model.CtxStoreAuthTypeCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

/**
 * Entry point for authentication: the static methods forward to the single instance, and events
 * are passed to registered callbacks on one background thread.
 */
public abstract class AuthSDK {

    private static final Logger logger = Logger.getLogger("AuthSDK");
    public static final String LOGGED_OUT_EVENT = "AppLoggedOut";
    private static final Object syncObject = new Object();
    private static final List<EventCallback> callbackList = new CopyOnWriteArrayList<>();
    private static AuthSDK instance;
    private static IAMLClientDependency iamlClientDependency;
    private static boolean initialized;

    // Create thread pool
    private static ExecutorService executor = Executors.newFixedThreadPool(1);

    /**
     * Proxy wrapper of AuthSDK's IAMLClientDependency. Besides delegating to the registered
     * dependency, it forwards events and logout notifications to the registered callbacks.
     */
    private static IAMLClientDependency proxyClientDependency = new IAMLClientDependency() {

        @Override
        public String getActiveStoreUrl() {
            // Every query method returns null while no dependency is registered, so the auth
            // module must accept null answers.
            if (iamlClientDependency != null)
                return iamlClientDependency.getActiveStoreUrl();
            return null;
        }

        @Override
        public OkHttpClient.Builder getOkHttpClientBuilder() {
            if (iamlClientDependency != null)
                return iamlClientDependency.getOkHttpClientBuilder();
            return null;
        }

        @Override
        public void onLoggedOut(String uid) {
            if (iamlClientDependency != null)
                iamlClientDependency.onLoggedOut(uid);
            // The uid is appended directly after the event name with no separator, so receivers
            // must match on the prefix to spot a logout.
            invokeCallbacks(LOGGED_OUT_EVENT + uid);
        }

        @Override
        public void onEvent(String uid) {
            // The registered dependency, if any, is told first; the callbacks then get the same
            // uid on the executor thread.
            if (iamlClientDependency != null)
                iamlClientDependency.onEvent(uid);
            invokeCallbacks(uid);
        }

        @Override
        public OIDCConfiguration getOIDCConfiguration(String authConfigUrl) {
            if (iamlClientDependency != null)
                return iamlClientDependency.getOIDCConfiguration(authConfigUrl);
            return null;
        }

        @Override
        public Boolean leverageWebViewForAuthLogin() {
            if (iamlClientDependency != null)
                return iamlClientDependency.leverageWebViewForAuthLogin();
            return null;
        }

        @Override
        public String getUserAgent() {
            if (iamlClientDependency != null)
                return iamlClientDependency.getUserAgent();
            return null;
        }

        @Override
        public IHttpAMLCookieJarProvider getOkHttpCookieJarProvider() {
            if (iamlClientDependency != null)
                return iamlClientDependency.getOkHttpCookieJarProvider();
            return null;
        }
    };

    /**
     * Runs at most once; later calls are ignored, even with a different context. The auth module
     * is given the proxy rather than the dependency itself, so a dependency set later still takes
     * effect and events still reach the callbacks.
     */
    public synchronized static void initialize(Context context) {
        if (!initialized) {
            AMLModule.init(context, proxyClientDependency);
            CoreSdk.initialize(context);
            logVersionInfo();
            // The instance is created only after the module and core SDK are set up, so the static
            // delegates must not be used before this point.
            instance = new DefaultAuthSDK();
            initialized = true;
        }
    }

    public static String getVersionInfo() {
        return "Release_21.11.0-1 (release)";
    }

    public static void logVersionInfo() {
        logger.info("AuthSDK: " + getVersionInfo());
    }

    public interface EventCallback {
        void onEvent(String msg);
    }

    /**
     * Replaces the implementation that all static delegates use, including one created by
     * initialize.
     */
    public static synchronized void setInstance(AuthSDK authSdk) {
        instance = authSdk;
    }

    public static AuthSDK getInstance() {
        return instance;
    }

    /**
     * May be called before or after initialize, because the proxy looks up this field on every
     * call.
     */
    public static synchronized void setIAMLClientDependency(IAMLClientDependency iamlClientDependency) {
        AuthSDK.iamlClientDependency = iamlClientDependency;
    }

    public static IAMLClientDependency getIamlClientDependency() {
        return iamlClientDependency;
    }

    public static IAMLClientDependency getIamlClientDependencyProxy() {
        return proxyClientDependency;
    }

    /**
     * registerEventCallback - Registers a callback method for an event.
     *
     * @param eventCallback Callback method to register. (Static) Callbacks are called whenever a particular event occurs.
     * @return Bool if registration was successful.
     */
    public static boolean registerEventCallback(EventCallback eventCallback) {
        // A null callback is rejected and gives false. Adding the same callback twice makes it run
        // twice for each event.
        boolean result = false;
        if (eventCallback != null) {
            synchronized (syncObject) {
                result = callbackList.add(eventCallback);
            }
        }
        return result;
    }

    /**
     * unregisterEventCallback - Unregisters a callback method for an event.
     *
     * @param eventCallback Callback method to unregister
     * @return Bool if unregistration was successful.
     */
    public static boolean unregisterEventCallback(EventCallback eventCallback) {
        boolean result = false;
        if (eventCallback != null) {
            synchronized (syncObject) {
                // Removes only one occurrence, so a callback added twice must be unregistered
                // twice.
                result = callbackList.remove(eventCallback);
            }
        }
        return result;
    }

    private static void invokeCallbacks(String event) {

        final String eventFinal = event;
        // Submission returns at once; the caller does not wait for any callback to run.
        executor.submit(() -> {
            // The lock is held while every callback runs, so register and unregister calls from
            // other threads wait until the whole pass is finished.
            synchronized (syncObject) {
                logger.detail("Executing " + callbackList.size() + " callback methods");
                for (EventCallback callbackMethod : callbackList) {
                    // Each callback is guarded on its own, so one that throws is logged and the
                    // rest still receive the event.
                    try {
                        callbackMethod.onEvent(eventFinal);
                    } catch (Exception ex) {
                        logger.error("EventCallback threw an Exception", ex);
                    }
                }
            }
        });
    }

    /**
     * sendEvent - Sends an event to the registered callbacks.
     *
     * @param msg event string
     */
    public static void sendEvent(String msg) {
        // Delivery is asynchronous, so code that sends an event and reads state right afterwards
        // cannot rely on the callbacks having run.
        invokeCallbacks(msg);
    }

    public static void cleanDatabase() {
        // Every delegate below dereferences instance, so it throws NullPointerException unless
        // initialize or setInstance has run first.
        instance.cleanDatabaseImpl();
    }

    public static String getAMLStoreType(String storeUrl) {
        return instance.getAMLStoreTypeImpl(storeUrl);
    }

    public static Observable<StoreInfo> getActiveStoreInfo() {
        return instance.getActiveStoreInfoImpl();
    }

    public static StoreInfo getActiveStoreInfoFromCWALegacy() {
        return instance.getActiveStoreInfoFromCWALegacyImpl();
    }

    public static void getActiveStoreUrlAsync(ActiveStoreCallback activeStoreCallback) {
        instance.getActiveStoreUrlAsyncImpl(activeStoreCallback);
    }

    public static String getActiveStoreUrlSync() {
        return instance.getActiveStoreUrlSyncImpl();
    }

    public static String getAuthTypeForStoreUrl(String storeUrl) {
        return instance.getAuthTypeForStoreUrlImpl(storeUrl);
    }

    public static void getAuthTypeForStoreUrlAsync(String storeUrl, CtxStoreAuthTypeCallback callback) {
        instance.getAuthTypeForStoreUrlAsyncImpl(storeUrl, callback);
    }

    public static String getSSOTokens(String storeUrl) {
        return instance.getSSOTokensImpl(storeUrl);
    }

    public static void getTokenAsync(AuthRequest req, AuthCallback callback) throws AuthenticationException {
        instance.getTokenAsyncImpl(req, callback);
    }

    public static void getTokenOfflineAsync(AuthRequest req, AuthCallback callback) throws AuthenticationException {
        instance.getTokenOfflineAsyncImpl(req, callback);
    }

    public static AuthResult getTokenSync(AuthRequest authRequest) throws AuthenticationException {
        return instance.getTokenSyncImpl(authRequest);
    }

    public static AuthResult getTokenSyncWithSanitizedAuthChallenge(AuthRequest authRequest) throws AuthenticationException {
        return instance.getTokenSyncWithSanitizedAuthChallengeImpl(authRequest);
    }

    public static boolean isAMLSupportedForStoreUrl(String storeUrl) {
        return instance.isAMLSupportedForStoreUrlImpl(storeUrl);
    }

    public static boolean isAuthTypeSupported(String authType) {
        return instance.isAuthTypeSupportedImpl(authType);
    }

    public static void logout(String storeUrl) {
        instance.logoutImpl(storeUrl);
    }

    public static void offlineLogout(String storeUrl) {
        instance.offlineLogoutImpl(storeUrl);
    }

    public static void onAuthDomainChanged(String endpoint) {
        instance.onAuthDomainChangedImpl(endpoint);
    }

    public static void setActiveStoreUrl(String storeURL) {
        instance.setActiveStoreUrlImpl(storeURL);
    }

    public static boolean setSSOTokens(String tokenString) {
        return instance.setSSOTokensImpl(tokenString);
    }

    /**
     * setActiveStoreUrl - Sets the URL of the active store to use for authentication.
     *
     * @param storeURL store URL
     */
    public abstract void setActiveStoreUrlImpl(String storeURL);

    /**
     * getTokenSync - Method to retrieve StoreFront token.
     *
     * @param authRequest Request authentication containing type of authentication to perform
     * @return {@link AuthResult} Contains error and no error authentication results.
     * @throws AuthenticationException The exception that is thrown when an authentication
     * error occurs.
     */
    public abstract AuthResult getTokenSyncImpl(AuthRequest authRequest) throws AuthenticationException;

    /**
     * isAuthTypeSupported - returns whether the provided authType is a supported authentication type
     *
     * @param authType authentication type
     * @return {@code true} if this authType is supported and {@code false} otherwise.
     */
    public abstract boolean isAuthTypeSupportedImpl(final String authType);

    /**
     * getSSOTokensImpl returns the SSO tokens for the requested store
     *
     * @param storeUrl StoreFront store URL
     * @return token string
     */
    public abstract String getSSOTokensImpl(String storeUrl);

    /**
     * setSSOTokensImpl
     *
     * @param tokenString token string to save
     * @return true if the tokens were saved.
     */
    public abstract boolean setSSOTokensImpl(String tokenString);

    /**
     * getTokenSyncWithSanitizedAuthChallengeImpl - Method to retrieve StoreFront token with a
     * sanitized authentication challenge.
     *
     * @param authRequest Request authentication containing type of authentication to perform
     * @return {@link AuthResult} Contains error and no error authentication results.
     */
    public abstract AuthResult getTokenSyncWithSanitizedAuthChallengeImpl(AuthRequest authRequest) throws AuthenticationException;

    /**
     * getTokenOfflineAsyncImpl - Method to retrieve StoreFront token offline.
     *
     * @param req      -> Request authentication containing type of authentication to perform
     * @param callback AuthCallback containing method to invoke when token is received
     */
    public abstract void getTokenOfflineAsyncImpl(AuthRequest req, AuthCallback callback) throws AuthenticationException;

    /**
     * cleanDatabase - Clean up AuthSdk data.
     */
    public abstract void cleanDatabaseImpl();

    public abstract String getAuthTypeForStoreUrlImpl(String storeUrl);

    public abstract void getAuthTypeForStoreUrlAsyncImpl(String storeUrl, CtxStoreAuthTypeCallback callback);

    public abstract boolean isAMLSupportedForStoreUrlImpl(String storeUrl);

    public abstract void onAuthDomainChangedImpl(String endpoint);

    public abstract void logoutImpl(String storeUrl);

    public abstract void offlineLogoutImpl(String storeUrl);

    /**
     * getTokenAsyncImpl - Method to retrieve StoreFront token asynchronous.
     *
     * @param req      -> Request authentication containing type of authentication to perform
     * @param callback AuthCallback containing method to invoke when token is received
     */
    public abstract void getTokenAsyncImpl(AuthRequest req, AuthCallback callback) throws AuthenticationException;

    public abstract Observable<StoreInfo> getActiveStoreInfoImpl();
    public abstract StoreInfo getActiveStoreInfoFromCWALegacyImpl();
    public abstract void getActiveStoreUrlAsyncImpl(ActiveStoreCallback activeStoreCallback);
    public abstract String getActiveStoreUrlSyncImpl();
    public abstract String getAMLStoreTypeImpl(String storeUrl);
}
