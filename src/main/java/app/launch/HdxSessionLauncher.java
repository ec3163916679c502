/*
 * Builds and starts the intent that opens a remote session activity, from an ICA file, a resource,
 * a lease or a command line. The store-based paths look up the store input by identifier, fill
 * intent extras from the store and hand off to startSession. startSession adds analytics and
 * non-UI settings, then either routes through the multi-window helper or starts the activity
 * directly. The shared instance's one field, targetActivityClass, is set by
 * selectLauncherActivity, so each path that builds its intent from that field calls it first.
 * Launch methods return 0 once a start is handed off and -1 on the failures they check.
 */
package app.launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import display.DeviceUtils;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.storage.PreferencesStorage;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.smartcard.BtReaderProbe;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.autoconfig.WorkspaceNonUISettings;
import com.pelvaro.client.Receiver.util.autoconfig.WorkspaceNonUISettingsKt;
import com.pelvaro.hdx.client.capability.DeviceEdgeCase;
import com.pelvaro.hdx.client.gui.ReceiverViewActivity;
import com.pelvaro.hdx.client.gui.launcherActivity.HDXEngineLauncherActivity;
import com.pelvaro.hdx.client.gui.launcherActivity.HDXRVALauncherActivity;

import lease.launch.LeaseLaunchInfo;

import multiwindow.LaunchHelper;

import analytics.AnalyticsTracker;

import launcher.ActivityLauncher;

import app.featureflag.FeatureFlags;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HdxSessionLauncher implements SessionLauncher, MultiWindowHandler {
    /**
     * Launcher activity chosen by the latest selectLauncherActivity call. It starts null, and
     * because the instance is shared, a later call for another store replaces it for every caller.
     */
    private Class<?> targetActivityClass;

    private HdxSessionLauncher() {
    }

    /**
     * Holder idiom: the JVM creates INSTANCE lazily and only once, the first time getInstance
     * touches this class, with no explicit locking.
     */
    private static class InstanceHolder {
        static final HdxSessionLauncher INSTANCE = new HdxSessionLauncher();
    }

    public static HdxSessionLauncher getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static void startActivityWithIntent(Activity activity, Intent intent) {
        ActivityLauncher.startActivity(activity, intent);
    }

    @Override
    public boolean handleSession(
        LaunchHost launchHost,
        Context context,
        String iciURI,
        boolean isApp,
        Runnable fallbackCallback
    ) {
        // The returned flag tells launchMultiWindow whether it must run the fallback itself.
        return LaunchHelper.launch(
            context,
            iciURI,
            isApp,
            fallbackCallback,
            launchHost.getSuccessAction(),
            launchHost.getFailureAction()
        );
    }

    @Override
    public boolean isMultiWindowSupported(Activity activity, Configuration config) {
        // All three must hold: the multi-window flag, a desktop-mode configuration, and an
        // activity that is a LaunchHost. launchMultiWindow casts to LaunchHost without checking
        // again.
        if (!FeatureFlags.getInstance().isMultiWindowEnabled()) {
            return false;
        }
        if (!DeviceUtils.isSamsungDesktopMode(config)) {
            return false;
        }
        return activity instanceof LaunchHost;
    }

    @Override
    public int launchFromIcaFile(Activity launchContext, String icaFile, String clientKeyName) {
        // Always targets ReceiverViewActivity, whatever targetActivityClass holds. It skips the
        // store lookup and multi-window routing and returns 0 once the start is requested.
        Intent launchIntent = new Intent(launchContext.getApplicationContext(), ReceiverViewActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.putExtra("IntentKeyIcaFile", icaFile);
        launchIntent.putExtra("ClientKey", clientKeyName);
        launchIntent.putExtra("AutoICALaunch", true);
        putNonUiSettings(launchIntent);
        ActivityLauncher.startActivity(launchContext, launchIntent);
        return 0;
    }

    @Override
    public int launchResource(
        Activity launchContext,
        String icaFilePayload,
        String launchSourceId,
        Resource.ResourceType resourceType,
        long sessionCreateConfigTime
    ) {
        // Must run before getSessionActivityClass below, because it sets the field the intent
        // targets.
        selectLauncherActivity(launchSourceId);

        IStoreRepository.StoreInput storeInput = DependencyFactory.createStoreRepository()
            .getStoreInput(launchSourceId);
        // With no store under this id there is no client key or store flags, so the launch stops
        // with -1 before any intent is built.
        if (storeInput == null) {
            AppLog.error(
                "HDXEngine",
                "launchSession - null storeWrapper object, not launching session"
            );
            return -1;
        }

        Context appContext = launchContext.getApplicationContext();
        Class<?> sessionActivityClass = getSessionActivityClass();
        Intent launchIntent = new Intent(appContext, sessionActivityClass);
        if (storeInput.getStore().isAggregated()) {
            launchIntent.putExtra("IsCloudStore", true);
        }
        // Most devices reuse an existing activity through CLEAR_TOP, while the special-case device
        // opens a new adjacent task. startSession may replace these flags again when multi-window
        // applies.
        if (!DeviceEdgeCase.isZebraWorkstation(appContext)) {
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            launchIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    | Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT
            );
        }

        launchIntent.putExtra("IntentKeyIcaFile", icaFilePayload);
        putTimingExtras(launchIntent, sessionCreateConfigTime);
        // Smart card service is flagged only when the probe reports a reader and the store is
        // secure; if either is false, the flag is false.
        boolean scServiceDetected =
            BtReaderProbe.getInstance().isReaderPresent(launchContext)
                && storeInput.getStore().isSecure();
        launchIntent.putExtra("ScServiceDetected", scServiceDetected);
        // Screen capture is marked disabled exactly when the store requires authentication.
        launchIntent.putExtra(
            "DisabledScreenCapture",
            storeInput.getStore().isRequiresAuth()
        );
        launchIntent.putExtra(
            "ClientKey",
            storeInput.getStore().getAddress()
        );
        launchIntent.putExtra("StoreId", FeatureFlags.getStoreId(appContext));
        return startSession(launchContext, storeInput, launchIntent, launchSourceId, resourceType);
    }

    @Override
    public int launchWithLease(
        Activity launchActivity,
        String iciFile,
        String storeName,
        LeaseLaunchInfo leaseLaunchInfo,
        Resource.ResourceType resourceType
    ) {
        selectLauncherActivity(storeName);
        // Same lookup and -1 result as launchResource, but this path adds no timing extras.
        IStoreRepository.StoreInput storeInput = DependencyFactory.createStoreRepository().getStoreInput(storeName);
        if (storeInput == null) {
            AppLog.error(
                "HDXEngine",
                "launchSession - null storeWrapper object"
            );
            return -1;
        }

        Intent launchIntent = new Intent(
            launchActivity.getApplicationContext(),
            targetActivityClass
        );
        // A fixed CLEAR_TOP with no device-specific choice; multi-window routing in startSession
        // can still replace it.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        launchIntent.putExtra("IntentKeyIcaFile", iciFile);
        launchIntent.putExtra(
            "ClientKey",
            storeInput.getStore().getAddress()
        );
        launchIntent.putExtra(
            "DisabledScreenCapture",
            storeInput.getStore().isRequiresAuth()
        );

        // Lease data is serialized before the session starts. A JSON failure returns -1, and no
        // activity is launched.
        try {
            putLeaseInfo(launchIntent, leaseLaunchInfo);
        } catch (JSONException e) {
            AppLog.error(
                "HDXEngine",
                "JSONException when generate lease info."
            );
            return -1;
        }
        return startSession(launchActivity, storeInput, launchIntent, storeName, resourceType);
    }

    @Override
    public int launchFromResource(
        Activity launchContext,
        Resource resource,
        String storeIdentifier,
        Resource.ResourceType resourceType,
        long sessionCreateConfigTime
    ) {
        // The type name carries the ICA file text. When the secure preference is set and the text
        // is present, a client name line is injected, so a null type name reaches the null check
        // below.
        String iciFileString = resource.getTypeName();
        PreferencesStorage preferences = new PreferencesStorage(launchContext);

        if (preferences.isSecure() && iciFileString != null) {
            iciFileString = injectClientName(iciFileString, preferences);
        }

        if (iciFileString == null) {
            AppLog.info(
                "HDXEngine",
                "ica file empty for Resource:" + resource.toString()
            );
            return -1;
        }
        // The event is tracked only once ICA text exists. It is sent before launchResource, which
        // repeats the store lookup and can still return -1.
        AnalyticsTracker.getInstance().trackEvent(
            "Source_of_Session_launch",
            "Source_of_Session_Launch",
            "Workspace_App_Source"
        );
        return launchResource(
            launchContext,
            iciFileString,
            storeIdentifier,
            resourceType,
            sessionCreateConfigTime
        );
    }

    @Override
    public int launchWithCommandLine(
        Activity launchActivity,
        String iciFile,
        String storeName,
        String longCommandLine,
        Resource.ResourceType resourceType,
        long sessionCreateConfigTime
    ) {
        selectLauncherActivity(storeName);

        IStoreRepository.StoreInput storeInput = DependencyFactory.createStoreRepository()
            .getStoreInput(storeName);
        if (storeInput == null) {
            AppLog.error(
                "HDXEngine",
                "launchSession - null storeWrapper object, not launching session"
            );
            return -1;
        }

        Intent launchIntent = new Intent(
            launchActivity.getApplicationContext(),
            targetActivityClass
        );
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        launchIntent.putExtra("IntentKeyIcaFile", iciFile);
        launchIntent.putExtra(
            "ClientKey",
            storeInput.getStore().getAddress()
        );
        putTimingExtras(launchIntent, sessionCreateConfigTime);
        launchIntent.putExtra(
            "DisabledScreenCapture",
            storeInput.getStore().isRequiresAuth()
        );
        // The long command line passes through unchanged for the session activity.
        launchIntent.putExtra("LongCommandLine", longCommandLine);
        return startSession(launchActivity, storeInput, launchIntent, storeName, resourceType);
    }

    /**
     * Returns the last choice made by selectLauncherActivity, or null if it has not run yet.
     */
    Class<?> getSessionActivityClass() {
        return targetActivityClass;
    }

    String injectClientName(String iciFileString, PreferencesStorage preferences) {
        StringBuilder iciFile = new StringBuilder(iciFileString);
        // For "[WFClient]\nAddress=a", indexOf gives 0, so the insert point is 0 + 10 + 1 = 11,
        // giving "[WFClient]\nClientName = id\nAddress=a".
        int startOfClientSettings = iciFileString.indexOf("[WFClient]");
        String clientNameValue = preferences.getDeviceId();
        // A missing or empty device id is written as the literal text "null", so the line is
        // always added.
        if (clientNameValue == null || clientNameValue.isEmpty()) {
            clientNameValue = "null";
        }
        String clientNameLine = "ClientName = " + clientNameValue + "\n";
        // Insert after the "[WFClient]" header (10 chars) and its line break
        iciFile.insert(startOfClientSettings + 10 + 1, clientNameLine);
        return iciFile.toString();
    }

    void launchInWindowMode(
        MultiWindowHandler handler,
        Activity launchContext,
        Configuration config,
        Intent launchIntent,
        Resource.ResourceType resourceType,
        Runnable fallbackCallback
    ) {
        // When multi-window does not apply, the fallback, which in startSession starts the
        // activity, runs directly.
        if (handler.isMultiWindowSupported(launchContext, config)) {
            launchMultiWindow(
                handler,
                launchContext,
                launchIntent,
                resourceType,
                fallbackCallback
            );
        } else {
            runDirect(fallbackCallback);
        }
    }

    void launchMultiWindow(
        MultiWindowHandler handler,
        Activity launchContext,
        Intent launchIntent,
        Resource.ResourceType resourceType,
        Runnable fallbackCallback
    ) {
        // setFlags replaces flags set earlier, such as CLEAR_TOP, so here the session always opens
        // in a new adjacent task.
        launchIntent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT
        );
        launchIntent.putExtra("isMultiWindow", true);
        // Reads back the extra the launch paths set earlier, so the ICA text must already be in
        // the intent.
        String icaFile = launchIntent.getStringExtra("IntentKeyIcaFile");
        // A null or non-application type is launched as not an app.
        boolean isAppResource = (resourceType == Resource.ResourceType.APPLICATION);
        // The cast relies on isMultiWindowSupported having confirmed the activity is a LaunchHost.
        LaunchHost launchHost = (LaunchHost) launchContext;

        boolean handledSession = handler.handleSession(
            launchHost,
            launchContext,
            icaFile,
            isAppResource,
            fallbackCallback
        );
        // If the helper declines, the fallback starts the activity the normal way.
        if (!handledSession) {
            fallbackCallback.run();
        }
    }

    void runDirect(Runnable fallbackCallback) {
        fallbackCallback.run();
    }

    int startSession(
        Activity launchContext,
        IStoreRepository.StoreInput storeInput,
        Intent launchIntent,
        String launchSourceId,
        Resource.ResourceType resourceType
    ) {
        // A null type leaves the extra out rather than storing a null string.
        if (resourceType != null) {
            launchIntent.putExtra(
                "IcaResourceType",
                resourceType.toString()
            );
        }

        FeatureFlags featureFlags = FeatureFlags.getInstance();
        // Comparing with Boolean.TRUE makes a null flag result count as disabled.
        boolean isAnalyticsEnabled =
            featureFlags.isEnabled(R.string.rfandroid_analytics_ws, launchSourceId) ==
            Boolean.TRUE;
        // The StoreFrontStore cast relies on the store-type test in this same condition.
        if (isAnalyticsEnabled
                && storeInput.getStore().getStoreType() == Store.StoreType.CITRIX_STOREFRONT) {
            launchIntent.putExtra(
                "IntentKeySrId",
                storeInput.getStore().getFriendlyName()
            );
            launchIntent.putExtra(
                "isCasEnabledStore",
                ((StoreFrontStore) storeInput.getStore()).hasCasServiceUri()
            );
        }

        // Every launch, including launchFromIcaFile, carries the non-UI settings.
        putNonUiSettings(launchIntent);

        // The lambda is the direct start of the finished intent. It runs when multi-window does
        // not apply or the helper returns false. 0 is returned without waiting for the outcome.
        launchInWindowMode(
            this,
            launchContext,
            launchContext.getApplicationContext().getResources().getConfiguration(),
            launchIntent,
            resourceType,
            () -> {
                startActivityWithIntent(launchContext, launchIntent);
            }
        );

        return 0;
    }

    void putLeaseInfo(Intent intent, LeaseLaunchInfo leaseLaunchInfo) throws JSONException {
        JSONObject leaseInfo = new JSONObject();
        String epk = leaseLaunchInfo.getPublicKey();
        String gct = leaseLaunchInfo.getGateConnectionToken();
        String transactionId = leaseLaunchInfo.getTransactionId();
        // The log records only lengths, never the key, token or id values. A null token logs as
        // length 0.
        int gctLength = gct != null ? gct.length() : 0;
        AppLog.debug(
            "HDXEngine",
            String.format(
                Locale.US,
                "Size of the string length, epk: %d, gct: %d, transactionId: %d",
                epk.length(),
                gctLength,
                transactionId.length()
            )
        );
        leaseInfo.put(
            "EndPointPublicKey",
            leaseLaunchInfo.getPublicKey()
        );
        leaseInfo.put(
            "GatewayConnectionTicket",
            leaseLaunchInfo.getGateConnectionToken()
        );
        leaseInfo.put("TransactionId", leaseLaunchInfo.getTransactionId());
        leaseInfo.put(
            "launchPreference",
            leaseLaunchInfo.getLaunchPreference()
        );
        leaseInfo.put(
            "cloudOffline",
            leaseLaunchInfo.getCloudOffline()
        );
        leaseInfo.put("customerId", leaseLaunchInfo.getCustomerId());
        leaseInfo.put(
            "connLeaseLaunchStartTime",
            leaseLaunchInfo.getConnLeaseLaunchStartTime()
        );
        leaseInfo.put("clxmtpTime", leaseLaunchInfo.getClxmtpTime());
        leaseInfo.put(
            "resourceType",
            leaseLaunchInfo.getResourceType()
        );
        leaseInfo.put(
            "connectionType",
            leaseLaunchInfo.getConnectionType()
        );
        leaseInfo.put(
            "resolutionType",
            leaseLaunchInfo.getResolutionType()
        );
        leaseInfo.put("launchType", leaseLaunchInfo.getLaunchType());
        leaseInfo.put("vsrStatus", leaseLaunchInfo.getVsr());
        // The whole lease object travels as one JSON text extra.
        intent.putExtra("IntentShield", leaseInfo.toString());
    }

    void putTimingExtras(Intent launchIntent, long sessionCreateConfigTime) {
        // A config time of 1000 ms and a current time of 1250 ms store 1000 in StartSCCD and 250
        // in IFDCD. Both are epoch milliseconds, as Date.getTime returns.
        launchIntent.putExtra("StartSCCD", sessionCreateConfigTime);
        launchIntent.putExtra(
            "IFDCD",
            new Date().getTime() - sessionCreateConfigTime
        );
    }

    public void putNonUiSettings(Intent launchIntent) {
        // The policy value is sent as the string "true" or "false", not as a boolean extra.
        launchIntent.putExtra(
            "ApplyConfigStorePolicies",
            String.valueOf(WorkspaceNonUISettingsKt.shdApplyConfigStorePolicies())
        );
        WorkspaceNonUISettings.Companion companion = WorkspaceNonUISettings.Companion;
        // Both the default and the current settings maps go with the intent.
        launchIntent.putExtra(
            "NON_UI_SETTINGS_DEFAULTS",
            companion.getDefaultValForNonUISettingsMap()
        );
        launchIntent.putExtra(
            "NonUIConfigServiceSettings",
            companion.getCurrentNonUISettingsMap()
        );
    }

    void selectLauncherActivity(String storeIdentifier) {
        boolean isKioskMode = AndroidUtil.isInLockTaskMode();
        AppLog.info(
            "HDXEngine",
            "Is app running in kiosk mode: " + isKioskMode
        );
        FeatureFlags featureFlags = FeatureFlags.getInstance();
        // The engine launcher needs all of these: not in lock-task mode, the device check passes,
        // a test build, and the flag on for this store. The && chain stops at the first failing
        // test.
        boolean isEngineTestFlagOn = !isKioskMode
            && AndroidUtil.isChromeOsDevice(CitrixApplication.getApplication().getContext())
            && AndroidUtil.isTestBuild()
            && featureFlags.isEnabled(
                    R.string.rfandroid_3880_common_session_manager,
                    storeIdentifier
                ).booleanValue();
        // For example, a kiosk session with the flag on fails the first test and gets
        // HDXRVALauncherActivity. With the flag off, any device gets ReceiverViewActivity.
        if (isEngineTestFlagOn) {
            targetActivityClass = HDXEngineLauncherActivity.class;
        } else if (
            featureFlags.isEnabled(
                R.string.rfandroid_3880_common_session_manager,
                storeIdentifier
            )
        ) {
            targetActivityClass = HDXRVALauncherActivity.class;
        } else {
            targetActivityClass = com.pelvaro.hdx.client.gui.ReceiverViewActivity.class;
        }
    }
}
