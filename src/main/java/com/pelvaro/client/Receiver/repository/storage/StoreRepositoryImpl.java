/*
 * Keeps the app's list of stores in step with a database, and serves store state, resources and
 * auth settings through IStoreRepository. Stores load lazily from StoreDatabaseHelper into
 * mCachedWrappers, which lookups and writes share. getStoreIndex saves a store and then replaces
 * or appends its wrapper, matched by URL. A second map, wrapperCache, is keyed by lower-cased URL;
 * it collects non-server stores passed through getStoreStatusCode and is emptied by handleLogout.
 * A static WrapperCache list backs title lookups that miss the main list. The ServerInfo from
 * getStoreManager reads and writes token and session fields on the front-door store and saves it
 * again after each change.
 */
package com.pelvaro.client.Receiver.repository.storage;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.TokenData;
import com.pelvaro.client.Receiver.common.PendoFeatureCache;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.exceptions.AMSystemException;
import com.pelvaro.client.Receiver.fcm.PushDeregistrationUseCase;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.android.aml.AMLCWASsoHelper;
import com.pelvaro.client.Receiver.repository.authMan.AuthManService;
import com.pelvaro.client.Receiver.repository.filters.IResourceFilter;
import com.pelvaro.client.Receiver.repository.stores.Beacon;
import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.shield.init.LeaseCleanupHelper;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.SecurePrefs;
import com.pelvaro.client.Receiver.util.SsoBroadcasts;
import com.pelvaro.client.Receiver.util.StoreShortcutHelper;
import com.pelvaro.client.Receiver.util.autoconfig.model.AutoConfigDbHelper;
import com.pelvaro.client.Receiver.util.autoconfig.model.Registry;
import com.pelvaro.client.Receiver.util.RepositoryAccessor;
import com.pelvaro.sdk.auth.api.AuthSDK;
import com.google.gson.Gson;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.koin.java.KoinJavaComponent;

import analytics.AnalyticsTracker;
import analytics.CasEventHandler;
import analytics.PayloadFormationHelper;
import app.featureflag.FeatureFlags;
import org.koin.core.qualifier.QualifierKt;
import io.reactivex.observers.DisposableObserver;

/**
 * Single shared repository; the private constructor and the holder class mean that getInstance is
 * the only way to obtain it.
 */
public class StoreRepositoryImpl implements IStoreRepository {

    /**
     * Both flags are only ever set to true, by reportAccountCount, and never cleared in this
     * class, so they record whether such a store was seen in any earlier count.
     */
    boolean       hasCloudStore = false;
    boolean       hasOnPremStore = false;
    /**
     * Becomes TRUE the first time getAllStoreInputs runs; getStoreManager checks it so that the
     * list is loaded before the accessor's lookups need it.
     */
    private Boolean       storesLoaded = Boolean.FALSE;

    private StoreRepositoryImpl() {
    }

    /**
     * The JVM creates the instance when this holder class is first initialised, which happens on
     * the first getInstance call and is thread-safe without explicit locking.
     */
    private static class SingletonHolder {
        static final StoreRepositoryImpl instance = new StoreRepositoryImpl();
    }

    public static IStoreRepository getInstance() {
        return StoreRepositoryImpl.SingletonHolder.instance;
    }

    /**
     * Set by deleteStore and returned as is by getCurrentStoreUrl; an empty string until
     * deleteStore is first called.
     */
    private String lastSelectedStore = "";

    /**
     * A single pending login slot filled by storeSession, read by fetchLoginResult and emptied by
     * resetSession; a new storeSession overwrites whatever was pending.
     */
    private IStoreRepository.StoreInput currentWrapper;
    private int wrapperSequence;
    private String requestTag;
    private String requestLabel;

    /**
     * Every setter here follows the same steps: find the front-door store, change a field, then
     * call getStoreIndex with the user input recorded for the store's title. That saves the store
     * to the database and puts the changed object back into mCachedWrappers.
     */
    private ServerInfo tokenAccessor = new ServerInfo() {
        @Override
        public String getShareFileData() {
            StoreFrontStore store = getFrontDoorStore();
            if (store == null)
                return null;
            return store.getSummary();
        }

        @Override
        public String getActiveStoreAddress() {
            StoreFrontStore store = getFrontDoorStore();
            if (store == null)
                return null;
            return store.getPath();
        }

        @Override
        public boolean setAthenaAuthDomain(String version) {
            StoreFrontStore csf = getFrontDoorStore();
            if (csf != null) {
                csf.setStoreFrontVersion(version);
                getStoreIndex(getStoredPassword(csf.getTitle()), csf);
                return true;
            }
            return false;
        }

        @Override
        public String getAthenaPrimaryToken() {
            // The JSON round trip gives a separate TokenData object, so setting the store id below
            // does not touch the instance that loadTokenData returned.
            Gson gson = new Gson();
            StoreFrontStore csf = getFrontDoorStore();
            if (csf == null)
                return null;

            AuthManService authService = ServiceLocator.getAuthRepository();
            TokenData tokenData = null;
            // A load failure is logged and reported as null, the same result as having no token
            // data.
            try {
                tokenData = authService.loadTokenData(csf.getTitle());
            } catch (AuthManException e) {
                AppLog.error(TAG,"getAthenaPrimaryToken failed. Exception: " + AppLog.getStackTrace(e));
                return null;
            }
            if (tokenData != null) {
                TokenData mTokenData = gson.fromJson(gson.toJson(tokenData), TokenData.class);
                mTokenData.setStoreId(csf.getFriendlyName());
                return gson.toJson(mTokenData);
            }
            return null;
        }

        @Override
        public int clearWorkspaceData() {
            StoreFrontStore csf = getFrontDoorStore();
            if (csf == null)
                return -1;
            csf.setAccountId("");
            csf.setSessionId("");
            csf.setSessionToken("");
            csf.setDeviceId("");
            csf.setStoreFrontVersion("");
            csf.setRelayState("");
            getStoreIndex(getStoredPassword(csf.getTitle()), csf);
            AppLog.info(TAG,"!@ clear aml Token for store " + csf.getAddress());
            new PrimaryTokenDataSource().removeTokensForStore(csf.getAddress());
            return 0;
        }

        @Override
        public boolean setActiveStoreAddress(String domain) {
            // The argument is a JSON CredentialPair, not a plain address; it is also stored whole
            // as the account id of the matched store.
            if(mCachedWrappers == null)
                return false;
            Gson gson = new Gson();
            CredentialPair credentialPair = gson.fromJson(domain, CredentialPair.class);
            if (credentialPair == null)
                return false;

            // resolve the friendly name from the store address when it is missing
            if (!credentialPair.hasUsername()) {
                for (int i = 0; i < mCachedWrappers.size(); i++) {
                    if (mCachedWrappers.get(i).getStore().getStoreType() == Store.StoreType.CITRIX_STOREFRONT) {
                        if (mCachedWrappers.get(i).getStore().getFriendlyName() != null && mCachedWrappers.get(i).getStore().getAddress().equalsIgnoreCase(credentialPair.getPassword())) {
                            credentialPair = new CredentialPair(mCachedWrappers.get(i).getStore().getFriendlyName(), credentialPair.getPassword(), 1);
                            break;
                        }
                    }
                }
            }
            // Each loop keeps the last match. name is the last storefront-type store whose
            // friendly name equals the username, ignoring case; address is the last secure-channel
            // store. For example, with wrappers [A secure, B named "work"] and username "work", A
            // has caching turned off, B has it turned on, and the method returns true.
            int address = -1, name = -1;
            for (int i = 0; i < mCachedWrappers.size(); i++) {
                if (mCachedWrappers.get(i).getStore().getStoreType() == Store.StoreType.CITRIX_STOREFRONT &&
                    mCachedWrappers.get(i).getStore().getFriendlyName() != null &&
                    mCachedWrappers.get(i).getStore().getFriendlyName().equalsIgnoreCase(credentialPair.getUsername())) {
                    name = i;
                }
                if (mCachedWrappers.get(i).getStore().isSecureChannel()) {
                    address = i;
                }
            }
            // Caching is turned off on the old secure-channel store before it is turned on for the
            // named store. If both are the same store, it ends with caching on.
            if (address != -1) {
                Store store = mCachedWrappers.get(address).getStore();
                store.setCacheEnabled(false);
            }
            if (name != -1) {
                // The cast relies on the store type checked in the loop above.
                StoreFrontStore csf = (StoreFrontStore) mCachedWrappers.get(name).getStore();
                csf.setCacheEnabled(true);
                csf.setAccountId(domain);
                getStoreIndex(getStoredPassword(csf.getTitle()), csf);
                return true;
            }
            return false;
        }

        @Override
        public String getAthenaSecondaryToken() {
            StoreFrontStore store = getFrontDoorStore();
            if (store == null)
                return null;
            return store.getGroupName();
        }

        @Override
        public boolean updateAthenaData(StoreFrontStore store, String tokenData, String sessionId) {

            if (null == store) {
                AppLog.info(TAG,"setAthenaDataFromAML can't work as csf null ");
                return false;
            }
            if ((null == tokenData ) ||
                    tokenData.isEmpty()) {
                AppLog.info(TAG,"setAthenaDataFromAML can't work as passed Token is empty.");
                return false;
            }

            Gson gson = new Gson();
            TokenData mTokenData = gson.fromJson(tokenData, TokenData.class);
            // The token is tagged with the store title here, while getAthenaPrimaryToken tags its
            // copy with the friendly name.
            mTokenData.setStoreId(store.getTitle());
            try {
                AuthManService authService = ServiceLocator.getAuthRepository();
                authService.saveTokenData(mTokenData);
                authService.clearToken();
            } catch (AuthManException e) {
                AppLog.error(TAG,"setAthenaDataFromAML failed. Exception: " + AppLog.getStackTrace(e));
                return false;
            }
            // The session id field receives the whole token JSON, and the sessionId argument goes
            // into the store-front version field; other readers depend on this layout.
            store.setSessionId(gson.toJson(mTokenData));
            store.setStoreFrontVersion(sessionId);
            getStoreIndex(getStoredPassword(store.getTitle()), store);

            return true;
        }

        @Override
        public String getAthenaAuthDomain() {
            StoreFrontStore store = getFrontDoorStore();
            if (store == null)
                return null;
            return store.getLocation();
        }

        @Override
        public boolean setAthenaSecondaryToken(String value) {
            StoreFrontStore csf = getFrontDoorStore();
            if (csf == null)
                return false;
            csf.setDeviceId(value);
            getStoreIndex(getStoredPassword(csf.getTitle()), csf);
            return true;
        }

        @Override
        public boolean setAthenaPrimaryToken(String token) {
            StoreFrontStore csf = getFrontDoorStore();
            if (csf == null)
                return false;
            if ((null == token ) ||
                    token.isEmpty()) {
                AppLog.info(TAG,"setAthenaPrimaryToken can't work as passed Token is empty.");
                return false;
            }
            Gson gson = new Gson();
            TokenData mTokenData = gson.fromJson(token, TokenData.class);
            mTokenData.setStoreId(csf.getTitle());
            AMLCWASsoHelper helper = new AMLCWASsoHelper();
            if (csf.isAggregated()) {
                helper.forceMigrateCwaTokenToAML(csf.getAddress(), mTokenData);
            }
            AuthManService authService = ServiceLocator.getAuthRepository();
            try {
                authService.saveTokenData(mTokenData);
            }catch (AuthManException e) {
                AppLog.error(TAG,"setAthenaPrimaryToken failed. Exception: " + AppLog.getStackTrace(e));
                return false;
            }
            csf.setSessionId(gson.toJson(mTokenData));
            getStoreIndex(getStoredPassword(csf.getTitle()), csf);

            return true;
        }

        @Override
        public boolean setShareFileData(String value) {
            StoreFrontStore csf = getFrontDoorStore();
            if (csf == null)
                return false;
            csf.setRelayState(value);
            getStoreIndex(getStoredPassword(csf.getTitle()), csf);
            return true;
        }
    };

    /**
     * The front-door store is the first cached wrapper whose store reports a secure channel. That
     * store must be a StoreFrontStore, or the cast throws ClassCastException. The method returns
     * null, with a log line, when the cache is not loaded or no store matches.
     */
    private StoreFrontStore getFrontDoorStore() {
        if(mCachedWrappers != null) {
            for (int i = 0; i < mCachedWrappers.size(); i++) {
                if (mCachedWrappers.get(i).getStore().isSecureChannel()) {
                    return (StoreFrontStore) mCachedWrappers.get(i).getStore();
                }
            }
        }
        AppLog.info(TAG, "No Active Front Door Store");
        return null;
    }

    private final StoreDatabaseHelper database = StoreDatabaseHelper.getInstance();
    private static final String TAG = "StoreRepo";
    /**
     * Pending stores keyed by URL lower-cased with Locale.ENGLISH; writes come from
     * getStoreStatusCode, reads from createStoreInput, and handleLogout clears it.
     */
    private final Map<String, StoreInput> wrapperCache = new ConcurrentHashMap<>(64);
    /**
     * null means not loaded. Readers fill it from database.getStores() on first use, and
     * setLogoutState sets it back to null to force a reload.
     */
    List<StoreInput> mCachedWrappers = null;

    private final AutoConfigDbHelper autoConfigDb =
            new AutoConfigDbHelper(CitrixApplication.getAppContext());

    @Override
    public boolean isInitialized() {
        // True as soon as any store requires authentication; false for an empty list.
        List<StoreInput> inputList = getAllStoreInputs();

        for (StoreInput cached : inputList) {
            Store store = cached.getStore();
            if (store.isRequiresAuth()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void clearStores() {
        // Turns off every active aggregated storefront-type store and registers each one again
        // through getStoreStatusCode, which saves the inactive state and adds it to the pending
        // map.
        List<StoreInput> storelist = getAllStoreInputs();
        if (storelist == null) {
            AppLog.info(TAG, "List of saved stores are null");
            return;
        }
        if (storelist.size() > 0) {
            for (StoreInput input : storelist) {
                Store cachedStore = input.getStore();
                if (cachedStore == null)
                    continue;
                if (cachedStore.getStoreType().equals(Store.StoreType.CITRIX_STOREFRONT) && cachedStore.isAggregated()) {
                    if (cachedStore.isActive()) {
                        cachedStore.setActive(false);
                        getStoreStatusCode(input.getUserInput(), input.getStore());
                    }
                }
            }
        }
    }

    @Override
    public void storeSession(StoreInput input, int seq, String sessionId, String tag) {
        currentWrapper = input;
        wrapperSequence = seq;
        requestTag = sessionId;
        requestLabel = tag;
    }

    @Override
    public StoreInput fetchLoginResult(AtomicInteger seq, StringBuilder sessionId, StringBuilder tag) {
        if (currentWrapper == null)
            return null;

        seq.set(wrapperSequence);
        sessionId.append(requestTag);
        tag.append(requestLabel);

        return currentWrapper;
    }

    @Override
    public List<Resource> getFilteredResources(Store store, String searchStr, IResourceFilter.FilterType filterType) {
        List<Resource> resources = null;

        if (store instanceof StoreFrontStore) {
            StoreFrontStore csfStore = (StoreFrontStore)store ;
            resources = csfStore.getFilteredResources(searchStr, filterType);
        }
        if (store instanceof PnaStore) {
            PnaStore csfStore = (PnaStore)store ;
            resources = csfStore.getFilteredResources(searchStr, filterType);
        }
        return resources;
    }

    @Override
    public String getActiveUserName() {
        Store store = getFrontDoorStore();
        if (store == null)
            return null;
        return store.getTitle();
    }
    @Override
    public void removeStore(Store current) {
        WrapperCache.removeCachedStore(current);
    }

    @Override
    public synchronized int getStoreIndex(String friendlyName, Store store) {
        if (store.getStoreType() == Store.StoreType.CITRIX_SERVER) {
            return 0;
        }
        int index = database.addStore(friendlyName, store);
        boolean isFound = false;
        if (mCachedWrappers != null) {
            for(int i = 0; i < mCachedWrappers.size(); i++) {
                if (mCachedWrappers.get(i).getStore().getUrl().toString().equalsIgnoreCase(store.getUrl().toString())) {
                    mCachedWrappers.set(i, new StoreInput(friendlyName, store));
                    isFound = true;
                    break;
                }
            }
            if (!isFound)
                mCachedWrappers.add(new StoreInput(friendlyName, store));
            return index;
        }
        return index;
    }

    @Override
    public synchronized List<Resource> getResources(Store store) {
        List<Resource> resources = null;

        if (store instanceof StoreFrontStore) {
            StoreFrontStore csfStore = (StoreFrontStore)store ;
            resources = csfStore.getResources();
        }
        if (store instanceof PnaStore) {
            PnaStore csfStore = (PnaStore)store ;
            resources = csfStore.getResources();
        }
        return resources;
    }

    @Override
    public void setSyncTime(StoreFrontStore storeFrontStore, long time) {
        storeFrontStore.setLastSyncTime(time);
        database.setStoreTimestamp(storeFrontStore.getTitle(), time);
    }

    /**
     * Counts stores from the database rather than the cache. Aggregated stores count as cloud;
     * other stores count as on-prem unless they are of the WI-store type, which are not counted.
     * For example, two aggregated stores, one plain storefront store and one WI store give 3, with
     * details "OnPrem: 1 Cloud: 2". The simultaneous event fires whenever both flags are set,
     * including flags set by earlier calls.
     */
    final int reportAccountCount() {
        String accountDetails;
        int accountCount = 0;
        int onPremAccounts = 0;
        int cloudAccounts = 0;

        List<StoreInput> inputList = database.getStores();

        for (StoreInput cached : inputList) {
            Store store = cached.getStore();
            if(store.isAggregated()) {
                hasCloudStore = true;
                accountCount++;
                cloudAccounts++;
            } else if (store.getStoreType() != Store.StoreType.CITRIX_WI_STORE){
                hasOnPremStore = true;
                accountCount++;
                onPremAccounts++;
            }
        }

        accountDetails = "OnPrem: " + onPremAccounts + " Cloud: " + cloudAccounts;
        if (hasCloudStore && hasOnPremStore) {
            AnalyticsTracker.getInstance().trackEvent("StoreFront_WorkSpace","is_StoreFront_WorkSpace_Simulataneous","Yes");
        }

        AnalyticsTracker.getInstance().trackEvent("Citrix_Store_Combination","Account_Count",accountDetails);

        return accountCount;
    }

    void reportStoreEvent(String StoreName, String AccoutnName) {
        // Writes the account name under the store name as its key in secure preferences.
        SecurePrefs securePrefs = SecurePrefs.getInstance();
        securePrefs.putSecureString(StoreName, AccoutnName);
    }

    void sendCasEvent(String friendlyName) {
        // Any exception, including a ClassCastException when the store is not a StoreFrontStore,
        // is caught and logged, so account logon reporting never breaks the caller.
        try {
            StoreInput input = getStoreInput(friendlyName);
            if(input != null) {
                if(input.getStore() != null) {
                    PayloadFormationHelper.getInstance().setStore(input.getStore());

                    // The logon event is sent only for stores that have a CAS service URI.
                    if (((StoreFrontStore)input.getStore()).hasCasServiceUri()) {
                        CasEventHandler.sendAccountLogon(friendlyName, input.getStore().getFriendlyName());
                    }

                }
            }
        }catch (Exception e) {
            AppLog.error(TAG, "Exception in sendCasEvent method : " + e.toString());
        }
    }

    void updateStoreDetails(String friendlyName, String accountId, String storeUrl) {
            // Updates every cached store whose title matches, ignoring case, without stopping at
            // the first: the account name gets storeUrl, and StoreFrontStores also get accountId
            // as their domain.
            if(mCachedWrappers != null) {
                for (int i = 0; i < mCachedWrappers.size(); i++) {
                    if(mCachedWrappers.get(i).getStore().getTitle().equalsIgnoreCase(friendlyName)) {
                        Store mStore = mCachedWrappers.get(i).getStore();
                        mStore.setAccountName(storeUrl);
                        if (mStore instanceof StoreFrontStore) {
                            ((StoreFrontStore) mStore).setDomain(accountId);
                        }
                    }
                }
            }
    }
    /**
     * Saves the changed URLs and deletes the visited endpoints for the store's title. Each
     * collection is cleared only after its database call, so the next call does not send the same
     * entries again, and a call with both collections empty does nothing.
     */
    final void insertEndpoints(StoreFrontStore csfStore) {
        AppLog.debug(TAG, "Insert lease service and lease sync service endpoints to db");
        if (csfStore.getChangedUrls().size() > 0) {
            database.setStoreHeaders(csfStore.getTitle(), csfStore.getChangedUrls());
            csfStore.getChangedUrls().clear();
        }

        if (csfStore.getVisitedEndpoints().size() > 0) {
            database.deleteServices(csfStore.getTitle(), csfStore.getVisitedEndpoints());
            csfStore.getVisitedEndpoints().clear();
        }
    }

    @Override
    public void saveStoreSettings(String accountId, String storeUrl, String friendlyName) {
        // The arguments are passed on in the order accountId, storeUrl, friendlyName. Inside
        // updateStoreDetails, accountId is therefore the title matched, friendlyName becomes the
        // account name and storeUrl becomes the domain.
        updateStoreDetails(accountId, storeUrl, friendlyName);

        // Saves the account mapping, updates the database count and sends the logon event, all
        // keyed by accountId.
        reportStoreEvent(accountId,friendlyName);
        StoreDatabaseHelper.getInstance().countEntries(accountId, storeUrl);
        sendCasEvent(accountId);
    }

    @Override
    public int addStores(String friendlyName, List<Store> values) {

        int index = database.addStores(friendlyName, values);
        if (index == 0) {
            for(Store store : values) {
                Store.StoreType type = store.getStoreType();
                if (type != Store.StoreType.CITRIX_SERVER && mCachedWrappers != null) {
                    boolean isFound = false;
                    for (int i = 0; i < mCachedWrappers.size(); i++) {
                        if (mCachedWrappers.get(i).getStore().getUrl().toString().equalsIgnoreCase(store.getUrl().toString())) {
                            mCachedWrappers.set(i, new StoreInput(friendlyName, store));
                            isFound = true;
                            break;
                        }
                    }
                    if (!isFound)
                        mCachedWrappers.add(new StoreInput(friendlyName, store));
                }
            }
        }
        return index;
    }

    @Override
    public StoreInput getStoreInput(String title)  {
        StoreInput cachedInput;

        if( mCachedWrappers == null )
            mCachedWrappers = database.getStores();
        if(title != null) {
            for (StoreInput input : mCachedWrappers) {
                if (input.getStore().getTitle().equalsIgnoreCase(title)) {
                    cachedInput = createStoreInput(input.getUserInput(), input.getStore());
                    if (cachedInput != null)
                        return cachedInput;
                    else
                        return input;
                }
            }
        }

        cachedInput = WrapperCache.findCachedWrapper(title);
        if (null == cachedInput) {
            AppLog.warn(TAG, "StoreWrapper is empty");
        }
        return cachedInput;
    }

    @Override
     public synchronized List<StoreInput> getAllStoreInputs() {
        // return list of all Stores wrapped as StoreInputs

        if(mCachedWrappers == null || mCachedWrappers.isEmpty()) {
            // An empty list is treated like an unloaded one and read again from the database on
            // every call until a store exists.
            mCachedWrappers = database.getStores();
        }
        storesLoaded = Boolean.TRUE;
        return mCachedWrappers;
    }

    @Override
    public String getStoreName(String friendlyname) {
        if(mCachedWrappers == null) {
            mCachedWrappers = database.getStores();
        }
        for (StoreInput input : mCachedWrappers) {
            Store store = input.getStore();
            if (store.getStoreType() == Store.StoreType.CITRIX_STOREFRONT) {
                if (store.getAddress().equalsIgnoreCase(friendlyname))
                    return store.getTitle();
            }
        }
        return null;
    }

    @Override
    public boolean hasStores() {
        // True when at least one store is aggregated.
        List<StoreInput> inputList = getAllStoreInputs();

        for (StoreInput cached : inputList) {
            Store store = cached.getStore();
            if (store.isAggregated())
                return true;
        }
        return false;
    }

    @Override
    public void setStoreEnabled(StoreFrontStore csfStore, boolean enabel) {
        csfStore.setRefreshing(enabel);
        database.setStoreFlag(csfStore.getTitle(), enabel);
    }

    @Override
    public List<URI> getStoreUris() {
        // Reads from the auto-config database, not from the store list.
        return Registry.getAllConfigURIsFromDb(autoConfigDb);
    }

    @Override
    public synchronized String getStoredPassword(String friendlyName) {
        StoreInput input = getStoreInput(friendlyName);
        if (input == null)
            return null;

        return input.getUserInput();

    }

    @Override
   public void updateStore(String friendlyName, Store store) {
        WrapperCache.updateCachedStore(friendlyName, store);
    }

    @Override
    public boolean hasStore(String friendlyName) {
        boolean found = false;

        if(mCachedWrappers == null)
            return false;
        for (int i = 0; i < mCachedWrappers.size(); i++) {
            mCachedWrappers.get(i).getStore().setCacheEnabled(false);
            if (mCachedWrappers.get(i).getStore().getTitle().equalsIgnoreCase(friendlyName)) {
                 mCachedWrappers.get(i).getStore().setCacheEnabled(true);
            }
        }
        for (Map.Entry<String, StoreInput> entry : wrapperCache.entrySet()) {
            StoreInput cached = entry.getValue();
            if (Store.StoreType.CITRIX_STOREFRONT == cached.getStore().getStoreType()){
                cached.getStore().setCacheEnabled(false);
                if (cached.getStore().getTitle().equalsIgnoreCase(friendlyName)) {
                    cached.getStore().setCacheEnabled(true);
                }
            }
        }
        return true;
    }

    @Override
    public StoreInput createStoreInput(String AccountId, Store store) {
        return wrapperCache.get(store.getUrl().toString().toLowerCase(Locale.ENGLISH));
    }

    @Override
    public synchronized int getStoreStatus(String id, Store store) {
        if (mCachedWrappers != null) {
            for(int i = 0; i < mCachedWrappers.size(); i++) {
                if (mCachedWrappers.get(i).getStore().getUrl().toString().equalsIgnoreCase(store.getUrl().toString())) {
                    mCachedWrappers.remove(i);
                    AppLog.debug(TAG,"removed from mCachedLocalStores " + store.getUrl());
                    break;
                }
            }
        }
        return database.updateStore(id, store);
    }

    @Override
    public void setLogoutState(LogoutState logoutState) {
        if (mCachedWrappers != null && logoutState == LogoutState.sendLogoffBroadcastToOtherListeners) {
            for (StoreInput input : mCachedWrappers) {
                Store store = input.getStore();
                logoutAml(store.isAggregated(), store.getAddress());
            }
        }
        mCachedWrappers = null;
    }

    @Override
    public void saveSettings(StoreFrontStore csfStore) {
        csfStore.setEnumerating(true);
        database.clearStore(csfStore.getTitle());
    }

    @Override
    public boolean isSyncPending() {
        // True while any store sits in the pending map, until handleLogout clears it.
        return wrapperCache.size() > 0;
    }
    @Override
    public void resetSession() {
        // Only the pending wrapper is cleared; the other session fields remain, but
        // fetchLoginResult returns null from now on.
        currentWrapper = null;
    }

    @Override
    public String getStoreToken(String accountId) {
        if(mCachedWrappers == null) {
            mCachedWrappers = database.getStores();
        }
        for (StoreInput input : mCachedWrappers) {
            if (input.getStore().getStoreType() == Store.StoreType.CITRIX_STOREFRONT) {
                if (null != input.getStore().getFriendlyName() && input.getStore().getFriendlyName().equalsIgnoreCase(accountId))
                    return input.getStore().getTitle();
            }
        }
        return null;
    }

    @Override
        public boolean canAccessStore(Store store) {
        boolean accessible;
        // Storefront-type stores are accessible only when aggregated, WI-store type stores always,
        // and every other type never.
        switch (store.getStoreType()) {
            case CITRIX_STOREFRONT:
                accessible = store.isAggregated();
                break;
            case CITRIX_WI_STORE:
                accessible = true;
            break;
            default:
            accessible = false;
        }
        return accessible;
    }

    @Override
    public boolean isStoreAvailable(String friendlyName) {
        StoreInput storeInput = getStoreInput(friendlyName);
        if (storeInput == null) {
            return false;
        }
        Store store = storeInput.getStore();
        // The token check reads the front-door store's primary token, not a token for the store
        // found by friendlyName.
        return (store instanceof StoreFrontStore && store.isAggregated() && getStoreManager().getAthenaPrimaryToken() != null);
    }

    @Override
    public synchronized AMParams.AMStoreConfig getAuthParams (String friendlyName) throws AMSystemException {
        //get wrapper
        StoreInput storeWrapper = getStoreInput(friendlyName);
        AuthManService authService = ServiceLocator.getAuthRepository();
        AMParams.AMStoreConfig defStoreConfig = null;
        try {
            defStoreConfig = authService.parseStoreParams(friendlyName);
        } catch (AMException e) {
            AppLog.error(TAG,AppLog.getStackTrace(e));
            throw new AMSystemException("cannot get default Store config for:"+ friendlyName);
        }
        if (storeWrapper == null) {
            AppLog.warn(TAG, "no current store wrapper returning default for store ID"+ friendlyName);
            IStoreRepository storeRepository = DependencyFactory.createStoreRepository();
            storeWrapper = storeRepository.getStoreInput(friendlyName);
            if (storeWrapper == null){
                return defStoreConfig;
            }
        }

        // getStoreInput matches titles ignoring case, but this check is exact: a lookup for "work"
        // that finds a store titled "Work" throws "Store ID mismatch".
        Store store = storeWrapper.getStore();
        String title = store.getTitle();
        if (!title.equals(friendlyName)) {
            AppLog.warn(TAG, "Store ID mismatch:" + title + ":" + friendlyName);
            throw new AMSystemException("Store ID mismatch");
        }
        List<Gateway> gateways;
        List<Beacon> beacons;
        Gateway gateway;
        gateways = store.getGateways();
        beacons = store.getBeacons();
        gateway = store.getGateway();
        AppLog.info(TAG, "Default gateway from receiver:" + gateway);
        AppLog.info(TAG, "isViaGateway from receiver:" + store.isMandatory());
        //build return value
        try {
            // Adds the store's gateways, beacons, default gateway, mandatory flag, logon URL and
            // fallback URL to the default config; a failure here becomes an AMSystemException.
            return authService.resolveStoreParams(defStoreConfig, gateway, gateways, beacons, store.isMandatory(), store.getLogonUrl(), store.getFallbackUrl());
        } catch (AMException e) {
            AppLog.error(TAG, AppLog.getStackTrace(e));
            throw new AMSystemException("cannot get updated Store config for:" + friendlyName);
        }
    }

    /**
     * A static list of wrappers, separate from mCachedWrappers and wrapperCache, where each title,
     * ignoring case, has at most one entry. Every method is synchronized on the WrapperCache
     * class.
     */
    private static class WrapperCache {
        private static List<StoreInput> wrappers = new ArrayList<>();

        /**
         * Replaces the entry with the same title, or appends one, so a title never gets a second
         * entry.
         */
        public static synchronized void updateCachedStore(String accountName, Store store) {
            if (wrappers != null) {
                boolean isFound = false;

                for (int i = 0; i < wrappers.size(); i++) {
                    if (wrappers.get(i).getStore().getTitle().equalsIgnoreCase(store.getTitle())) {
                        wrappers.set(i, new StoreInput(accountName, store));
                        isFound = true;
                        break;
                    }
                }
                if (!isFound)
                    wrappers.add(new StoreInput(accountName, store));
            }
        }
        public static synchronized StoreInput findCachedWrapper(String friendlyName) {
            if (wrappers != null) {
                for (int i = 0; i < wrappers.size(); i++) {
                    if (wrappers.get(i).getStore().getTitle().equalsIgnoreCase(friendlyName)) {
                        return wrappers.get(i);
                    }
                }
            }
            return null;
        }
        /**
         * Removes only the first entry whose title matches; does nothing when none does.
         */
        public static synchronized void removeCachedStore(Store current) {
            if (wrappers != null) {
                for (int i = 0; i < wrappers.size(); i++) {
                    if (wrappers.get(i).getStore().getTitle().equalsIgnoreCase(current.getTitle())) {
                        wrappers.remove(i);
                        return;
                    }
                }
            }
        }

    }

    /**
     * Runs the SDK logout for aggregated stores only; other stores are just logged.
     */
    private void logoutAml(boolean isAggregated, String address) {
            if (isAggregated) {
                AppLog.info(TAG, "!@ logging out aml...");
                AuthSDK.logout(address);
            } else {
                AppLog.info(TAG, "!@ not logging out aml...");
            }
    }


    @Override
    public void deleteStore(String friendlyName) {
        lastSelectedStore = friendlyName;
    }

    @Override
    public void handleLogout(LogoutState logoutState) {
        clearPendoIntro();
        AppLog.info(TAG, "!@ logoutState is " + logoutState);
        // The pending map is read here, before it is cleared at the end, so pending PNA-type
        // stores drop their requests first.
        for (Map.Entry<String, StoreInput> entry : wrapperCache.entrySet()) {
            StoreInput cached = entry.getValue();
            if (Store.StoreType.CITRIX_PNA == cached.getStore().getStoreType())
                ((PnaStore)cached.getStore()).clearRequest();
        }
        StoreShortcutHelper helper = new StoreShortcutHelper(new RepositoryAccessor(), CitrixApplication.getApplication());
        helper.clearWebData();

            if (mCachedWrappers != null) {
                for (StoreInput input : mCachedWrappers) {
                    Store store = input.getStore();
                    if (Store.StoreType.CITRIX_STOREFRONT == store.getStoreType() && store.isAggregated()) {

                        // De-register push notifications
                        if (FeatureFlags.getInstance().isFeatureEnabled(R.string.rfandroid_4739_push_notification, store.getTitle())) {
                            PushDeregistrationUseCase useCase = new PushDeregistrationUseCase();
                            useCase.execute(input, new DisposableObserver<String>() {
                                @Override
                                public void onNext(String value) {
                                    AppLog.debug(TAG, "Device de-registration completed");
                                }

                                @Override
                                public void onError(Throwable e) {
                                    AppLog.debug(TAG, "!@ Device de-registration failed with error:" + e.getMessage());
                                }

                                @Override
                                public void onComplete() {

                                }
                            });
                        }

                        ((StoreFrontStore) store).setRelayState("");
                        ((StoreFrontStore) store).setAccountId("");
                        ((StoreFrontStore) store).setSessionId("");
                        ((StoreFrontStore) store).setSessionToken("");
                        ((StoreFrontStore) store).setDeviceId("");
                        ((StoreFrontStore) store).setStoreFrontVersion("");
                        ((StoreFrontStore) store).setDocumentUrl(null);
                        ((StoreFrontStore) store).setLoginInProgress(true);


                        //clean lease
                        LeaseCleanupHelper.Companion.cleanupOnLogoff(((StoreFrontStore) store).getTitle());

                        // The cached store object was changed in place, so saving it under its own
                        // user input keeps the database row and cache entry for its URL in step.
                        getStoreIndex(input.getUserInput(), (StoreFrontStore) store);
                    }
                }
            }

            // dontSendLogoffBroadcastToOtherListeners suppresses the SSO broadcast; every other
            // state sends it.
            if (!logoutState.equals(LogoutState.dontSendLogoffBroadcastToOtherListeners)) {
                SsoBroadcasts.sendSsoLogOut(CitrixApplication.getApplication().getContext());
            }
            wrapperCache.clear();
    }
    @Override
    public int getStoreStatusCode(String id, Store store)  {
        switch (store.getStoreType()) {
            case CITRIX_PNA:
                break;
            case CITRIX_SERVER:
                return 0;
            case CITRIX_WI_STORE:
                break;
            case CITRIX_STOREFRONT:
                StoreFrontStore csfStore = (StoreFrontStore) store;
                csfStore.refreshServerName();
                csfStore.refreshStoreUrl();
                csfStore.refreshStoreUri();
                csfStore.refreshAlternateUri();
                insertEndpoints(csfStore);
                break;
        }
        // keep the store in the pending collection, keyed by its URL
        wrapperCache.put(store.getUrl().toString().toLowerCase(Locale.ENGLISH), new StoreInput(id, store));

        // Counting runs against the database before this store is saved by getStoreIndex on the
        // next line.
        reportAccountCount();
        return getStoreIndex(id, store);
    }

    @Override
    public ServerInfo getStoreManager() {
        if(!storesLoaded) {
            AppLog.info(TAG, "Stores were never retrieved, maybe Receiver is not running");
            getAllStoreInputs();
        }
        return tokenAccessor;
    }

    private void clearPendoIntro() {
        // Fetched from Koin under a named qualifier; the qualifier string must match the one used
        // to register the cache.
        PendoFeatureCache cache = KoinJavaComponent.get(PendoFeatureCache.class, QualifierKt.named("pendoFeatureIntro"));
        cache.clear();
    }

    @Override
    public void applySettings(StoreFrontStore csfStore) {
        csfStore.setLoginInProgress(false);
        database.deleteStore(csfStore.getTitle());
    }

    @Override
    public String getCurrentStoreUrl() {
        return lastSelectedStore;
    }
}
