/*
 * Sets up the whole process at start and then tracks activities. onCreate sets the static instance
 * and context first, because later steps (token migration, feature flags, the ARC store listener)
 * read them back through getApplication and getContext, which throw until then. It then loads
 * dependency modules, starts SDKs and feature flags, picks the WebView data directory by process
 * name, and hands crash and analytics consent to a background thread. As lifecycle callback it
 * keeps a static map of registered activities to their foreground state, and as WorkManager
 * provider it supplies a default configuration.
 */
package com.pelvaro.client.Receiver.repository.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.webkit.WebView;

import androidx.multidex.MultiDexApplication;

import display.PipHelper;

import com.pelvaro.client.Receiver.common.CommonModules;
import com.pelvaro.client.Receiver.common.PendoSdkHelper;
import com.pelvaro.client.Receiver.contracts.PreferencesContract;
import com.pelvaro.client.Receiver.exceptions.CitrixApplicationException;
import com.pelvaro.client.Receiver.fcm.FCMModules;
import com.pelvaro.client.Receiver.fcm.NotificationBuilderHelper;
import com.pelvaro.client.Receiver.injection.CSSLSocketFactory;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.presenters.PresenterModules;
import com.pelvaro.client.Receiver.repository.android.aml.AMLCWASsoHelper;
import com.pelvaro.client.Receiver.repository.android.aml.AMLClientDependencyImpl;
import com.pelvaro.client.Receiver.repository.storage.StorageModules;
import com.pelvaro.client.Receiver.ui.UiModule;
import com.pelvaro.client.Receiver.ui.cloudmigration.MigrationModule;
import com.pelvaro.client.Receiver.ui.downloads.DownloadModule;
import com.pelvaro.client.Receiver.ui.fragments.preferences.KeyboardDisplayPreferences;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.LogManager;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.ReceiverHelper;
import com.pelvaro.client.Receiver.util.ArcDeviceChecker;
import com.pelvaro.client.Receiver.util.StoreShortcutHelper;
import com.pelvaro.client.Receiver.util.RepositoryAccessor;
import com.pelvaro.client.Receiver.util.EspressoHelper;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.baidu.BaiduHelper;
import com.pelvaro.hdx.client.gui.ReceiverConfigManager;
import com.pelvaro.sdk.core.api.CoreSdk;
import com.pelvaro.shield.crypto.CtxShieldCrypto;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import events.EventBus;
import events.PolicyEvents;
import app.rx.NoOpObserver;
import koin.context.KoinHolder;
import app.featureflag.FeatureFlagPrefs;
import nordevia.BriroTiaHolder;
import analytics.AnalyticsTracker;
import app.featureflag.FeatureFlags;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class CitrixApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks, androidx.work.Configuration.Provider {
    /**
     * Assigned in onCreate; getApplication throws CitrixApplicationException while it is still
     * null.
     */
    private static CitrixApplication instance;

    /**
     * Keys are only activities passed to registerActivity. Each value is null until the first
     * resume or stop, true after a resume and false after a stop, and the entry is removed on
     * destroy.
     */
    private static Map<Activity, Boolean> activityForegroundState = new HashMap<>();

    private CoreSdk coreSdk;
    private SharedPreferences preferences;

    private Context appContext;
    private Activity currentActivity;
    private boolean enabled = true;
    public static Context getAppContext(){
        return AppContextHolder.Companion.getAppContext();
    }

    /**
     * Returns null both for an activity that was never registered and for a registered one not yet
     * resumed or stopped. For example, register then resume gives true, and a later stop gives
     * false.
     */
    public static Boolean getActivityState(Activity activity) {
        return activityForegroundState.get(activity);
    }
    public static CitrixApplication getApplication() {
        if (null == instance) {
            throw new CitrixApplicationException("Application instance is NULL");
        }

        return instance;
    }

    private void createNotificationChannel(){
        NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        (new NotificationBuilderHelper(this)).createDefaultNotificationChannel(this,notificationManager);
    }

    /**
     * The auth SDK is initialized and given its client dependency before the helper moves the
     * token. This relies on onCreate having set instance and appContext already, or getApplication
     * and getContext would throw.
     */
    private void migrateAuthTokens() {
        com.pelvaro.sdk.auth.api.AuthSDK.initialize(this);
        com.pelvaro.sdk.auth.api.AuthSDK.setIAMLClientDependency(new AMLClientDependencyImpl());
        CitrixApplication application = getApplication();
        new AMLCWASsoHelper().migrateCwaTokenToAML(application.getContext());
    }

    private void initPendo() {
        PendoSdkHelper pendoSdkHelper = new PendoSdkHelper();
        pendoSdkHelper.initialize(this);
    }

    /**
     * Runs on the worker thread started in onCreate, so FirebaseApp is already initialized and
     * preferences is already loaded when it starts.
     */
    private void configureCrashReporting(boolean isPrivacySensitive) {
        // Collection is turned off if any one holds: the region flag, the flavor check, or a
        // usage-stats setting of exactly 0. Any other setting value turns it on.
        if (isPrivacySensitive || BaiduHelper.isBaiduFlavor() || ReceiverModule.createPreferencesPresenter().getIntSetting(PreferencesContract.SettingType.UsageStats) == 0) {
            // 不发送崩溃，禁用CRAshytics
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
            FirebaseApp.getInstance().setDataCollectionDefaultEnabled(false);
            AnalyticsTracker.getInstance().setCollectionEnabled(appContext, false);
        }
        else {
            // 正常发送，启用CRAshytics
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
            FirebaseApp.getInstance().setDataCollectionDefaultEnabled(true);
            AnalyticsTracker.getInstance().setCollectionEnabled(appContext, true);
            // Reached only when collection is on, so the one-time display settings report is sent
            // only with consent.
            sendDisplaySettingsEvent();
        }

        // Obtains the socket factory singleton on this worker thread, except when running under
        // Robolectric.
        if (!EspressoHelper.isRobolectric()) {
            CSSLSocketFactory.getInstance();
        }
    }

    private void initModules() {
        // PresenterModules is the only loader whose flag depends on state: true when KoinHolder
        // holds no application yet. Every other loader gets false.
        PresenterModules.loadModules(this, !Objects.nonNull(KoinHolder.getApplication()));
        StorageModules.loadModules(this, false);
        FCMModules.loadModules(this, false);

        CommonModules.loadModules(this, false);
        DownloadModule.loadModules(this, false);
        UiModule.loadModules(this, false);
        MigrationModule.loadMigrationModule(this, false);
    }

    private void sendDisplaySettingsEvent() {
        // Once the flag in CitrixAppData is true it is never reset here, so later launches skip
        // the report until that preference file is cleared.
        if (!preferences.getBoolean("isDisplaySettingsEventSent", false)) {
            KeyboardDisplayPreferences.reportDisplayOption(ReceiverModule.createPreferencesPresenter().getIntSetting(PreferencesContract.SettingType.DisplaySetting));
            preferences.edit().putBoolean("isDisplaySettingsEventSent", true).apply();
        }
    }

    public static void registerActivity(Activity activity) {
        // Adds the activity with a null state. Registering an activity that is already tracked
        // resets its last true or false to null.
        activityForegroundState.put(activity, null);
    }

    public Context getContext() {
        if (null == appContext) {
            throw new CitrixApplicationException("Application context is NULL");
        }
        return appContext;
    }

    public CoreSdk getCoreSdk() {
        return coreSdk;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Finds this process's name by matching myPid against the running app processes. Returns null
     * when context is null, when the list is null or empty, when no entry matches, or when the
     * lookup throws; an exception is logged and swallowed.
     */
    public String getProcessName(Context context) {
        if (context == null) return null;

        String name = null;

        try {
            ActivityManager manager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> list = manager.getRunningAppProcesses();
            if (list != null && !list.isEmpty()) {
                for (ActivityManager.RunningAppProcessInfo process : list) {
                    if (process.pid == android.os.Process.myPid()) {
                        name = process.processName;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            AppLog.info("Citrix", "ProcessName failed");
        }
        return name;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        AppLog.info("Citrix Application", "Activity " + activity.getClass() + "  is Created");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        AppLog.info("Citrix Application", "Activity " + activity.getClass() + " is destroyed");
        // Removing the entry here keeps the static map from holding destroyed activities.
        activityForegroundState.remove(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        AppLog.info("Citrix Application", "Activity " + activity.getClass() + "  is Paused");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        AppLog.info("Citrix Application", "Activity " + activity.getClass() + "  is Resumed");
        // Only registered activities change state; the same check applies in onActivityStopped.
        if (activityForegroundState.keySet().contains(activity)) {
            activityForegroundState.put(activity, true);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        AppLog.info("Citrix Application", "Activity " + activity.getClass() + " onActivitySaveInstanceState is called");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        AppLog.info("Citrix Application", "Activity " + activity.getClass() + "  is Started");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        AppLog.info("Citrix Application", "Activity " + activity.getClass() + "  is Stopped");
        if (activityForegroundState.keySet().contains(activity)) {
            activityForegroundState.put(activity, false);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The holder is filled first so the static getAppContext works for everything called later
        // in this method.
        AppContextHolder.Companion.init(this);
        appContext = getApplicationContext();
        ReceiverConfigManager.setContext(appContext);
        // Set before initModules and migrateAuthTokens, which reach the application through
        // getApplication.
        instance = this;

        coreSdk = CoreSdk.getInstance(this);
        coreSdk.loggingSetEnabled(true);
        // The app's logs go through the logger that masks secrets (AndroidLogger).
        LogManager.setUseDefaultLogger(false);

        initModules();
        migrateAuthTokens();
        UseCaseHandler.getInstance();

        initPendo();

        PipHelper.setAnyAppInPipMode(this, false);

        // Builds on the current thread policy and only adds permission for disk reads and writes.
        // The shared preferences load below and other startup I/O on this thread are therefore not
        // flagged.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
        StrictMode.ThreadPolicy newPolicy = new StrictMode.ThreadPolicy.Builder(oldPolicy)
                .permitDiskWrites()
                .permitDiskReads()
                .build();
        StrictMode.setThreadPolicy(newPolicy);

        preferences = this.getSharedPreferences(
                "CitrixAppData", Context.MODE_PRIVATE);

        String processName = getProcessName(appContext);
        int apiVersion = Build.VERSION.SDK_INT;
        // From API 28, each process that uses WebView needs its own data directory. Only the UI
        // process named com.pelvaro.Receiver gets the suffix. A null name becomes a random UUID so
        // that equals cannot fail, and that value never matches the UI process name.
        if (apiVersion >= Build.VERSION_CODES.P) {
            if (processName == null) {
                processName = UUID.randomUUID().toString();
            }

            if (processName.equals("com.pelvaro.Receiver")) {
                AppLog.debug("Citrix", " UI process... setting data directory suffix");
                WebView.setDataDirectorySuffix(processName);
            } else {
                AppLog.debug("Citrix", " WFICA process... skipping set data directory suffix");
                // don't set webview's data directory suffix in other processes
            }
        }

        // Stored flags are cleared before FeatureFlags.init. getInstance and refresh are called
        // only after init.
        FeatureFlagPrefs.clearFeatureFlags(getContext());
        FeatureFlags.init(getContext());

        // The region is read on the main thread and captured by the lambda. FirebaseApp is
        // initialized before the thread starts because configureCrashReporting calls
        // FirebaseApp.getInstance.
        boolean isPrivacySensitive = AndroidUtil.isEuropeanUnionRegion();
        FirebaseApp.initializeApp(appContext);

        // Runs alongside the rest of onCreate. preferences was assigned above, and
        // sendDisplaySettingsEvent needs it.
        new Thread(() -> configureCrashReporting(isPrivacySensitive)).start();

        FeatureFlags featureFlags = FeatureFlags.getInstance();
        featureFlags.refresh();

        registerActivityLifecycleCallbacks(this);

        // On ARC devices, each policy-store-added event passes its string as a store id to
        // removeStoreById, through a new StoreShortcutHelper.
        if (ArcDeviceChecker.isArcDevice(getApplication())) {
            EventBus.getInstance().subscribe(PolicyEvents.MANAGE_POLICY_STORE_ADDED, new NoOpObserver<String>() {
                @Override
                public void onNext(String s) {
                    final RepositoryAccessor repositoryAccessor = new RepositoryAccessor();
                    final StoreShortcutHelper storeShortcutHelper = new StoreShortcutHelper(repositoryAccessor, CitrixApplication.getApplication());
                    storeShortcutHelper.removeStoreById(s);
                }
            });
        }

        ReceiverHelper.loadConfigStoreInBackground();

        CtxShieldCrypto.Companion.initializeShieldCrypto(getApplicationContext(), ServiceLocator.getShieldUtilsHelper().getCryptoConfig());
        // processName may have been replaced by a UUID on API 28 and above, and that value never
        // matches. This check ignores case, unlike the exact equals above. Content debugging is
        // enabled only in that process on custom builds.
        boolean isAllowedWebUI = processName != null && processName.equalsIgnoreCase("com.pelvaro.Receiver");
        if (isAllowedWebUI && AndroidUtil.isCustomBuild()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // The default notification channel is created only on API 33 and above.
        if (apiVersion >= Build.VERSION_CODES.TIRAMISU) {
            createNotificationChannel();
        }
        BriroTiaHolder.initialize(getApplicationContext());
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * WorkManager starts on its first use with this configuration (the app's workers: log off's
     * enrolment-profile sync, auto-configuration, lease jobs); no manifest initializer starts it here.
     */
    @androidx.annotation.NonNull
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        return new androidx.work.Configuration.Builder().build();
    }
}
