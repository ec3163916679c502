/*
 * Loads the saved stores at startup, merges in stores pushed through a managed policy array, and
 * sends the view to one of several screens: a store, a store error, a refresh, or an empty state.
 * createSessionHandler returns a deferred Completable that runs one-time setup: version info,
 * database migration, default and production-build preferences, and an analytics event. logout()
 * subscribes to loadStoresObservable on the background executor, so loadStores runs there. It
 * hands the resulting pair to routeToStore on the main executor. The "managePolicyType" preference
 * is written during loadStores and read in routeToStore, so loadStores must finish first. The
 * started flag from setAuthRequired also changes the routing and the result of isReady.
 */
package com.pelvaro.client.Receiver.presenters;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;

import io.reactivex.Single;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.auth.exceptions.SecureStorageException;
import com.pelvaro.client.Receiver.contracts.LoadingIndicator;
import com.pelvaro.client.Receiver.contracts.StoreDetailView;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.authMan.SimpleWeakStorage;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.PolicyStore;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.ui.cloudmigration.util.CloudMigrationHelper;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.FileLoggerService;
import com.pelvaro.client.Receiver.util.ReceiverHelper;
import com.pelvaro.client.Receiver.util.SecurePrefs;
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper;
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferences;
import com.pelvaro.hdx.client.ClientVersion;
import com.pelvaro.mdm.api.models.ManagedAppConfiguration;

import analytics.PayloadFormationHelper;
import app.database.DatabaseUpgrader;
import app.injection.CoreComponentProvider;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.disposables.Disposable;
import com.pelvaro.auth.ui.WebViewRequirementFulfiller;
import analytics.AnalyticsTracker;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.koin.java.KoinJavaComponent;
import org.koin.core.qualifier.QualifierKt;
import io.reactivex.SingleEmitter;
import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;

/**
 * Acts as the LoadingIndicator for the splash screen. The injected view receives every routing
 * decision, and each subscription is added to the caller's CompositeDisposable so the caller can
 * dispose of it.
 */
public class SplashPresenter implements LoadingIndicator {
    private final StoreDetailView view;
    private final CoreComponentProvider provider;
    private final CompositeDisposable disposables;
    /**
     * Set only through setAuthRequired. isAuthenticated returns it. When it is true, isReady
     * returns false and routeToStore takes the MAM/MDM branch ahead of every branch except adding
     * a single new policy store.
     */
    private boolean started;

    /**
     * Resolved from Koin with the "cloudMigrationHelper" qualifier when the presenter is created.
     * Its isMigrated and isMigrationEnabled answers widen which stores findStoreToLaunch and
     * routeToStore accept.
     */
    protected  CloudMigrationHelper cloudMigrationHelper = KoinJavaComponent.get(CloudMigrationHelper.class, QualifierKt.named("cloudMigrationHelper"));

    public SplashPresenter(StoreDetailView view, CoreComponentProvider provider, CompositeDisposable disposables) {
        this.view = view;
        this.provider = provider;
        this.disposables = disposables;
    }

    /**
     * Builds a map from store URL to StoreInput from the "stores" policy array, which is read only
     * when provider.isArcDevice() is true, and records how many entries it found. For example,
     * three bundles with distinct valid urls store managePolicyType 2, one stores 1, and none
     * stores 0.
     */
    private HashMap<String, IStoreRepository.StoreInput> buildPolicyStoreMap() {
        // remove managed policy store pref value
        provider.getPreferencesHelper().remove("managePolicyStore");

        HashMap<String, IStoreRepository.StoreInput> policyStoreMap = new HashMap<>();

        //Chrome book multi store
        if (provider.isArcDevice()) {
            // blockingFirst holds the calling thread until the policy client emits; in the
            // logout() path that is the background executor. The cast throws ClassCastException if
            // the policy value is not a Parcelable array.
            Object value = provider.getPolicyClient().fetchPolicyArray("stores").blockingFirst();
            Parcelable[] pArray = (Parcelable[]) value;
            if (pArray != null && pArray.length > 0) {
                restoreStoresFromBundles(pArray, policyStoreMap);
                AppLog.info("SplashPresenter", "policy store len:" + pArray.length);
            }
            AppLog.info("SplashPresenter", "Detected as Chrome book. Len of pArray:");
        }

        /*Manage Policy store modifications*/
        if (policyStoreMap.size() > 1) {
            provider.getPreferencesHelper().putInt("managePolicyType", 2);
        } else {
            provider.getPreferencesHelper().putInt("managePolicyType", policyStoreMap.size());
        }
        return policyStoreMap;
    }

    /**
     * Points the analytics payload and the global store at the chosen store. It returns the input
     * unchanged, so the caller's non-null check on the result means a store was picked.
     */
    private IStoreRepository.StoreInput markStoreMigrated(IStoreRepository.StoreInput storeInput, Store store, StoreFrontStore storeFront) {
        PayloadFormationHelper.getInstance().setStore(storeFront);
        provider.switchGlobalStore(store.getAddress());
        return storeInput;
    }

    /**
     * Runs loadStores synchronously inside Single.create; anything it throws reaches the
     * subscriber's onError instead of crashing the caller.
     */
    private void emitStartResult(SingleEmitter<Pair<ArrayList<IStoreRepository.StoreInput>, List<IStoreRepository.StoreInput>>> emitter) throws Exception {
        emitter.onSuccess(loadStores());
    }

    /**
     * Setup order matters: version info is set before anything reads it, the database is migrated
     * before default preferences are checked, and the global store GUID is reset after that. An
     * exception before onComplete surfaces as the Completable's error.
     */
    private void resetPreferencesAndNotify(Context context, CompletableEmitter completableEmitter) throws Exception {
        // Init version info.
        ReceiverHelper.PlatformHelper.initVersionInfo();

        // Init version name.
        ClientVersion.loadVersionName(context);

        DatabaseUpgrader dbUpgrade = provider.createDatabaseUpgrader();
        // Session cookies are cleared only when a migration will actually run; otherwise they are
        // kept.
        if (dbUpgrade.needsMigration()) {
            // Clear session cookies before migrating
            ReceiverHelper.PlatformHelper.clearSessionCookies();
            dbUpgrade.migrate();
        }

        setupProductionBuild(context);

        provider.resetGlobalStoreGuid();
        
        // DA for preference menu click
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CitrixApplication.getApplication().getApplicationContext());

        boolean keyboardSync = prefs.getBoolean("keyboardSync", false);
        Map<String, String> analytics = new HashMap<String, String>();
        analytics.put("Client_IME_Name", "N/A");
        analytics.put("CTX_IME_Mode", "1");
        // A true keyboardSync preference is reported as "1"; false or a missing key is reported as
        // "0".
        analytics.put("Client_Keyboard_Sync", (!keyboardSync) ? "0" : "1");
        AnalyticsTracker.getInstance().trackEvent("Click_Menu_Preference", analytics);
        completableEmitter.onComplete();
    }

    /**
     * Every element is cast to Bundle. Only MalformedURLException is caught, so a non-Bundle
     * element aborts the whole call. Bundles with no "url" key or an empty url are skipped.
     */
    private void restoreStoresFromBundles(Parcelable[] pArray, HashMap<String, IStoreRepository.StoreInput> policyStoreMap) {
        for (int i = 0; i < pArray.length; i++) {
            try {
                Bundle bundle = (Bundle) pArray[i];
                if (bundle.containsKey("url")) {

                    String address = bundle.getString("url");
                    if (!TextUtils.isEmpty(address)) {
                        // Each policy store gets a fresh upper-case random UUID, so the same url
                        // gets a new identifier on every run. A later bundle with the same url
                        // replaces the earlier map entry.
                        PolicyStore policyStore = new PolicyStore(address, new URL(address), UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH));
                        boolean res_enabled = true;
                        // The enabled flag is changed only when the bundle carries the key;
                        // otherwise the PolicyStore keeps its constructor default.
                        if (bundle.containsKey("is_web_interface_enabled")) {
                            res_enabled = bundle.getBoolean("is_web_interface_enabled");
                            policyStore.setEnabled(res_enabled);
                        }
                        policyStoreMap.put(address, new IStoreRepository.StoreInput(address, policyStore));
                    }
                }
            } catch (MalformedURLException e1) {
                AppLog.errorWithThrowable("SplashPresenter", "exception", e1);
            }
        }
    }

    /**
     * Existing stores found in the policy map, by address or by user input, are removed from the
     * map so that only new stores remain to add. Each existing store missing from the map is
     * removed, its session cleared, and then its pinned shortcuts are removed.
     */
    private void removeDeletedStores(HashMap<String, IStoreRepository.StoreInput> policyStoreMap, List<IStoreRepository.StoreInput> existingStores) {
        List<IStoreRepository.StoreInput> deletePolicyStoreList = new ArrayList<IStoreRepository.StoreInput>();
        List<IStoreRepository.StoreInput> addPolicyStoreList = new ArrayList<IStoreRepository.StoreInput>();
        // An existing store counts as still in the policy if the map holds either its resolved
        // address or the text the user originally typed.
        for (int index = 0; index < existingStores.size(); index++) {
            IStoreRepository.StoreInput input = existingStores.get(index);
            if (policyStoreMap.containsKey(input.getStore().getAddress()) || policyStoreMap.containsKey(input.getUserInput())) {
                addPolicyStoreList.add(input);
            } else {
                deletePolicyStoreList.add(input);
            }
        }

        // Keys are removed only after the loop finishes. If two existing stores share an address,
        // both are classified as kept; removing keys inside the loop would have sent the second
        // one to the delete list.
        for (IStoreRepository.StoreInput temp : addPolicyStoreList) {
            policyStoreMap.remove(temp.getStore().getAddress());
            policyStoreMap.remove(temp.getUserInput());
        }


        // Each deletion has its own try block, so a failure logging off one store does not stop
        // the cleanup of the others.
        for (IStoreRepository.StoreInput temp : deletePolicyStoreList) {
            try {
                provider.createStoreShortcutHelper().logOff(temp);
                WebViewRequirementFulfiller.clearSessionCookies(CitrixApplication.getApplication().getContext());
                provider.createStoreShortcutHelper().removePinnedShortcuts(temp);
            } catch (Exception e) {
                AppLog.error("SplashPresenter", "Store delete error");
                AppLog.error("SplashPresenter", AppLog.getStackTrace(e));
            }
        }

    }

    /**
     * Builds a time-of-day suffix for event log file names. For example, 14:05:09:123 becomes
     * "-14_05_09_123", which is stored under "eventLogFileSuffix".
     */
    private void setEventLogFileSuffix() {
        DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss:SSS");
        Calendar cal = Calendar.getInstance();
        String eventNum = dateFormat.format(cal.getTime());
        eventNum = eventNum.replace(":", "_");
        eventNum = "-" + eventNum;
        provider.getPreferencesHelper().putString("eventLogFileSuffix", eventNum);
    }

    @Override
    public void setAuthRequired(boolean authRequired) {
        this.started = authRequired;
    }

    /**
     * loadStores runs on the background executor and routing happens on the main executor. If the
     * application reports itself disabled, routing is skipped and only an error is logged.
     */
    @Override
    public void logout() {
        Disposable subscribe = loadStoresObservable()
                .subscribeOn(provider.getBackgroundExecutor())
                .observeOn(provider.getMainExecutor())
                .subscribeWith(new DisposableSingleObserver<Pair<ArrayList<IStoreRepository.StoreInput>, List<IStoreRepository.StoreInput>>>() {
                    @Override
                    public void onSuccess(Pair<ArrayList<IStoreRepository.StoreInput>, List<IStoreRepository.StoreInput>> pair) {
                        if (CitrixApplication.getApplication().isEnabled()) {
                            routeToStore(pair.first, pair.second);
                        } else {
                            AppLog.error("TAG", "DB Encryption failed");
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        AppLog.errorWithThrowable("SplashPresenter", "error in performAppStartTask", error);
                    }
                });
        disposables.add(subscribe);
    }

    @Override
    public boolean isAuthenticated() {
        return started;
    }

    /**
     * Returns true only when started is false and the preferences helper holds MdmSetupCompleted
     * as true. In that case it also writes false for that key through SecurePrefs before
     * returning.
     */
    @Override
    public boolean isReady() {
        if (started) {
            return false;
        }
        boolean mdmSetupCompletedSecurePref = provider.getPreferencesHelper().getBoolean("MdmSetupCompleted", false);
        if (mdmSetupCompletedSecurePref) {
            SecurePrefs.getInstance().putBoolean("MdmSetupCompleted", false);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Completable createSessionHandler(Context context) {
        // Nothing runs until the Completable is subscribed, and each subscription repeats the
        // whole setup.
        return Completable.create((CompletableEmitter completableEmitter) -> resetPreferencesAndNotify(context, completableEmitter));
    }

    /**
     * The log suffix is set before the first logEvent, and the token wipe runs before the store
     * list is read. The returned pair holds the policy stores not already present first and all
     * stored inputs second.
     */
    public Pair<ArrayList<IStoreRepository.StoreInput>, List<IStoreRepository.StoreInput>> loadStores() {
        ReceiverHelper.initialize();
        setEventLogFileSuffix();
        FileLoggerService.Companion companion = FileLoggerService.Companion;
        companion.logEvent(CitrixApplication.getApplication(), "CWA_Start");
        wipeTokenIfRequested();

        companion.logEvent(CitrixApplication.getApplication(), " Store_Cache_Load_Start");
        List<IStoreRepository.StoreInput> existingStores = provider.getStoreRepository().getAllStoreInputs();
        HashMap<String, IStoreRepository.StoreInput> policyStoreMap;

        AppLog.info("SplashPresenter", "store found in DB:" + existingStores.size());

        // Policy stores are considered only on an ARC device with the manage-policy flag enabled;
        // in every other case the map stays empty and managePolicyType is forced to 0.
        if (provider.isArcDevice() && provider.getFeatureFlags().isFeatureEnabled(R.string.rfandroid_4144_add_store_via_manage_policy, provider.getResourceString(R.string.globalstoreguid))) {
            policyStoreMap = buildPolicyStoreMap();
            // With an empty map every existing store would fail the lookup and be logged off, so
            // pruning is skipped when the policy supplied nothing.
            if (!policyStoreMap.isEmpty()) {
                //Check for deleted stores only if store is there in managePolicy
                removeDeletedStores(policyStoreMap, existingStores);
            }
        } else {
            AppLog.info("SplashPresenter", "FF for manage policy is disabled");
            policyStoreMap = new HashMap<String, IStoreRepository.StoreInput>();
            provider.getPreferencesHelper().putInt("managePolicyType", 0);
        }
        // After pruning, only policy stores with no existing match remain, in HashMap order.
        Collection<IStoreRepository.StoreInput> collection = policyStoreMap.values();
        ArrayList<IStoreRepository.StoreInput> storeInputsToMigrate = new ArrayList<IStoreRepository.StoreInput>(collection);
        // managePolicyType was written before pruning. For example, three policy stores, two of
        // them already saved, still give type 2, and the cache is replaced with the single
        // remaining store.
        if (provider.getPreferencesHelper().getInt("managePolicyType", 0) == 2) {
            provider.getStoreCache().replaceAll(storeInputsToMigrate);
        }
        return new Pair(storeInputsToMigrate, existingStores);
    }

    /**
     * Single.create defers loadStores until subscription, so the subscribeOn in logout() decides
     * which thread it runs on.
     */
    public Single<Pair<ArrayList<IStoreRepository.StoreInput>, List<IStoreRepository.StoreInput>>> loadStoresObservable() {
        return Single.create(emitter -> emitStartResult(emitter));
    }

    /**
     * Returns the title of the first store that qualifies, or null when the list is empty or the
     * logon-performance flag is off. storeFrontStore keeps the latest StoreFrontStore seen so far,
     * which may belong to an earlier entry rather than the current one.
     */
    String findStoreToLaunch(List<IStoreRepository.StoreInput> existingStores) {
        StoreFrontStore storeFrontStore = null;
        boolean rfandroid_3866_logon_performance = provider.getFeatureFlags().isFeatureEnabled(R.string.rfandroid_3866_logon_performance, provider.getResourceString(R.string.globalstoreguid));

        if (existingStores.size() == 0 || !rfandroid_3866_logon_performance) {
            return null;
        } else {
            IStoreRepository.StoreInput storeToSwitch = null;
            String guidToSwitch = null;
            for (IStoreRepository.StoreInput storeInput : existingStores) {
                Store store = storeInput.getStore();
                if (store instanceof StoreFrontStore) {
                    storeFrontStore = (StoreFrontStore) store;
                }
                // First rule: an aggregated storefront store that is active, or any such store
                // once migration is done. Stores flagged as the default store URL are skipped and
                // the search continues.
                if (store.getStoreType().equals(Store.StoreType.CITRIX_STOREFRONT) && store.isAggregated() && (store.isActive() || cloudMigrationHelper.isMigrated())) {
                    if (storeFrontStore != null) {
                        if (storeFrontStore.isDefaultStoreUrl()) {
                            continue;
                        }
                        storeToSwitch = markStoreMigrated(storeInput, store, storeFrontStore);
                        guidToSwitch = store.getTitle();
                        break;
                    }
                }
                else if (storeFrontStore != null && provider.getFeatureFlags().isFeatureEnabled(R.string.rfandroid_7770_sf_to_ws_migration, store.getTitle())) {
                    if (cloudMigrationHelper.isMigrationEnabled() && !cloudMigrationHelper.isMigrated()) {
                        if (storeFrontStore.isDefaultStoreUrl()) {
                            continue;
                        }
                        storeToSwitch = markStoreMigrated(storeInput, store, storeFrontStore);
                        guidToSwitch = store.getTitle();
                        break;
                    }
                }
            }
            // storeToSwitch is set only together with guidToSwitch, so the result is that title or
            // null.
            if (storeToSwitch != null) {
                return guidToSwitch;
            } else {
                return null;
            }
        }
    }

    /**
     * True only for MDM setup state 2, a non-empty store list, and no MdmSetupCompleted key at
     * all; the key's value is not checked. A null list gives false, which keeps the get(0) in the
     * caller's branch safe.
     */
    boolean isMdmSetupRequired(List<IStoreRepository.StoreInput> existingStores) {
        if (provider.getMdmSetupState() == 2) {
            return (!(existingStores == null || existingStores.isEmpty()) && !provider.getPreferencesHelper().contains("MdmSetupCompleted"));
        }
        return false;
    }

    /**
     * The branches are checked in priority order: a single new policy store is opened first, then
     * the started flag, then MDM setup, then a refresh when there are no stores. For example, type
     * 2 with no existing stores reaches the last branch, where findStoreToLaunch returns null and
     * the empty-stores screen is shown.
     */
    public void routeToStore(ArrayList<IStoreRepository.StoreInput> storeInputsToMigrate, List<IStoreRepository.StoreInput> existingStores) {
        // Manage policy type: 1 means one new store should be added
        int managedPolicyType = provider.getPreferencesHelper().getInt("managePolicyType", 0);
        // This flag is read without a title and only decides whether filterStores is called when
        // the chosen store does not qualify.
        boolean isFeatureEnabled = provider.getFeatureFlags().isEnabled(R.string.rfandroid_7770_sf_to_ws_migration);

        if (managedPolicyType == 1 && storeInputsToMigrate != null && !storeInputsToMigrate.isEmpty()) {
            AppLog.info("SplashPresenter", "New store need to be added");
            view.openStore(storeInputsToMigrate.get(0));
        } else if (started) {
            if (existingStores != null && !existingStores.isEmpty()) {
                launchMamFlow(existingStores.get(0).getStore().getTitle());
            } else {
                launchMdmFlow();
            }
        } else if (isMdmSetupRequired(existingStores)) {
            AppLog.info("SplashPresenter", "Directly launch but MAM not registered. Started now");
            launchMamFlow(existingStores.get(0).getStore().getTitle());
        } else if (managedPolicyType != 2 && (existingStores == null || existingStores.isEmpty())) {
            view.refreshStores();
        } else {
            AppLog.info("SplashPresenter", "Existing stores are enough");
            String title = findStoreToLaunch(existingStores);
            if (title != null) {
                IStoreRepository storeRepository = provider.getStoreRepository();

                if (provider.getFeatureFlags().isFeatureEnabled(R.string.rfandroid_4721_removetransitions, title)) {
                    IStoreRepository.StoreInput storeInput = storeRepository.getStoreInput(title);
                    if (storeInput != null) {
                        // && binds tighter than ||, so this reads as (aggregated and active) or
                        // migrated.
                        if (storeInput.getStore().isAggregated() && storeInput.getStore().isActive() || cloudMigrationHelper.isMigrated()) {
                            FileLoggerService.Companion.logEvent(CitrixApplication.getApplication(), "Store_Obtained");
                            view.selectStoreByUrl(title);
                        }else{
                            // With the flag off, this path calls nothing on the view.
                            if(isFeatureEnabled) {
                                FileLoggerService.Companion.logEvent(CitrixApplication.getApplication(), "Store_Obtained");
                                view.filterStores(title);
                            }
                        }
                    }
                } else if (storeRepository.isStoreAvailable(title) || cloudMigrationHelper.isMigrated()) {
                    FileLoggerService.Companion.logEvent(CitrixApplication.getApplication(), "Store_Obtained");
                    view.selectStoreByUrl(title);
                }else{
                    if(isFeatureEnabled) {
                        FileLoggerService.Companion.logEvent(CitrixApplication.getApplication(), "Store_Obtained");
                        view.filterStores(title);
                    }
                }

            } else {
                view.showEmptyStores();
            }
        }
    }

    /**
     * Acts only when the HDX shared-preferences file is missing. MDM state 0 clears preferences
     * every time. Any other state clears them once: the first run sets defaultPrefSet, and later
     * runs without the file skip the clear.
     */
    void setupDefaultPreferences(Context context) {
        String prefFile = "/data/data/" + context.getPackageName() + "/shared_prefs/HDX.xml";
        File preference = new File(prefFile);
        if (!preference.exists()) {
            if (provider.getMdmSetupState() == 0) {
                ReceiverModule.createPreferencesPresenter().clearPreferences();
            } else {
                if (!provider.getPreferencesHelper().getBoolean("defaultPrefSet", false)) {
                    provider.getPreferencesHelper().putBoolean("defaultPrefSet", true);
                    ReceiverModule.createPreferencesPresenter().clearPreferences();
                }
            }
        }
    }

    void launchMamFlow(String title) {
        AppLog.info("SplashPresenter", "MAM flow detected");
        view.showStoreError(title);
    }

    void launchMdmFlow() {
        AppLog.info("SplashPresenter", "MDM flow started");

        String storeUrl = "";
        ManagedAppConfiguration mdmManagedAppConfiguration = provider.createMdmUtils().getMdmManagedAppConfigurations();
        if (mdmManagedAppConfiguration != null) {
            storeUrl = mdmManagedAppConfiguration.getWorkspaceStoreUrl();
        }
        if (!TextUtils.isEmpty(storeUrl)) {
            StringBuilder mdmStoreUrl = new StringBuilder();
            String httpsUrl = "";
            if (!storeUrl.startsWith("https://") && !storeUrl.startsWith("http://")) {
                httpsUrl = "https://";
            }
            mdmStoreUrl.append(httpsUrl).append(storeUrl);
            try {
                IStoreRepository.StoreInput mdmStore = new IStoreRepository.StoreInput(storeUrl, new PolicyStore(storeUrl, new URL(mdmStoreUrl.toString()), UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH)));
                AppLog.info("SplashPresenter", "Valid MDM url detected");
                view.openStore(mdmStore);
                // A valid URL opens the store and returns. A missing or malformed value falls
                // through to refreshStores.
                return;
            } catch (MalformedURLException e) {
                AppLog.error("SplashPresenter", "invalid MDM url detected:" + e.getLocalizedMessage());
            }
        }
        view.refreshStores();
    }

    /**
     * Default preferences are checked first. IsProductionBuild is written only when the key is
     * absent, so an existing value, including false, is kept.
     */
    void setupProductionBuild(Context context) {
        setupDefaultPreferences(context);
        MultiprocessPreferences helper = MultiprocessPreferenceHelper.getPreferences(context, "HDX");
        if (!helper.contains("IsProductionBuild")) {
            AppLog.info("SplashPresenter", "Setting production build to  true");
            helper.putBoolean("IsProductionBuild", true);


        }
    }

    /**
     * Runs only when the preferences helper holds wipeToken as true. It clears the flag through
     * SecurePrefs and wipes the weak storage by writing null. A storage failure is logged and the
     * logout steps still run.
     */
    void wipeTokenIfRequested() {
        boolean enabled = provider.getPreferencesHelper().getBoolean("wipeToken", false);
        if (enabled) {
            try {
                SecurePrefs.getInstance().putBoolean("wipeToken", false);
                AppLog.debug("SplashPresenter", "Wipe Token triggered");
                SimpleWeakStorage simpleWeakStorage = new SimpleWeakStorage(CitrixApplication.getApplication());
                simpleWeakStorage.writeData(null);
            } catch (SecureStorageException e) {
                AppLog.debug("SplashPresenter", "Wipe Token exception");
                AppLog.error("SplashPresenter", AppLog.getStackTrace(e));
            }

            // The logout is handled on a repository created by DependencyFactory, while the store
            // list is read from the provider's repository.
            IStoreRepository storeRepo = DependencyFactory.createStoreRepository();
            IStoreRepository.LogoutState logoutState = IStoreRepository.LogoutState.wipeToken;
            storeRepo.handleLogout(logoutState);
            storeRepo.setLogoutState(logoutState);
            List<IStoreRepository.StoreInput> storeInputs = provider.getStoreRepository().getAllStoreInputs();
            if(storeInputs != null){
                for (IStoreRepository.StoreInput storeWrapper:storeInputs) {
                    // Aggregated stores are cast to StoreFrontStore to get the address whose
                    // tokens are removed; null entries and other stores are only logged.
                    if(null != storeWrapper && storeWrapper.getStore().isAggregated()) {
                        StoreFrontStore cloudStore = (StoreFrontStore)storeWrapper.getStore();
                        provider.createTokenDataSource().removeTokensForStore((cloudStore).getAddress());
                    }

                    else{
                        AppLog.debug("SplashPresenter", "either store wrapper is null OR not cloud store");
                    }

                }
            }

        } else {
            AppLog.debug("SplashPresenter", "Wipe Token is disabled");
        }
    }
}
