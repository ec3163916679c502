/*
 * Drives the store list screen: it shows the repository's stores, launches the store the user
 * picks, and removes a store's local data. Picking a store turns on progress. Discovery stores
 * then go through launchManagedStore, whose StoreDetectionCallback resolves them to one concrete
 * store before calling launchStore; other stores go to launchStore directly. launchStore runs the
 * switch-store use case and hands a loaded store to tryLoadStore, which delegates to the inherited
 * connectFirstActiveStore. The callbacks of launchStore, clearSelection and the detection step
 * hide the progress indicator on both success and failure.
 */
package com.pelvaro.client.Receiver.presenters;

import android.content.Context;
import android.webkit.CookieManager;

import app.callback.ResponseDispatcher;
import app.callback.UnhandledResponseCallback;
import app.storeflow.ClickedStoreRequest;
import app.storeflow.CredentialRequest;
import app.storeflow.LoginParamsResponse;
import app.storeflow.SwitchStoreResponse;

import com.pelvaro.auth.AuthMan;
import com.pelvaro.client.Receiver.XMHelper.XMAdapter;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.ConfigView;
import com.pelvaro.client.Receiver.contracts.StoreSelectionActions;
import com.pelvaro.client.Receiver.contracts.StoreListView;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.mdm.MDMHelper;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.authMan.AuthManProvider;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.storage.StoreCache;
import com.pelvaro.client.Receiver.repository.storage.StoreRepositoryImpl;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.usecases.SwitchStoreUseCase;
import com.pelvaro.client.Receiver.usecases.TestDriveUseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.ArcDeviceChecker;
import com.pelvaro.client.Receiver.util.autoconfig.CemUtils;

import app.featureflag.FeatureFlags;
import lease.LeaseSyncManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class StoreListPresenter extends StoreListAndWelcomePresenter implements StoreSelectionActions {

    /**
     * Singleton handler passed to connectFirstActiveStore in tryLoadStore; the injected useCases
     * handler runs every other use case here.
     */
    final UseCaseHandler defaultUseCases = UseCaseHandler.getInstance();
    public UseCaseHandler useCases;
    private AuthManProvider authManager;
    private final StoreListView view;
    /**
     * Repository instance read only by hasSelection; the other methods fetch a repository from
     * DependencyFactory on each call.
     */
    private IStoreRepository storeRepository;

    public StoreListPresenter(UseCaseHandler useCases, StoreListView view) {
        this.useCases = useCases;
        this.view = view;
        this.authManager = AuthManProvider.getInstance();
        this.storeRepository = StoreRepositoryImpl.getInstance();
    }

    /**
     * Appends the cached managed stores to result; a null item list from storage leaves it
     * unchanged.
     */
    private void addManagedStores(List<IStoreRepository.StoreInput> result) {
        StoreCache storage = DependencyFactory.createStorage();
        if (storage.getItems() != null) {
            result.addAll(storage.getItems());
        }
    }

    /**
     * Starts detection for a discovery store. The store URL in external form, the typed address
     * and the store's secure flag form a CredentialRequest. The outcome goes to a
     * StoreDetectionCallback that holds the same address and store, so it can fall back to them.
     */
    private void launchManagedStore(IStoreRepository.StoreInput storeRecord) {
        AppLog.info("StoreListPresenter", "launchManagedStore: Selected a discovery store.");

        Store emptyWebStore = storeRecord.getStore();
        String storeAddress = storeRecord.getUserInput();
        String emptyWebStoreUrl = emptyWebStore.getUrl().toExternalForm();
        boolean secureValue = emptyWebStore.isSecure();

        CredentialRequest requestModel = new CredentialRequest(emptyWebStoreUrl, storeAddress, true, secureValue);
        this.useCases.execute(ServiceLocator.createUseCase(), requestModel, new ResponseDispatcher<LoginParamsResponse>(new StoreDetectionCallback(storeAddress, emptyWebStore)));
    }

    private void showProgress() {
        this.view.onLoadingChanged(true);
    }

    private void hideProgress() {
        this.view.onLoadingChanged(false);
    }

    /**
     * Returns connectFirstActiveStore's result; callers treat false as
     * ERROR_WELCOME_LAUNCH_RESPONSE_CANNOT_LOAD_STORE. The callback routes item updates to this
     * presenter's view, supplies no ConfigView and ignores onStoreReady.
     */
    private boolean tryLoadStore(Store store, String url) {
        return this.connectFirstActiveStore(store, this.defaultUseCases, url, false, new StoreListAndWelcomePresenter.Callback() {
            @Override
            public StoreListView getItemCallback() {
                return StoreListPresenter.this.view;
            }

            @Override
            public ConfigView getStoreCallback() {
                return null;
            }

            @Override
            public void onStoreReady(Store store) {}
        });
    }

    /**
     * Runs once restoreToDefaults finishes and hands the same record to the caller's onDone.
     */
    private static void restoreDone(Consumer<IStoreRepository.StoreInput> onDone, IStoreRepository.StoreInput storeRecord) {
        AppLog.info("StoreListPresenter", "restoreToDefaults: Done.");
        onDone.accept(storeRecord);
    }

    /**
     * Does not turn on progress itself; when reached from selectStore the indicator is already
     * showing, and both callback outcomes hide it.
     */
    public void launchStore(String storeULR, Store store) {
        SwitchStoreUseCase useCase = ReceiverModule.createSwitchStoreUseCase();

        ClickedStoreRequest requestModel = ReceiverModule.createStoreSession(storeULR, store);

        UnhandledResponseCallback callback = new UnhandledResponseCallback() {
            @Override
            public void handleResponse(SwitchStoreResponse response) {
                StoreListPresenter.this.hideProgress();
                // The response must belong to the address requested here; a response for any other
                // address is reported as an error and nothing is loaded.
                if (!response.getUserInput().equals(storeULR)) {
                    StoreListPresenter.this.view.onError(ErrorType.ERROR_WELCOME_LAUNCH_RESPONSE_DIFFERENT_ADDRESS);
                } else if (response.getResponseType() == ResponseType.STORE_LOADED) {
                    // Details are shown only when the use case switched stores and the view has a
                    // selection; loading is attempted either way.
                    IStoreRepository.StoreInput selectedStoreInput = StoreListPresenter.this.view.getSelectedStore();
                    if (response.isSwitched() && selectedStoreInput != null) {
                        StoreListPresenter.this.view.showStoreDetails(selectedStoreInput);
                    }

                    if (!StoreListPresenter.this.tryLoadStore(response.getStore(), storeULR)) {
                        StoreListPresenter.this.view.onError(ErrorType.ERROR_WELCOME_LAUNCH_RESPONSE_CANNOT_LOAD_STORE);
                    }
                } else {
                    // Any response type other than STORE_LOADED counts as an illegal response.
                    StoreListPresenter.this.view.onError(ErrorType.ERROR_WELCOME_LAUNCH_ILLEGAL_RESPONSE);
                }

            }

            @Override
            public void reportError(SwitchStoreResponse response) {
                StoreListPresenter.this.hideProgress();
                ErrorType err = response.getError();
                // A null error hides progress without telling the view anything.
                if (err != null) {
                    StoreListPresenter.this.view.onError(err);
                }

            }
        };
        this.useCases.execute(useCase, requestModel, new ResponseDispatcher(callback));
    }

    /**
     * Runs the demo use case against a fixed test URL and, on STORE_LOADED, loads the result
     * through tryLoadStore. Any other successful response type only hides progress.
     */
    @Override
    public void clearSelection() {
        this.showProgress();
        TestDriveUseCase useCase = ReceiverModule.createDemoUseCase();
        CredentialRequest requestModel = ReceiverModule.createAuthRequest("https://testdrive.example", null, false, false);

        UnhandledResponseCallback callback = new UnhandledResponseCallback() {
            @Override
            public void handleResponse(LoginParamsResponse response) {
                StoreListPresenter.this.hideProgress();
                if (response.getResponseType() == ResponseType.STORE_LOADED && !StoreListPresenter.this.tryLoadStore(response.getStore(), response.getUserInput())) {
                    StoreListPresenter.this.view.onError(ErrorType.ERROR_WELCOME_LAUNCH_RESPONSE_CANNOT_LOAD_STORE);
                }

            }

            @Override
            public void reportError(LoginParamsResponse response) {
                StoreListPresenter.this.hideProgress();
                ErrorType err = response.getError();
                if (err != null) {
                    StoreListPresenter.this.view.onError(err);
                }

            }
        };
        this.useCases.execute(useCase, requestModel, new ResponseDispatcher(callback));
    }

    /**
     * Entry point for picking a store: discovery stores need detection before launch, while other
     * store types launch directly with the typed address.
     */
    @Override
    public void selectStore(IStoreRepository.StoreInput storeRecord) {
        this.showProgress();
        Store store = storeRecord.getStore();
        if (store.getStoreType() == Store.StoreType.DISCOVERY_STORE) {
            AppLog.info("StoreListPresenter", "launchManagedStore: Found a discovery store: " + store.getDiscoveryName());
            this.launchManagedStore(storeRecord);
        } else {
            this.launchStore(storeRecord.getUserInput(), store);
        }

    }

    /**
     * Clears what the app keeps for a store. That covers lease files for StoreFrontStore, feature
     * flags keyed by title, and the record passed to getStoreStatus. Aggregated stores also lose
     * the XMAdapter state, the MDM cache and the saved "wsuiBranchName" preference. The view is
     * then refreshed from getAllStoreInputs of the same repository instance.
     */
    @Override
    public void deselectStore(IStoreRepository.StoreInput storeRecord) {
        if (storeRecord.getStore() instanceof StoreFrontStore) {
            AppLog.debug("StoreListPresenter", "Delete lease files and keys files when removing store");
            LeaseSyncManager.INSTANCE.deleteLeaseFiles(storeRecord.getStore().getTitle());
        }

        FeatureFlags.getInstance().clearForStore(storeRecord.getStore().getTitle());
        IStoreRepository storeRepositoryResponse = DependencyFactory.createStoreRepository();
        storeRepositoryResponse.getStoreStatus(storeRecord.getUserInput(), storeRecord.getStore());


        if (storeRecord.getStore().isAggregated()) {
            XMAdapter.getInstance().initXmhl();
            MDMHelper.clearCache();
            CitrixApplication.getApplication().getPreferences().edit().remove("wsuiBranchName").apply();
        }

        AppLog.info("StoreListPresenter", "updateStoreList called from removeStore");
        this.view.showStores(storeRepositoryResponse.getAllStoreInputs());
    }

    /**
     * Turns loading on and resets the store's preferences to defaults; onDone receives the record
     * once the reset reports back. Loading is not turned off here, which leaves that to onDone.
     */
    @Override
    public void launchStore(Context context, IStoreRepository.StoreInput storeRecord, Consumer<IStoreRepository.StoreInput> onDone) {
        this.view.onLoadingChanged(true);
        AppLog.info("StoreListPresenter", "restoreToDefaults()");
        CemUtils.newPreferencesService().restoreToDefaults(context, storeRecord, this.useCases, () -> restoreDone(onDone, storeRecord));
    }

    /**
     * True as soon as any store has a live session. That means a cookie for its URL in
     * CookieManager for CITRIX_WI_STORE, LoggedOn status from AuthMan for CITRIX_STOREFRONT, or
     * hasRequest for CITRIX_PNA. For example, [PNA store without a request, StoreFront store
     * logged on] returns true at the second entry. A store of any other type never sets the flag.
     */
    @Override
    public boolean hasSelection() {
        boolean selected = false;
        Iterator iterator = storeRepository.getAllStoreInputs().iterator();

        while(true) {
            if (!iterator.hasNext()) {
                return selected;
            }
            IStoreRepository.StoreInput r = (IStoreRepository.StoreInput) iterator.next();
            Store store = r.getStore();

            if (store.getStoreType().equals(Store.StoreType.CITRIX_WI_STORE)) {
                if (CookieManager.getInstance().getCookie(r.getStore().getUrl().toString()) != null) {
                    selected = true;
                } else {
                    selected = false;
                }
            } else {
                if (store.getStoreType().equals(Store.StoreType.CITRIX_STOREFRONT)) {
                    selected = authManager.getLogonStatusForStore(store.getTitle()).equals(AuthMan.LogonStatus.LoggedOn);
                } else {
                    if (store.getStoreType().equals(Store.StoreType.CITRIX_PNA)) {
                        selected = ((PnaStore)store).hasRequest();
                    }
                }
            }
            // Breaking on the first true means selected is false at the start of every iteration,
            // which is why types matched by no branch leave it false.
            if (selected) break;
        }
        return selected;
    }

    /**
     * Sends the view a copy of the repository's stores, plus the managed stores when
     * ArcDeviceChecker.isArcDevice is true. A null list from the repository is logged and the view
     * is not updated.
     */
    @Override
    public void setAutoLaunch(boolean autoLaunch) {
        List<IStoreRepository.StoreInput> list = new ArrayList<>();
        IStoreRepository storeRepositoryResponse = DependencyFactory.createStoreRepository();
        List<IStoreRepository.StoreInput> stores = storeRepositoryResponse.getAllStoreInputs();
        if(stores == null){
            AppLog.info("StoreListPresenter", "Stores = null");
            return;
        } else {
            list.addAll(stores);
        }
        AppLog.info("StoreListPresenter", "Stores = " + stores.size());

        if (ArcDeviceChecker.isArcDevice(CitrixApplication.getApplication())) {
            addManagedStores(list);
        }
        AppLog.info("StoreListPresenter", "updateStoreList called from loadStoreList");
        view.showStores(list);
    }

    /**
     * Handles the outcome of discovery-store detection and ends by launching a store either way:
     * on success, the single detected store; on any failure, the original discovery store, through
     * reportError.
     */
    private class StoreDetectionCallback extends UnhandledResponseCallback {
        private String storeAddress;
        private Store store;

        /**
         * A missing response type is treated as ERROR, so it falls into the not-found branch.
         */
        private ResponseType resolveResponseType(LoginParamsResponse response) {
            return response.getResponseType() != null ? response.getResponseType() : ResponseType.ERROR;
        }

        /**
         * Wraps a failure in a response for the stored address and feeds it to reportError, so
         * every detection failure shares the fallback launch; the ErrorType appears only in the
         * logged response.
         */
        private void reportDetectionError(ResponseType type, ErrorType err) {
            this.reportError(new LoginParamsResponse(type, err, this.storeAddress));
        }

        @Override
        public void handleResponse(LoginParamsResponse response) {
            StoreListPresenter.this.hideProgress();
            ResponseType type = this.resolveResponseType(response);
            // Detection succeeds only when exactly one store is mapped. An empty map reports
            // ERROR_STORE_DETECTION_FAILED_WITH_NONE and two or more report
            // ERROR_STORE_DETECTION_FAILED_WITH_MANY. For example, a map of size 2 ends in
            // reportError, which relaunches the discovery store itself.
            if (type == ResponseType.STORE_FOUND && response.getStore() != null) {
                AppLog.info("StoreDetectionCallback", "handleResponse: Store successfully detected. ");
                Map map = response.getStore().getStoresByKey();
                if (map.isEmpty()) {
                    AppLog.errorWithThrowable("StoreDetectionCallback", "handleResponse: ", new IllegalStateException("No mapping from Discovery store: " + response.getStore()));
                    this.reportDetectionError(type, ErrorType.ERROR_STORE_DETECTION_FAILED_WITH_NONE);
                } else if (map.size() > 1) {
                    AppLog.error("StoreDetectionCallback", "handleResponse: No mapping from Discovery store: " + response.getStore());
                    this.reportDetectionError(type, ErrorType.ERROR_STORE_DETECTION_FAILED_WITH_MANY);
                } else {
                    AppLog.info("StoreDetectionCallback", "handleResponse: Removing discovery store...");
                    // The discovery record is passed to getStoreStatus before the mapped store is
                    // launched; a positive result is only logged.
                    if (DependencyFactory.createStoreRepository().getStoreStatus(this.storeAddress, this.store) > 0) {
                        AppLog.info("StoreDetectionCallback", "handleResponse: Done.");
                    }

                    // The map holds exactly one entry here, so findFirst always yields it, and its
                    // value is launched under the address the user typed.
                    StoreListPresenter.this.launchStore(this.storeAddress, (Store) ((Map.Entry) map.entrySet().stream().findFirst().get()).getValue());
                }
            } else {
                AppLog.error("StoreDetectionCallback", "handleResponse: The discovery store wasn't found: " + type);
                this.reportDetectionError(type, ErrorType.ERROR_STORE_DETECTION_FAILED);
            }

        }

        /**
         * Hides progress, logs the response, and falls back to launching the original discovery
         * store under the same address; no error reaches the view.
         */
        @Override
        public void reportError(LoginParamsResponse response) {
            StoreListPresenter.this.hideProgress();
            AppLog.error("StoreDetectionCallback", "reportError: " + response);
            StoreListPresenter.this.launchStore(this.storeAddress, this.store);
        }

        private StoreDetectionCallback(String storeAddress, Store store) {
            this.storeAddress = storeAddress;
            this.store = store;
        }
    }
}
