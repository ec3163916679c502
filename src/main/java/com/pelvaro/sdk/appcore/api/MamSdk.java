package com.pelvaro.sdk.appcore.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.pelvaro.authmanagerlite.IAMLClientDependency;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.appcore.model.GatewayConfiguration;
import com.pelvaro.sdk.appcore.model.MamState;
import com.pelvaro.sdk.appcore.model.MdxWorx;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.apputils.model.Resource;
import com.pelvaro.sdk.auth.api.AuthSDK;
import com.pelvaro.sdk.config.api.ConfigAPI;
import com.pelvaro.sdk.core.api.CoreSdk;
import com.pelvaro.sdk.crypto.api.CryptoAPI;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*******************************************************************************************
 * This is an overall API for MAM-enabling your app and performing MAM operations.
 *******************************************************************************************/
public class MamSdk {
    /**
     * Redirect URI and client ID may stay null; setOidcConfiguration applies the configuration
     * only when the redirect URI is non-empty.
     */
    public static class OidcConfig {
        private String clientId;
        private String redirectUri;

        OidcConfig(String clientId, String redirectUri) {
            this.clientId = clientId;
            this.redirectUri = redirectUri;
        }

        public static OidcConfigBuilder builder() {
            return new OidcConfigBuilder();
        }

        public String getClientId() {
            return clientId;
        }

        public String getRedirectURI() {
            return redirectUri;
        }

        public static class OidcConfigBuilder {
            private String clientId;
            private String redirectUri;

            OidcConfigBuilder() {}

            public OidcConfig build() {
                return new OidcConfig(clientId, redirectUri);
            }

            public OidcConfigBuilder clientId(String clientId) {
                this.clientId = clientId;
                return this;
            }

            public OidcConfigBuilder redirectURI(String redirectUri) {
                this.redirectUri = redirectUri;
                return this;
            }

            public String toString() {
                return "MamSdk.OidcConfig.OidcConfigBuilder(clientId=" + clientId + ", redirectURI=" + redirectUri + ")";
            }
        }
    }

    private static final Logger LOG = Logger.getLogger("MamSdk");

    /** application related */
    private static String packageName;
    private static Context appContext;
    private static boolean restricted;
    
    /** the instance */
    private static MamSdk instance = null;
    
    /** the authenticator object shared by all methods */
    private MamManager authenticator;
    
    /** map of event callback registered with the SDK to the callback registered with AuthSDK */
    private final Map<MamSdkEvent.EventCallback, AuthSDK.EventCallback> callbackMap = new HashMap<MamSdkEvent.EventCallback, AuthSDK.EventCallback>();

    /**
     * Constructor
     * @param c the application's context
     * @param args additional args for initializing the MAM SDK
     */
    private MamSdk(Context c, MamSdkArgs args) {
        authenticator = MamManager.getInstance(c, args);
        packageName = c.getPackageName();
        // Apps whose package name is outside "com.pelvaro." are marked restricted, and
        // rejectIfRestricted then blocks enroll and unenroll for them.
        restricted = !packageName.startsWith("com.pelvaro.");
        MdxWorx.setMamSdk(this);
        logVersion();
        // Every MamSdk instance registers its own auth event forwarder; setInstance does not
        // unregister an earlier one.
        AuthSDK.registerEventCallback(this::onAuthEvent);
    }

    /**
     * return the application context
     * @param c a context
     * @return the application context
     */    
    private static Context toApplicationContext(Context c) {
        if (c == null) {
            throw new MamSdkException(new IllegalArgumentException("Null Context"));
        }

        // An Application object is kept as it is. Any other context is swapped for its application
        // context so that no Activity is held statically.
        if (!(c instanceof Application)) {
            c = c.getApplicationContext();
            if (c == null) {
                throw new MamSdkException(new IllegalArgumentException("Failed to get Application Context"));
            }
        }

        // Records the context used by getAppContext and getCryptoAPI as a side effect of
        // validating it.
        MamSdk.appContext = c;
        return c;
    }

    /**
     * Log version info.
     */
    private static void logVersion() {
        LOG.info("AppCoreSDK: " + getVersionInfo());
    }

    /**
     * dispatch an event to an app via its event callback
     * @param cb the callback
     * @param event the event string
     */    
    private void dispatchEvent(MamSdkEvent.EventCallback cb, String event) {
        // The filter may return null, meaning the event is suppressed and the callback is not
        // invoked.
        event = authenticator.filterAuthEvent(event);
        if (event != null) {
            cb.onEvent(event);
        }
    }

    /**
     * Use this to reject certain API calls when MAM SDK is running in the context of an app
     * whose package does not start with "com.pelvaro."
     *
     * @param c the callback to invoke when the API call is rejected
     * @return true of API is rejected, false otherwise
     */
    private static boolean rejectIfRestricted(MamSdkCallback c) {
        // The failure callback is invoked synchronously before returning true, so callers must
        // return without calling the real API.
        if (restricted) {
            LOG.warning("restricted API");
            MamSdkResults r = new MamSdkResults();
            r.mamSdkException = new MamSdkException(new IllegalStateException(packageName + " not allowed to make this call"));
            c.onFailure(r);
        }
        
        return restricted;
    }
    
    /**
     * @return the MAM agent
     */
    public static String getAgent() {
        String agent = "Uninitialized";
        // The static field is read into a local once, so a concurrent setInstance cannot change it
        // between the check and the use.
        final MamSdk sdk = instance;
        if (sdk != null) {
            agent =  sdk.getMamClientType().name();            
        }
        
        return agent;
    }

    /**
     * @return the application's context
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * @return the MAM SDK instance, created on the first call
     */
    public synchronized static MamSdk getInstance(Context ctx, MamSdkArgs args) {
        LOG.enter("getInstance");
        
        // Only the first call's context and args take effect; later calls return the existing
        // instance and ignore their arguments.
        if (instance == null) {
            Context appContext = toApplicationContext(ctx);
            // The core SDK is initialized before the constructor because MamManager and the
            // AuthSDK registration run inside it.
            CoreSdk.initialize(appContext);
            instance = new MamSdk(appContext, args);
        }
        
        LOG.exit("getInstance");
        return instance;
    }

    /**
     * @return the version info of the SDK.
     */
    public static String getVersionInfo() {
        return "Release_21.11.0-1 (release)";
    }

    /**
     * Initialization without creating a MAM SDK instance. When you don't call {@link #getInstance}
     * you won't be able to call async API such as {@link #refreshAAACCookie}, {@link #refreshPolicies} etc
     *
     * @param c the context to be used
     */
    public synchronized static void initialize(final Context c) {
        // Unlike getInstance, a null context here throws NullPointerException instead of
        // MamSdkException, and appContext is not recorded.
        final Context appContext = c.getApplicationContext();
        CoreSdk.initialize(appContext);
        MamManager.initialize(appContext);
        logVersion();
    }

    /**
     * Initialization without creating a MAM SDK instance. When you don't call {@link #getInstance}
     * you won't be able to call async API such as {@link #refreshAAACCookie}, {@link #refreshPolicies}
     *
     * @param c the context to be used
     * @param dProvider the IAMLClientDependency to be used, it is ignored when null
     * @deprecated
     */
    @Deprecated
    public synchronized static void initialize(final Context c, final IAMLClientDependency dProvider) {
        final Context appContext = c.getApplicationContext();
        CoreSdk.initialize(appContext);
        MamManager.initialize(appContext);
        if (dProvider != null) {
            MamManager.setAuthDependency(dProvider);
        }
        logVersion();
    }

    /**
     * Replaces the singleton without any cleanup, so the old instance's auth callback stays
     * registered.
     */
    public synchronized static void setInstance(MamSdk sdk) {
        instance = sdk;
    }

    /**
     * On auth event
     *
     * @param event the event returned
     */
    protected void onAuthEvent(String event) {
        // Events filtered to null are dropped; the rest are broadcast under the "auth" category.
        event = authenticator.filterAuthEvent(event);
        if (event != null) {
            CoreSdk.notifyEvent("auth", event);
        }
    }

    /**
     * call enroll API
     *
     * @param c the context
     * @param handler the handler
     * @param callback the callback invoked after enrollment
     */
    public void enroll(Context c, Handler handler, MamSdkCallback callback) {
        if (rejectIfRestricted(callback)) {
            return;
        }
        authenticator.enroll2(c, handler, callback);
    }

    /**
     * @param c the context
     * @return the list of AG FQDN
     */
    public List<String> getAGFQDNList(Context c) {
        return authenticator.getAgFqdnList(c);
    }

    /**
     * @return the CEM server FQDN
     */
    public String getCEMServerFQDN() {
        return authenticator.getCemServerFqdn();
    }

    /**
     * @param context the context
     * @param forUnenroll whether the certificate is requested for unenrollment
     * @return the MAM PIV certificate
     */
    public Bundle getCert(Context context, boolean forUnenroll) {
        return authenticator.getCert2(context, forUnenroll);
    }

    /**
     * @return the client properties
     */
    public Map<String, String> getClientProperties() {
        return authenticator.getClientProperties();
    }

    /**
     * @param key the name of the property key
     * @return the client's property value, null if never saw the value
     */
    public String getClientPropertyForKey(String key) {
        final Map<String, String> props = this.getClientProperties();
        // Returns null both for a missing key and for a key whose value is null.
        return props.get(key);
    }

    /**
     * @return the {@link ConfigAPI} SDK instance
     */
    public ConfigAPI getConfigAPI() {
        return ConfigAPI.getInstance();
    }

    /**
     * @param cryptoType the crypto type
     * @return the {@link CryptoAPI} SDK instance
     */
    public CryptoAPI getCryptoAPI(CryptoAPI.CryptoType cryptoType) {
        return CryptoAPI.getInstance(appContext, cryptoType);
    }
    
    /**
     * @return the gateway configuration
     */
    public GatewayConfiguration getGatewayConfiguration() {
        return authenticator.getGatewayConfiguration();
    }

    /**
     * @param category
     * @return the Logger instance for given category, this is the same as {@link com.pelvaro.sdk.logging.api.Logger#getLogger(String)}
     */
    public Logger getLogger(String category) {
        return Logger.getLogger(category);
    }

    /**
     * @return the MamClientType
     */
    public MamState.MAMClientType getMamClientType() {
        return authenticator.getClientType2();
    }

    /**
     * @return the currently active policies for the MAM user
     */
    public Policies getPolicies() {
        final Policies p = authenticator.getPolicies2();
        LOG.exit("getPolicies", p);
        return p;
    }

    /**
     * @return the resources
     */
    public List<Resource> getResources() {
        return authenticator.getResources();
    }

    /**
     * @return the current STA ticket
     */
    public String getSTATicket() {
        return authenticator.getStaTicket();
    }

    /**
     * @return the {@link SecureStorageAPI} SDK instance
     */
    public SecureStorageAPI getSecureStorageAPI() {
        return SecureStorageAPI.getInstance();
    }

    /**
     * @param context the context
     * @param resourceName the resource name
     * @return the TunneledUrl for the specified resource
     */
    public Bundle getTranslatedUrl(Context context, String resourceName, boolean usePath, boolean encoded) {
        return this.authenticator.getTranslatedUrl2(context, resourceName, usePath, encoded);
    }

    /**
     * @return the tunnel configuration
     */
    public TunnelConfiguration getTunnelConfiguration() {
        return authenticator.getTunnelConfiguration();
    }

    /**
     * @return the configured user's name
     */
    public String getUserName() {
        return authenticator.getConfiguredUserName();
    }

    /**
     * @param context the context
     * @return the user's name based on the specified context
     */
    public String getUserName(Context context) {
        return authenticator.getUserName(context);
    }

    /**
     * @return true if the app itself is locked
     */
    public boolean isAppLocked() {
        return authenticator.isAppLocked();
    }

    /**
     * @return true if the client property "customer.environment" is "us_government"
     */
    public boolean isCustomerUsGovt() {
        final Map<String, String> props = this.getClientProperties();
        // The comparison is exact and case-sensitive, and it yields false when the property is
        // absent.
        return "us_government".equals(props.get("customer.environment"));
    }

    /**
     * @return true if this is MAM enrolled
     */
    public boolean isMAMEnrolled() {
        return authenticator.isEnrolled();
    }

    /**
     * @return true if the app is managed
     */
    public boolean isManaged() {
        return authenticator.isManaging2();
    }

    /**
     * @return true if the application is a published MAM app
     * @deprecated use {@link #isManaged()} instead
     */
    @Deprecated
    public boolean isPublishedApp() {
        return authenticator.isManaging2();
    }

    /**
     * call login API
     * @param context the context
     * @param handler the handler
     */
    public void login(Context context, Handler handler) {
        authenticator.login2(context, handler);
    }

    /**
     * Called in the onResume handler of your activity to sync the MAM state.
     */
    public void onResume() {
        this.authenticator.syncState2(appContext);
    }

    /**
     * call refresh cookie API
     * @param context the context
     * @param handler the handler
     * @param callback the callback
     */
    public void refreshAAACCookie(Context context, Handler handler, MamSdkCallback callback) {
        authenticator.authenticateToGateway2(context, handler, callback);
    }

    /**
     * Refreshes the feature flags.
     *
     * @param context the context
     */
    public void refreshFeatureFlags(Context context) {
        authenticator.refreshFeatureFlags(context);
    }

    /**
     * call refresh policies
     * @param context the context
     * @param handler the handler
     * @param callback the callback
     */
    public void refreshPolicies(Context context, Handler handler, MamSdkCallback callback) {
        authenticator.refreshPolicies2(context, handler, callback);
    }

    /**
     * call refresh resources
     * @param context the context
     * @param handler the handler
     * @param callback the callback
     */
    public void refreshResources(Context context, Handler handler, MamSdkCallback callback) {
        authenticator.refreshResources2(context, handler, callback);
    }

    /**
     * refresh the STATicket
     * @param context the context
     * @param handler the handler
     * @param callback the callback
     */
    public void refreshSTATicket(Context context, Handler handler, MamSdkCallback callback) {
        authenticator.refreshSTATicket2(context, handler, callback);
    }
    
    /**
     * register an EventCallback defined by the developer.
     * 
     * @param cb the app callback
     * @deprecated use {@link #startEventCallback} instead to register for the event
     */
    @Deprecated
    public void registerEventCallback(MamSdkEvent.EventCallback cb) {
        if (cb != null) {
            final MamSdk self = this;
            // The AuthSDK wrapper is stored against the app callback so unregisterEventCallback
            // can find the same wrapper to remove.
            AuthSDK.EventCallback acb = (String e) -> { self.dispatchEvent(cb, e); };            
            // Registering the same callback again overwrites its map entry and unregisters the
            // earlier wrapper from AuthSDK.
            AuthSDK.EventCallback old = callbackMap.put(cb, acb);
            if (old != null) {
                AuthSDK.unregisterEventCallback(old);
            }
            AuthSDK.registerEventCallback(acb);
        }
    }

    /**
     * Revokes the certificate.
     * @param context the context
     * @param interactiveReq whether the request is interactive
     * @param pivPin the PIV pin
     * @return the result bundle
     */
    public Bundle revokeCert(Context context, boolean interactiveReq, String pivPin) {
        return authenticator.revokeCert2(context, interactiveReq, pivPin);
    }

    /**
     * Configure OIDC by setting RP Client ID and Redirect URI. The configuration is only applied
     * when a redirect URI is set.
     * @param context the context
     * @param oidcConfig the OIDC configuration
     */
    public void setOidcConfiguration(Context context, OidcConfig oidcConfig) {
        // The client dependency below is reset even when OIDC is not configured.
        if (oidcConfig != null && !TextUtils.isEmpty(oidcConfig.getRedirectURI())) {
            com.pelvaro.sdk.appcore.config.AmlUtils.configureOidc(context, oidcConfig);
        }
        AuthSDK.setIAMLClientDependency(com.pelvaro.sdk.appcore.config.AmlUtils.setClientDependency(null));
    }

    /**
     * Register the specified listener for receiving events.
     * listener - the listener to be notified for events.
     *
     * @return SDK will return true when registering listener is registered otherwise false.
     */
    public boolean startEventCallback(CoreSdk.SdkEventListener listener) {
        return CoreSdk.startEventCallback(listener);
    }

    /**
     * This method starts the activity fetching STA Ticket details for result.
     * activity - the activity which should implement onActivityResult.
     * requestCode - Request code to be used for activity result.
     *
     * @return SDK will return true when STA Ticket details fetch activity started otherwise false.
     */
    public boolean startSTATicketActivityForResult(Activity activity, int requestCode) {
        return authenticator.startSTATicketActivity(activity, requestCode);
    }

    /**
     * This method will stop calling back to registered listener.
     *
     * listener - listener which has to be unregister for events.
     * return true if request to stop registered listener is successful
     * otherwise return false.
     */
    public boolean stopEventCallback(CoreSdk.SdkEventListener listener) {
        return CoreSdk.stopEventCallback(listener);
    }

    /**
     * call unenroll API
     * @param context the context
     * @param handler the handler
     * @param callback the callback
     */
    public void unenroll(Context context, Handler handler, MamSdkCallback callback) {
        if (rejectIfRestricted(callback)) {
            return;
        }
        authenticator.unenroll2(context, handler, callback);
    }

    /**
     * un-register an EventCallback defined by the developer
     * @param cb the app callback
     *
     * @deprecated use {@link #startEventCallback} / {@link #stopEventCallback} instead
     */
    @Deprecated
    public void unregisterEventCallback(MamSdkEvent.EventCallback cb) {
        // Callbacks that were never registered through registerEventCallback are ignored.
        if (callbackMap.containsKey(cb)) {
            AuthSDK.unregisterEventCallback(callbackMap.remove(cb));
        }
    }
}
