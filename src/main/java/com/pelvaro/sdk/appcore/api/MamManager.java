/*
 * Keeps one shared manager for the app's MAM state and backend client, and keeps that state
 * current in the background. The first getInstance call loads the saved SDK args, MamState and
 * AppState, then picks an IMamClient backend: it reuses the stored client type or discovers one
 * (CEM server, SecureHub, Intune, or unmanaged). It then loads policies, reports startup to
 * analytics, publishes policies, resources, properties and feature flags through CoreSdk, and
 * starts a poll loop on a one-thread scheduled executor. Each poll syncs the client, re-checks the
 * lock, and for MAM_SERVICES clients refreshes the first expired item. The refresh wrappers
 * forward to the client and update the policies, the expiry flags and the state. They then call
 * checkAppLocked, which saves isAppLocked and sends AppLocked or AppUnlocked only when the value
 * changes.
 */
package com.pelvaro.sdk.appcore.api;

import android.app.Activity;
import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;

import com.pelvaro.authmanagerlite.IAMLClientDependency;
import com.pelvaro.sdk.analytics.api.AnalyticsHelper;
import com.pelvaro.sdk.appcore.config.CemMamClient;
import com.pelvaro.sdk.appcore.dictionary.DeviceInfo;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.appcore.implementation.EnterpriseProfileResolver;
import com.pelvaro.sdk.appcore.implementation.MamCallbackDispatcher;
import com.pelvaro.sdk.appcore.intune.IntuneMamClient;
import com.pelvaro.sdk.appcore.model.GatewayConfiguration;
import com.pelvaro.sdk.appcore.model.IMamClient;
import com.pelvaro.sdk.appcore.model.MamState;
import com.pelvaro.sdk.appcore.model.MdxWorx;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.appcore.unmanaged.UnmanagedMamClient;
import com.pelvaro.sdk.apputils.model.AppState;
import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.apputils.model.Resource;
import com.pelvaro.sdk.auth.api.AuthSDK;
import com.pelvaro.sdk.config.api.ConfigAPI;
import com.pelvaro.sdk.config.internal.LoggingParams;
import com.pelvaro.sdk.core.api.CoreSdk;
import com.pelvaro.sdk.featureflag.api.FeatureFlagAPI;
import com.pelvaro.sdk.featureflag.model.FeatureFlagStatus;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.securestorage.api.SecureStorageProvider;
import com.pelvaro.worx.sdk.CtxLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Fields are shared between the poll thread and whatever threads the client's callbacks run on.
 */
class MamManager {
    /*******************************************
     * Logger
     ******************************************/
    private static final Logger logger = Logger.getLogger("MamAdmin");

    /*******************************************
     * Members
     ******************************************/
    private static boolean initialized = false;
    /**
     * Context given to the constructor; used for state saves in onAppLocked and onAppUnlocked and
     * for the tunnel configuration calls.
     */
    private Context context;
    private MamSdkArgs args;
    /**
     * Persisted MAM state: client type, resource list and its timestamp, client properties and
     * their timestamp, and the saved lock flag. A successful unenroll replaces it with a new
     * MamState.
     */
    MamState state;
    private AppState appState;
    /**
     * Backend chosen at startup by loadMamClient2; every forwarding method goes through it.
     */
    IMamClient client;
    /**
     * Current policies, possibly null; each reader checks for null and treats it differently (see
     * checkPoliciesExpired and checkResourcesExpired).
     */
    protected Policies policies;
    /**
     * Set by checkResourcesExpired and cleared when a resource refresh succeeds; either this flag
     * or policiesExpired alone is enough to lock the app.
     */
    private boolean resourcesExpired;
    /**
     * Set by checkPoliciesExpired and cleared when a policy or resource refresh succeeds.
     */
    private boolean policiesExpired;
    /**
     * One thread, so polls never overlap; each poll schedules the next one when it finishes.
     */
    private final ScheduledExecutorService pollExecutor
            = Executors.newScheduledThreadPool(1);
    /**
     * When true, runPollTask returns at once and schedulePoll schedules nothing, which ends the
     * poll loop.
     */
    private boolean discarded = false;
    /**
     * Set only by loadAppState when no AppState was stored; it chooses the MamFtu or MamLaunch
     * analytics event.
     */
    private boolean firstTimeUse = false;
    /**
     * Set on the first getInstance call; the static pollInstance reads it.
     */
    private static MamManager instance;
    /**
     * The root code is -1, so only the pattern added in the constructor, code 1, ever matches.
     */
    private final UriMatcher uriMatcher = new UriMatcher(-1);
    /**
     * One permit: at most one resource refresh runs at a time, and both callback paths of
     * refreshResources2 release it.
     */
    private Semaphore resourcesSemaphore = new Semaphore(1);

    /*******************************************
     * Construction
     ******************************************/

    public MamManager(Context context) {
        this.context = context;
        // Matches URIs whose authority is "policies" and that have exactly two path segments.
        this.uriMatcher.addURI("policies", "*/*", 1);
        // Each instance subscribes to core events; onPolicyEvent filters them with uriMatcher.
        CoreSdk.startEventCallback(this::onPolicyEvent);
    }

    /*******************************************
     * Instance
     ******************************************/

    protected synchronized static MamManager getInstance(Context context, MamSdkArgs args) {
        // Only the first call builds the instance; later calls return it unchanged and ignore the
        // context and args passed in. The order below matters: loadMamClient2 reads
        // state.mamClientType, so state must load before the client, and the client must exist
        // before its properties and enrollment are read.
        if (MamManager.instance == null) {
            logger.enter("getInstance");

            //Instantiate
            MamManager.instance = new MamManager(context);

            //Load stored args
            MamManager.instance.args = loadMamSdkArgs(context, args);

            //Load stored state
            MamManager.instance.state = loadMamState(context);

            //Load AppState from device storage
            MamManager.instance.appState = loadAppState(context, MamManager.instance);

            //Discover which way we're managed
            MamManager.instance.client = loadMamClient2(context, MamManager.instance, MamManager.instance.args);

            // Load policies from storage
            MamManager.instance.policies = ConfigAPI.getInstance().getPolicies(context);
            // Logging is configured from the stored policies before the client-dependent steps
            // that follow.
            MamManager.instance.applyLoggingPolicies(MamManager.instance.policies);

            // A zero timestamp means properties were never stored. The client's properties are
            // merged in, and the timestamp is set and saved only if at least one property arrived.
            // With an empty result the timestamp stays 0 and this repeats on the next startup.
            if (MamManager.instance.state.clientPropertiesTimestamp == 0L) {
                MamManager.instance.state.clientProperties.putAll(MamManager.instance.client.getClientProperties());
                if (MamManager.instance.state.clientProperties.size() > 0) {
                    MamManager.instance.state.clientPropertiesTimestamp = System.currentTimeMillis();
                    MamManager.instance.state.save(context);
                }
            }

            //Notify analytics of MAM Startup
            boolean isEnrolled = MamManager.instance.isEnrolled();
            // Same client.isManaging() call that isEnrolled makes, so the two flags always agree
            // here.
            boolean isPublishedApp = MamManager.instance.isManaging2();
            boolean isAppLocked =  MamManager.instance.isAppLocked();
            logger.info("MAM initial state: server=" + MamManager.instance.state.cemServerFQDN + ", enrolled=" + isEnrolled + ", published="+ isPublishedApp + ", locked=" + isAppLocked);

            // true only when loadAppState just created the AppState.
            String eventName = MamManager.instance.firstTimeUse ? "MamFtu" : "MamLaunch";
            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString("MamEnrolled", Boolean.toString(isEnrolled));
            analyticsBundle.putString("IsPublishedApp", Boolean.toString(isPublishedApp));
            analyticsBundle.putString("IsLocked", Boolean.toString(isAppLocked));
            AnalyticsHelper.logEvent("MAM", eventName, analyticsBundle);

            //Set up event notification with existing policies, packageIds and clientProperties
            CoreSdk.notifyEvent("policies", MamManager.instance.getPoliciesMap());
            // Subscribers get the stored resource package IDs and properties right away, before
            // any refresh.
            CoreSdk.notifyEvent("resources", MamManager.instance.getPackageIds());
            CoreSdk.notifyEvent("properties", MamManager.instance.getClientProperties());

            //Initialize feature flags
            FeatureFlagAPI.initialize(context);
            // FeatureFlagAPI.initialize on the line above must run before the flags are read.
            CoreSdk.notifyEvent("features", MamManager.instance.getFeatureFlags(context));

            //Schedule initial poll or do it now if locked
            if (isAppLocked) {
                // A saved lock skips the three-minute wait: the poll runs at once on the executor,
                // and runPollTask's finally block then starts the regular schedule.
                logger.info("App is locked. Calling onPollExpired()");
                MamManager.instance.pollExecutor.execute(() -> pollInstance(context));
            } else {
                // Both expiry flags are still false here, so this locks only when AppState is
                // DISABLED or NOT_FOUND. Otherwise onAppUnlocked does nothing, because the saved
                // flag is already false in this branch.
                MamManager.instance.checkAppLocked();
                MamManager.instance.schedulePoll(context);
            }

            // Every call, first or not, returns the one shared instance.
            logger.exit("getInstance");
        }

        return MamManager.instance;
    }

    //discover MAM Client
    private static IMamClient discoverMamClient(Context context, MamManager instance, MamSdkArgs args) {
        // Order of preference: a non-empty cemServerFQDN selects the CEM client, then SecureHub
        // found by DeviceInfo, then Intune, then the unmanaged fallback. The chosen type is
        // written to the in-memory state so that loadMamClient2 can reuse it.
        logger.enter("discoverMamClient", (args == null) ? "null" : args.toString());
        IMamClient client;

        if ((args != null) && (args.cemServerFQDN != null) && (args.cemServerFQDN.length() > 0)) {
            // initialize is idempotent; this makes sure AuthSDK is set up before the CEM client is
            // built.
            if (!initialized) {
                logger.warning("MamSdk not initialized, invoking init");
                initialize(context);
            }
            logger.debug1("discoverMamClient: using CEM MAM Client, CEM server = " + args.cemServerFQDN);
            client = CemMamClient.getInstance(context, instance.state, args);
            instance.state.mamClientType = MamState.MAMClientType.MAM_SERVICES;
        } else if ((client = DeviceInfo.discoverMamClient(context)) != null) {
            logger.debug1("discoverMamClient: Using SecureHub as MAM Client");
            instance.state.mamClientType = MamState.MAMClientType.SECURE_HUB;
        } else {
            logger.debug1("discoverMamClient: Did not use SecureHub, trying Intune as MAM Client");
            // Intune is tried only when there is no CEM server and SecureHub was not found; a null
            // result falls through to unmanaged.
            client = IntuneMamClient.create(context, instance.state, args);
            if (client != null) {
                logger.debug1("discoverMamClient: Using Intune as MAM Client");
                instance.state.mamClientType = MamState.MAMClientType.INTUNE;
            } else {
                logger.critical("No usable MAM Client found, running unmanaged");
                // The unmanaged client stores UNKNOWN, so the next startup goes through the
                // default case of loadMamClient2 and runs discovery again.
                client = new UnmanagedMamClient(context);
                instance.state.mamClientType = MamState.MAMClientType.UNKNOWN;
            }
        }

        logger.exit("discoverMamClient");
        return client;
    }

    /**
     * With no stored AppState, a new one is saved right away, so only the first launch counts as
     * first-time use.
     */
    private static AppState loadAppState(Context context, MamManager instance) {
        AppState appState = ConfigAPI.getInstance().getAppState(context);
        if (appState == null) {
            appState = new AppState();
            ConfigAPI.getInstance().putAppState(context, appState);
            instance.firstTimeUse = true;
        }
        logger.exit("loadAppState", appState);
        return appState;
    }

    /**
     * Only URIs matching code 1 are handled. Logging is re-applied from the policies field, not
     * from the bundle, so the field must already hold the new policies.
     */
    private void onPolicyEvent(Uri uri, Bundle bundle) {
        if (this.uriMatcher.match(uri) == 1) {
            this.applyLoggingPolicies(this.policies);
            MdxWorx.translatePolicyEvent(uri, bundle);
        }

    }

    /**
     * Static; only forwards the dependency to AuthSDK.
     */
    protected synchronized static void setAuthDependency(IAMLClientDependency authDependency) {
        AuthSDK.setIAMLClientDependency(authDependency);
    }

    /**
     * LoggingParams merges the policy values first; its level, targets, maximum file size and file
     * count are then pushed into CtxLog.
     */
    private void applyLoggingPolicies(Policies policies) {
        LoggingParams l = LoggingParams.getInstance(this.context);
        l.updateFromPolicies(policies);
        CtxLog.setLevel(l.getLevel());
        CtxLog.setTargets(l.getMode());
        CtxLog.setMaxFileSize(l.getMaxFileSize());
        CtxLog.setMaxFileCount(l.getMaxFiles());
    }

    /**
     * Caller args with a non-empty CEM config win and are saved, replacing the stored copy;
     * otherwise the previously saved args are used and the caller's are dropped.
     */
    private static MamSdkArgs loadMamSdkArgs(Context context, MamSdkArgs args) {
        if (args != null && !args.isCEMConfigEmpty()) {
            args.save(context);
        } else {
            args = MamSdkArgs.load(context);
        }

        logger.exit("loadMamSdkArgs", args);
        return args;
    }

    /**
     * A known stored client type reloads that backend directly, with no fallback to discovery.
     * UNKNOWN, or any type not listed, runs full discovery. A null client from any path throws
     * MamSdkException, which leaves getInstance.
     */
    private static IMamClient loadMamClient2(Context context, MamManager instance, MamSdkArgs args) {
        IMamClient mamClient;

        if (!initialized) {
            logger.warning("MamSdk not initialized, invoking init with default null arg");
            initialize(context);
        }

        // The default case is written first, but Java picks the case by value, not by position.
        switch (instance.state.mamClientType) {
            default:
                mamClient = discoverMamClient(context, instance, args);
                break;
            case SECURE_HUB:
                logger.enter("loadMamClient(SecureHub)");
                mamClient = DeviceInfo.loadMamClient(context);
                break;
            case INTUNE:
                logger.enter("loadMamClient(Intune)");
                mamClient = IntuneMamClient.getInstance();
                break;
            case MAM_SERVICES:
                logger.enter("loadMamClient(MamServices)");
                mamClient = CemMamClient.getInstance(context, instance.state, args);
                break;
        }

        if (mamClient == null) {
            logger.critical("Failed to discover a usable MAM Client");
            throw new MamSdkException("Failed to discover a usable MAM Client");
        }

        logger.exit("loadMamClient");
        return mamClient;
    }

    /*******************************************
     * Private
     ******************************************/

    private synchronized void checkAppLocked() {
        // Locked if resources or policies have expired; otherwise locked when AppState is DISABLED
        // or NOT_FOUND. Example: both flags false and state DISABLED gives locked, so onAppLocked
        // runs; it acts only if the saved flag was false.
        logger.debug1("Check App Locked: resourcesExpired = " + resourcesExpired + ", policiesExpired = " + policiesExpired);
        boolean appLocked = resourcesExpired || policiesExpired;
        if (!appLocked && appState != null) {
            AppState.ApplicationState appState2 = appState.getApplicationState();
            appLocked = (appState2 == AppState.ApplicationState.DISABLED || appState2 == AppState.ApplicationState.NOT_FOUND);
        }
        if (appLocked) {
            logger.debug1("Calling onAppLocked event");
            onAppLocked();
        } else {
            logger.debug1("Calling onAppUnlocked event");
            onAppUnlocked();
        }
    }

    /**
     * An app that is not managed never counts as policy-expired. A managed app with null policies
     * counts as expired.
     */
    private boolean checkPoliciesExpired() {
        policiesExpired = this.isManaging2() && (policies == null || policies.hasExpired());
        return policiesExpired;
    }

    /**
     * The static flag makes repeated calls do nothing after the first.
     */
    protected synchronized static void initialize(Context context) {
        if (!initialized) {
            logger.enter("initialize");

            initialized = true;
            AuthSDK.initialize(context);
            logger.exit("initialize");
        }
    }

    /**
     * Uses the same resource-expiration rule as resources, applied to the properties timestamp.
     * Null state or null policies means not expired.
     */
    private boolean hasClientPropertiesExpired() {
        return (state != null) &&
                (policies != null) &&
                policies.hasResourceExpired(state.clientPropertiesTimestamp);
    }

    /**
     * Static so the getInstance lambda can reach the instance; it relies on instance already being
     * set.
     */
    private static void pollInstance(Context context) {
        instance.runPollTask(context);
    }

    /**
     * Unlike policies, null policies here means not expired. state must be non-null.
     */
    private boolean checkResourcesExpired() {
        resourcesExpired = (policies != null) &&
                policies.hasResourceExpired(state.resourcesListTimestamp);
        return resourcesExpired;
    }

    private void scheduledPoll(Context context) {
        runPollTask(context);
    }

    /**
     * A missing state is created and saved right away, so the next load finds it.
     */
    private static MamState loadMamState(Context context) {
        MamState mamState = MamState.load(context);
        if (mamState == null) {
            //It didn't exist, create a new one and save it
            mamState = new MamState();
            mamState.save(context);
        }
        logger.exit("loadMamState", mamState);
        return mamState;
    }

    private IMamClient getClient() {
        return client;
    }

    /**
     * An empty map instead of null, so subscribers always receive a map.
     */
    private Map<String, String> getPoliciesMap() {
        return (policies != null) ? policies.getPoliciesHashMap() : new HashMap<>();
    }

    /**
     * A one-shot task three minutes out. The loop continues only because runPollTask's finally
     * calls this again, so each poll starts three minutes after the previous one ends.
     */
    private void schedulePoll(Context context) {
        if (discarded) {
            logger.info("Poll task: Not scheduling discarded instance");
            return;
        }

        pollExecutor.schedule(() -> {
            this.scheduledPoll(context);
        }, 3, TimeUnit.MINUTES);
    }

    /**
     * One entry per resource, in list order, taken from its MamPackageID property.
     */
    private List<String> getPackageIds() {
        final List<String> ids = new ArrayList<>();
        for (Resource r : getResources()) {
            ids.add(r.properties.get("MamPackageID"));
        }
        return ids;
    }

    /**
     * With null state the event is sent every time and nothing is saved. Otherwise the flag is
     * saved, analytics logged and the event sent only on a change from unlocked to locked; repeat
     * calls while locked do nothing.
     */
    private void onAppLocked() {

        if (state == null) {
            logger.debug1("Failed to retrieve App Locked State");
            AuthSDK.sendEvent("AppLocked");
            return;
        }

        if (!state.isAppLocked) {
            state.isAppLocked = true;

            boolean stateSaved = state.save(context);
            if (!stateSaved) {
                logger.warning("Failed to save App Locked State");
            }

            // Notify Analytics about state change
            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString("IsLocked", "true");
            AnalyticsHelper.logEvent("MAM", "MamStateChange", analyticsBundle);

            logger.debug1("Send App Locked event");
            AuthSDK.sendEvent("AppLocked");
        }
    }

    /**
     * Mirror of onAppLocked: acts only on a change from locked to unlocked, and sends the event
     * every time when state is null.
     */
    private void onAppUnlocked() {

        if (state == null) {
            logger.debug1("Failed to retrieve App Unlocked State");
            AuthSDK.sendEvent("AppUnlocked");
            return;
        }

        if (state.isAppLocked) {
            state.isAppLocked = false;

            boolean stateSaved = state.save(context);
            if (!stateSaved) {
                logger.warning("Failed to save App Unlocked State");
            }

            // Notify Analytics about state change
            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString("IsLocked", "false");
            AnalyticsHelper.logEvent("MAM", "MamStateChange", analyticsBundle);

            logger.debug1("Send App Unlocked event");
            AuthSDK.sendEvent("AppUnlocked");
        }

    }
    /*******************************************
     * Package
     ******************************************/

    public Bundle getTranslatedUrl2(Context context, String intraNetUrl, boolean enrolledWithCWA, boolean staTicketBased) {
        // The methods from here on either forward to the chosen client or wrap its callbacks so
        // that manager state is updated before the caller's callback runs.
        return this.getClient().getTranslatedUrl(context, intraNetUrl, enrolledWithCWA, staTicketBased);
    }

    public Bundle getCert2(Context context, boolean refresh) {
        return this.getClient().getCert(context, refresh);
    }

    public Bundle revokeCert2(Context context, boolean preserveExisting, String userName) {
        return this.getClient().revokeCert(context, preserveExisting, userName);
    }

    public String filterAuthEvent(String eventId) {
        // Reads the client field directly; getClient returns the same field.
        return this.client.authEventFilter(eventId);
    }

    public List<String> getAgFqdnList(Context context) {
        return this.getClient().getAGFQDNList(context);
    }

    public void login2(Context context, Handler handler) {
        this.getClient().login(context, new Messenger(handler));
    }

    public void enroll2(final Context context, final Handler handler, final MamSdkCallback callback) {
        logger.enter("enroll");
        // Reads args.deviceToken with no null check, so args must have loaded. The caller's
        // handler is also passed to the client here.
        this.getClient().enroll(context, handler, this.args.deviceToken, new MamSdkCallback() {
            public void onSuccess(MamSdkResults results) {
                logger.info("enroll: success, " + results.enrollmentConfig);
                // A failed save of EnrollmentConfig is only logged; the state is still updated and
                // success is still reported.
                if (!results.enrollmentConfig.save(context)) {
                    logger.critical("Failed to save EnrollmentConfig after enrollment!");
                }

                //Save all initial resources
                MamManager.this.state.resourceList = results.enrollmentConfig.getResources();
                MamManager.this.state.resourcesListTimestamp = System.currentTimeMillis();

                //Save all initial clientProperties
                MamManager.this.state.clientProperties.putAll(results.enrollmentConfig.getClientProperties());
                MamManager.this.state.clientPropertiesTimestamp = System.currentTimeMillis();

                if (!MamManager.this.state.save(context)) {
                    logger.warning("Failed to save MAM State");
                }

                // The caller's callback runs only after the state has been updated and saved.
                MamCallbackDispatcher.dispatch(handler, callback, results);
            }

            public void onFailure(MamSdkResults results) {
                logger.warning("enroll: failure, " + results);
                MamCallbackDispatcher.dispatch(handler, callback, results);
            }
        });

        logger.exit("enroll");
    }

    public boolean startSTATicketActivity(Activity activity, int requestCode) {
        // Returns the client's boolean result unchanged.
        return getClient().startSTATicketActivityForResult(activity, requestCode);
    }

    public List<String> getFeatureFlags(Context context) {
        Map<String, FeatureFlagStatus> featureFlags = FeatureFlagAPI.getFeatureFlags(context);
        // Only the flag names are published; their FeatureFlagStatus values are dropped.
        return new ArrayList<>(featureFlags.keySet());
    }

    public void authenticateToGateway2(final Context context, final Handler handler, final MamSdkCallback callback) {
        // The handler is not passed to the client; it is used only to dispatch to the caller. Both
        // outcomes re-check the lock first.
        this.getClient().authenticateToGateway(context, new MamSdkCallback() {
            public void onSuccess(MamSdkResults results) {
                logger.debug1("Authenticate to Gateway is successful!");
                MamManager.this.checkAppLocked();
                MamCallbackDispatcher.dispatch(handler, callback, results);
            }

            public void onFailure(MamSdkResults results) {
                logger.error("Authenticate to Gateway is failed!");
                MamManager.this.checkAppLocked();
                MamCallbackDispatcher.dispatch(handler, callback, results);
            }
        });
    }

    public String getUserName(Context context) {
        return this.client.getUserName(context);
    }

    public void refreshPolicies2(final Context context, final Handler handler, final MamSdkCallback callback)
    {
        this.getClient().refreshPolicies(context, new MamSdkCallback() {
            public void onSuccess(MamSdkResults results) {
                // A success without policies keeps the current ones but still clears
                // policiesExpired, which can unlock the app.
                if (results.policies != null) {
                    MamManager.this.policies = results.policies;
                    // Persisting lets the next getInstance load these policies through ConfigAPI.
                    ConfigAPI.getInstance().putPolicies(context, MamManager.this.policies);
                }

                MamManager.this.policiesExpired = false;
                MamManager.this.checkAppLocked();
                MamCallbackDispatcher.dispatch(handler, callback, results);
            }

            public void onFailure(MamSdkResults results) {
                // On failure the expiry is recomputed from the policies already held, so a failed
                // refresh locks only once those have actually expired.
                MamManager.this.checkPoliciesExpired();

                MamManager.this.checkAppLocked();
                MamCallbackDispatcher.dispatch(handler, callback, results);
            }
        });
    }

    public void refreshClientProperties2(final Context context, final Handler handler, final MamSdkCallback callback) {
        this.getClient().refreshClientProperties(context, new MamSdkCallback() {
            public void onSuccess(MamSdkResults results) {
                // Non-null results replace the properties entirely. The timestamp is reset even
                // when no properties came back.
                if (results.properties != null) {
                    MamManager.this.state.clientProperties.clear();
                    MamManager.this.state.clientProperties.putAll(results.properties);
                }

                MamManager.this.state.clientPropertiesTimestamp = System.currentTimeMillis();
                MamManager.this.state.save(context);
                MamCallbackDispatcher.dispatch(handler, callback, results);
            }

            public void onFailure(MamSdkResults results) {
                //If refresh fails, move the timestamp so the properties expire one day from now
                Policies policies = ConfigAPI.getInstance().getPolicies(context);
                if (policies != null) {
                    // Sets the timestamp to now minus ResourceExpiration plus one day. Example:
                    // with a seven-day ResourceExpiration, the timestamp looks six days old,
                    // leaving one day under that expiration.
                    MamManager.this.state.clientPropertiesTimestamp = System.currentTimeMillis() - policies.getPolicyValueAsLong("ResourceExpiration") + TimeUnit.DAYS.toMillis(1);
                }

                MamCallbackDispatcher.dispatch(handler, callback, results);
            }
        });
    }

    public void refreshResources2(final Context context, final Handler handler, final MamSdkCallback callback) {
        // If a refresh is already running, this returns at once and the callback is never called.
        if (resourcesSemaphore.tryAcquire()) {
            getClient().refreshResources(context, new MamSdkCallback() {
                public void onSuccess(MamSdkResults results) {
                    // The permit is released first, so a later call can start even if the rest of
                    // this callback throws.
                    resourcesSemaphore.release();
                    resourcesExpired = false;
                    // Takes results.policies as it is and clears both expiry flags before the lock
                    // is re-checked.
                    policies = results.policies;
                    policiesExpired = false;
                    // results.resources may be absent, so the list and its timestamp are updated
                    // only when it is present.
                    if (results.resources != null) {
                        state.resourceList = results.resources.resources;
                        state.resourcesListTimestamp = System.currentTimeMillis();
                    }
                    state.save(context);
                    // The current resource list is pushed to secure storage even when this result
                    // had none.
                    SecureStorageProvider.pushResourceList(context, state.resourceList);
                    checkAppLocked();
                    MamCallbackDispatcher.dispatch(handler, callback, results);
                }

                public void onFailure(MamSdkResults results) {
                    resourcesSemaphore.release();
                    // Only the resource expiry is recomputed on failure; policiesExpired keeps its
                    // earlier value.
                    checkResourcesExpired();
                    checkAppLocked();
                    MamCallbackDispatcher.dispatch(handler, callback, results);
                }
            });
        }
    }

    public String getCemServerFqdn() {
        String cemServerFQDN = state.cemServerFQDN;
        // Null becomes an empty string, so callers never get null; state itself must be non-null.
        if (cemServerFQDN == null)
            cemServerFQDN = "";
        return cemServerFQDN;
    }

    public void refreshSTATicket2(final Context context, final Handler handler, final MamSdkCallback callback) {
        this.getClient().refreshSTATicket(context, new MamSdkCallback() {
            public void onSuccess(MamSdkResults results) {
                // The new ticket is saved through ConfigAPI so getStaTicket and later launches see
                // it.
                MamManager.this.appState.setStaTicket(results.staTicket);
                ConfigAPI.getInstance().putAppState(context, MamManager.this.appState);
                MamCallbackDispatcher.dispatch(handler, callback, results);
            }

            public void onFailure(MamSdkResults results) {
                // On failure the stored ticket is cleared to an empty string, not left stale.
                MamManager.this.appState.setStaTicket("");
                ConfigAPI.getInstance().putAppState(context, MamManager.this.appState);
                MamCallbackDispatcher.dispatch(handler, callback, results);
            }
        });
    }

    public Map<String, String> getClientProperties() {
        // A copy, so callers cannot change the stored properties.
        return new HashMap<String, String>(state.clientProperties);
    }

    public void unenroll2(final Context context, final Handler handler, final MamSdkCallback callback) {
        logger.enter("unenroll");
        // Unlike the other wrappers, this posts to the handler directly, so handler must be
        // non-null.
        getClient().unenroll(context, handler, new MamSdkCallback() {
            private static void notifySuccess(MamSdkCallback callback, MamSdkResults results) {
                callback.onSuccess(results);
            }

            private static void notifyFailure(MamSdkCallback callback, MamSdkResults results) {
                callback.onFailure(results);
            }

            @Override
            public void onSuccess(MamSdkResults results) {
                logger.info("Unenroll success!");
                // Success resets all MAM state, including the client type, expiry timestamps and
                // lock flag; the client field is left as it is.
                state = new MamState();
                state.save(context);
                handler.post(() -> notifySuccess(callback, results));
            }

            @Override
            public void onFailure(MamSdkResults results) {
                logger.warning("Unenroll failed");
                handler.post(() -> notifyFailure(callback, results));
            }
        });
        logger.exit("unenroll");
    }

    public GatewayConfiguration getGatewayConfiguration() {
        // Null when no args were loaded.
        return (args != null) ? args.gatewayConfiguration : null;
    }

    void runPollTask(Context context) {
        // Returns without rescheduling, which stops the loop.
        if (discarded) {
            logger.info("Poll task: expiring in discarded instance");
            return;
        }

        try {
            logger.detail("Poll task: syncing state");
            // A failed sync is only logged; the lock check and refreshes below still run.
            if (!client.syncState(context)) {
                logger.warning("Poll task: failed to sync state");
            }
            checkAppLocked();

            if (FeatureFlagAPI.isExpired(context)) {
                refreshFeatureFlags(context);
            }

            // Only MAM_SERVICES clients refresh here, and at most one item per poll, in the order
            // resources, then policies, then properties. Example: if both resources and policies
            // have expired, only resources refresh; checkPoliciesExpired is not evaluated, and a
            // successful resource refresh clears policiesExpired as well.
            if (client.getClientType() == MamState.MAMClientType.MAM_SERVICES) {
                if (checkResourcesExpired()) {
                    logger.warning("Poll task: Resources have expired... launching refresh task");
                    refreshResourcesTask(context);
                } else if (checkPoliciesExpired()) {
                    logger.warning("Poll task: Policies have expired... launching refresh task");
                    refreshPoliciesTask(context);
                } else if (hasClientPropertiesExpired()) {
                    logger.warning("Poll task: Properties have expired... launching refresh task");
                    refreshClientPropertiesTask(context);
                }
            }
        } catch (Exception ex) {
            logger.error("Poll task: Failed with exception: " + ex.getMessage(), ex);
        } finally {
            // Runs on every path except the early discarded return.
            schedulePoll(context);
        }
    }

    public void refreshFeatureFlags(Context context) {
        // Identity comes from the client; the client type and the enterprise profile type are
        // passed by their enum names.
        FeatureFlagAPI.refreshFeatureFlags(
                context,
                getClient().getFeatureFlagsIdentityBundle(context),
                getClientType2().name(),
                EnterpriseProfileResolver.resolveProfile(context).getProfileType().name()
        );

        // Publishes the flag names right after the refresh call returns.
        CoreSdk.notifyEvent("features", getFeatureFlags(context));
    }

    public MamState.MAMClientType getClientType2() {
        return this.getClient().getClientType();
    }

    void refreshPoliciesTask(final Context context) {
        // With a null handler, how results are delivered depends on MamCallbackDispatcher. This
        // outer callback runs after refreshPolicies2 has already stored and persisted the
        // policies.
        refreshPolicies2(context, null, new MamSdkCallback() {
            public void onSuccess(MamSdkResults results) {
                if (results.policies != null) {
                    MamManager.this.policies = results.policies;
                    logger.info("Successfully refreshed " + MamManager.this.policies.getPoliciesHashMap().size() + " policies");

                    Bundle analyticsBundle = new Bundle();
                    analyticsBundle.putString("MamRefresh", "policies");
                    AnalyticsHelper.logEvent("MAM", "MamRefresh", analyticsBundle);

                    // Subscribers are notified only when new policies arrived.
                    CoreSdk.notifyEvent("policies", results.policies.getPoliciesHashMap());
                }
            }

            public void onFailure(MamSdkResults results) {
                logger.warning("Policy refresh failed");
            }
        });
    }

    public Policies getPolicies2() {
        return this.policies;
    }

    void refreshClientPropertiesTask(final Context context) {
        refreshClientProperties2(context, null, new MamSdkCallback() {
            public void onSuccess(MamSdkResults results) {
                if (results.properties != null) {
                    // Stores the results map itself, replacing the copy made in
                    // refreshClientProperties2, and stamps and saves again.
                    MamManager.this.state.clientProperties = results.properties;
                    MamManager.this.state.clientPropertiesTimestamp = System.currentTimeMillis();
                    logger.info("Successfully refreshed " + results.properties.size() + " clientProperties");
                    MamManager.this.state.save(context);

                    Bundle analyticsBundle = new Bundle();
                    analyticsBundle.putString("MamRefresh", "clientProperties");
                    AnalyticsHelper.logEvent("MAM", "MamRefresh", analyticsBundle);

                    // Subscribers receive a copy from getClientProperties.
                    CoreSdk.notifyEvent("properties", MamManager.this.getClientProperties());
                }
            }

            public void onFailure(MamSdkResults results) {
                logger.warning("ClientProperties refresh failed");
            }
        });
    }

    void refreshResourcesTask(final Context context) {
        // If a refresh is already holding the semaphore, this poll's request is dropped and this
        // callback never runs.
        refreshResources2(context, null, new MamSdkCallback() {
            @Override
            public void onSuccess(MamSdkResults results) {
                if (results.policies != null) {
                    policies = results.policies;
                    logger.info("Successfully refreshed " + policies.getPoliciesHashMap().size() + " policies");
                }
                // Repeats the list and timestamp update from refreshResources2 so that it can log,
                // report analytics and notify subscribers.
                if (results.resources != null) {
                    MamManager.this.state.resourceList = results.resources.resources;
                    MamManager.this.state.resourcesListTimestamp = System.currentTimeMillis();
                    logger.info("Successfully refreshed " + results.resources.resources.size() + " resources");
                    MamManager.this.state.save(context);

                    Bundle analyticsBundle = new Bundle();
                    analyticsBundle.putString("MamRefresh", "resources");
                    AnalyticsHelper.logEvent("MAM", "MamRefresh", analyticsBundle);

                    CoreSdk.notifyEvent("resources", getPackageIds());
                }
            }

            public void onFailure(MamSdkResults results) {
                logger.warning("Failed to refresh resources...");
            }
        });
    }


    /**
     * Returns a copy; state.resourceList must be non-null.
     */
    public List<Resource> getResources()
    {
        return new ArrayList<>(state.resourceList);
    }

    public void syncState2(Context context) {
        // The sync result is ignored, unlike in runPollTask.
        this.getClient().syncState(context);
    }

    public String getStaTicket() {
        // Empty after a failed STA ticket refresh.
        return appState.getStaTicket();
    }

    /**
     * Synchronized, so only one check-and-refresh runs at a time on this instance. A cached
     * configuration is refreshed when it is null, past its expiration, or its cookie is invalid.
     */
    public synchronized TunnelConfiguration getTunnelConfiguration() {
        logger.exit("getTunnelConfiguration");
        TunnelConfiguration tunnelConfiguration = getClient().loadTunnelConfiguration(context);
        if (tunnelConfiguration == null || tunnelConfiguration.getExpiration() < System.currentTimeMillis() || !tunnelConfiguration.isValidCookie()) {
            logger.info("TunnelConfiguration null or expired, refreshing...");
            try {
                tunnelConfiguration = getClient().refreshTunnelConfiguration(context);
            } catch (MamSdkException ex) {
                logger.warning("Failed to refresh TunnelConfiguration");
            }
            if (tunnelConfiguration != null) {
                // expiration is adjusted if it is not set by mamClient
                if (tunnelConfiguration.getExpiration() == 0L) {
                    // A zero expiration becomes three days from now, for example now plus
                    // 259,200,000 ms.
                    tunnelConfiguration.setExpiration(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3));
                }
                // Saved so that the next call's load can return it without refreshing.
                getClient().saveTunnelConfiguration(context, tunnelConfiguration);
            } else {
                logger.warning("Failed to get TunnelConfiguration");
            }
        }
        logger.exit("getTunnelConfiguration", tunnelConfiguration);
        return tunnelConfiguration;
    }

    public String getConfiguredUserName() {
        // Null when no args were loaded.
        return (args != null) ? args.userName : null;
    }

    public boolean isAppLocked() {
        logger.debug10("MamState: " + state + " PoliciesExpired: " + policiesExpired);
        // Reads the saved lock flag and does not re-evaluate expiry; null state counts as
        // unlocked.
        return this.state != null && this.state.isAppLocked;
    }

    public boolean isEnrolled() {
        // The same check as isManaging2; the two differ only in logging.
        boolean enrolled = client.isManaging();
        logger.exit("isMAMEnrolled", enrolled);
        return enrolled;
    }

    public boolean isManaging2() {
        return this.getClient().isManaging();
    }
}
