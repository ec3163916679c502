/*
 * Presents the resource list of the one store whose id is fixed at construction, and looks that
 * store's record up again in the store repository on every call. Most operations pick a use case
 * from the injected map by store class (StoreFrontStore or PnaStore), build a request through
 * DependencyFactory, call clearCancel() on the use case and run it through the UseCaseHandler.
 * Each run's anonymous callback reports to the ResourceListView and clears the busy or progress
 * indicator it raised. Resources are watched as Observable objects, so their changes arrive in
 * update(). The imagesLoading flag is shared by loadImages, areImagesLoaded, refreshStore and
 * cancelAll, and stops a second image download from starting while one is in flight.
 */
package com.pelvaro.client.Receiver.presenters;

import android.content.Context;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.PreferencesContract;
import com.pelvaro.client.Receiver.contracts.StoreBrowserContract;
import com.pelvaro.client.Receiver.contracts.ResourceListView;
import com.pelvaro.client.Receiver.contracts.ResourceView;
import com.pelvaro.client.Receiver.mdm.MDMHelper;
import com.pelvaro.client.Receiver.repository.filters.IResourceFilter;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.storage.ResourceStorage;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.SfResource;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.ActiveSessionListService;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.DeviceInfo;
import com.pelvaro.client.Receiver.util.EspressoHelper;
import com.pelvaro.client.Receiver.util.autoconfig.ConfigurationService;

import app.featureflag.FeatureFlags;

import app.storeflow.DetectedStoreRequest;
import app.storeflow.ResolvedStoreRequest;
import app.storeflow.ErrorResponseWithDetails;
import app.storeflow.ResponseWithErrorType;
import app.storeflow.ResponseWithErrorKind;
import app.storeflow.UserInputRequest2;
import app.storeflow.Response;
import app.storeflow.EmptyRequest;

import app.callback.UnhandledResponseCallback;
import app.callback.ResponseDispatcher;

import analytics.CasEventHandler;
import analytics.IcaDownloadInfo;
import analytics.IcaDownloadErrors;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Presenter for the store browser page.
 */
public class ResourceListPresenter implements ResourceView, Observer {

    /**
     * Created in the constructor through DependencyFactory rather than injected, and used for
     * every lookup of the current store record.
     */
    private final IStoreRepository storeRepository;
    private final UseCaseHandler useCaseRunner;
    private final ResourceListView view;
    /**
     * Use cases keyed by kind; a missing key gives null, which the get...UseCase helpers pass on
     * and callers treat as "nothing to run" by returning early.
     */
    private final Map<StoreBrowserContract.UseCases, UseCase> useCases;
    private final ConfigurationService configService;

    /**
     * Every public method resolves this id through getStoreInput each time, so a store that is no
     * longer in the repository shows up as a null record, not a stale Store.
     */
    private final String storeId;

    /**
     * True from the moment loadImages starts an image download until its callback runs, or until
     * cancelAll or refreshStore resets it; while true, areImagesLoaded reports the images as
     * loaded.
     */
    private boolean imagesLoading = false;

    public ResourceListPresenter(UseCaseHandler useCaseHandler,
                            ResourceListView view,
                            Map<StoreBrowserContract.UseCases, UseCase> useCases,
                            String currentStoreId,
                            ConfigurationService configService) {
        this.useCaseRunner = useCaseHandler;
        this.view = view;
        this.useCases = useCases;
        this.storeRepository = DependencyFactory.createStoreRepository();
        this.storeId = currentStoreId;
        this.configService = configService;
    }

    /**
     * The busy indicator (showBusy/hideBusy) is separate from the progress indicator below; only
     * updateFavorite uses the busy pair, while ICA launch, log off and refresh use the progress
     * pair.
     */
    private void prepareView() {
        view.showBusy();
    }
    private void finishView() {
        view.hideBusy();
    }

    private void showProgress() {
        view.setProgressVisible(true);
    }

    private void hideProgress() {
        view.setProgressVisible(false);
    }

    /**
     * Chooses by getStoreType() rather than by class; only the StoreFront store type has a
     * session-list use case, so loadActiveSessions does nothing for any other store.
     */
    private UseCase getSessionListUseCase(Store store) {
        UseCase ret = null;
        if (store.getStoreType() == Store.StoreType.CITRIX_STOREFRONT) {
            ret = useCases.get(StoreBrowserContract.UseCases.SF_DOWNLOAD_ACTIVE_SESSION_LIST);
        }
        return ret;
    }

    /**
     * Base request from the use case, the store name the user typed (StoreInput.getUserInput())
     * and the store; resource requests wrap it in a ResolvedStoreRequest.
     */
    private UserInputRequest2 createRequest(UseCase usecase, String storeName, Store store) {
        return DependencyFactory.createStoreTask(usecase, storeName, store);
    }

    /**
     * StoreFrontStore maps to the SF ICA use case and PnaStore to the PNA one; any other Store
     * subclass gives null, and launchIca then hides progress and returns without an error.
     */
    private UseCase getIcaDownloadUseCase(final Store store) {
        UseCase ret = null;
        if (store instanceof StoreFrontStore) {
            ret = useCases.get(StoreBrowserContract.UseCases.SF_DOWNLOAD_ICA);
        } else if (store instanceof PnaStore) {
            ret = useCases.get(StoreBrowserContract.UseCases.PNA_DOWNLOAD_ICA);
        }
        return ret;
    }

    /**
     * Same class split as the ICA lookup; a null result makes loadImages log an error and return.
     */
    private UseCase getImageDownloadUseCase(final Store store) {
        UseCase ret = null;
        if (store instanceof StoreFrontStore) {
            ret = useCases.get(StoreBrowserContract.UseCases.SF_DOWNLOAD_IMAGE);
        } else if (store instanceof PnaStore) {
            ret = useCases.get(StoreBrowserContract.UseCases.PNA_DOWNLOAD_IMAGE);
        }
        return ret;
    }

    /**
     * Wraps the base request so the use case also receives the resource being launched, subscribed
     * or resolved.
     */
    private ResolvedStoreRequest createResourceRequest(UseCase useCase,
                                                       String storeName,
                                                       Store store,
                                                       final Resource resource) {
        ResolvedStoreRequest request = DependencyFactory.createResolvedStoreRequest(createRequest(useCase, storeName, store));
        request.setResource(resource);
        return request;
    }

    /**
     * Only StoreFrontStore has this use case; for a PnaStore getSaasAppUrl returns without telling
     * the view.
     */
    private UseCase getSaasAppUrlUseCase(Store store) {
        UseCase ret = null;
        if (store instanceof StoreFrontStore) {
            ret = useCases.get(StoreBrowserContract.UseCases.SF_GET_SAAS_APP_URL);
        }
        return ret;
    }

    /**
     * Used by updateFavorite; the add/remove choice travels on the request, not in the choice of
     * use case.
     */
    private UseCase getSubscriptionUseCase(Store store) {
        UseCase ret = null;
        if (store instanceof StoreFrontStore) {
            ret = useCases.get(StoreBrowserContract.UseCases.SF_UPDATE_SUBSCRIPTION);
        } else if (store instanceof PnaStore) {
            ret = useCases.get(StoreBrowserContract.UseCases.PNA_UPDATE_SUBSCRIPTION);
        }
        return ret;
    }

    /**
     * Returns true for a null or empty list and always under Espresso. Otherwise it returns true
     * when a download is already running or every resource has a bitmap. Example: three resources,
     * one with a null bitmap and imagesLoading false, give false, so loadImages starts a download;
     * the same list with imagesLoading true gives true and no second download.
     */
    private boolean areImagesLoaded(final List<Resource> resources) {
        boolean imagesLoaded = true;

        if (resources != null && !resources.isEmpty()) {
            // image downloads are skipped when running under Espresso
            if (EspressoHelper.isEspressoAvailable()) {
                return true;
            }

            // check if all images are downloaded
            boolean allImagesLoaded = true;
            for (Resource resource : resources) {
                if (resource.getBitmap() == null) {
                    allImagesLoaded = false;
                }
            }

            AppLog.info("BrowserPresenter", "images loading or loaded:" + (imagesLoading || allImagesLoaded) + " : " + imagesLoading + ":" + allImagesLoaded);
            // The empty branch is the loaded-or-loading case and leaves imagesLoaded at true; only
            // the else branch reports images as missing.
            if (imagesLoading || allImagesLoaded) {
            } else {
                imagesLoaded = false;
            }
        }
        return imagesLoaded;
    }

    private void launchIca(final Resource resource) {
        // One id ties together the start, end and error analytics events, the request result field
        // and any launch error shown to the user.
        final String  transactionId = DeviceInfo.generateTransactionId();
        AppLog.debug("BrowserPresenter", "Generate transactionId for launch ICA resource: "+transactionId);

        // Progress is shown before the store lookup. The two early returns below hide it again,
        // and otherwise the response callbacks hide it.
        showProgress();

        IStoreRepository.StoreInput storeRecord = storeRepository.getStoreInput(storeId);
        if (storeRecord == null) {
            view.onError(ErrorType.ERROR_SBROWSER_CURRENT_STORE_IS_NULL);
            hideProgress();
            return;
        }

        Store store = storeRecord.getStore();
        String storeName = storeRecord.getUserInput();

        // Milliseconds since the epoch, taken before the request runs and passed to
        // view.launchResource on success as the launch start time.
        final long startTime = (new Date()).getTime();
        final UseCase useCase = getIcaDownloadUseCase(store);
        if (useCase == null) {
            hideProgress();
            return;
        }

        // The transaction id rides on the request through setResult, alongside the resource.
        ResolvedStoreRequest request = createResourceRequest(useCase, storeName, store, resource);
        request.setResult(transactionId);

        // cancelAll() calls cancelExecution() on every use case, so each run here calls
        // clearCancel() on its own use case first.
        useCase.clearCancel();

        // Analytics events and the detailed launch error need both the feature flag for this store
        // and a StoreFrontStore; the value is captured once so the callbacks send events that
        // match the start event.
        final boolean flagEnabled = FeatureFlags.getInstance().isEnabled(R.string.rfandroid_9091_SessionLaunchEvent, storeId)
                && store instanceof StoreFrontStore;
        if(flagEnabled) {
            IcaDownloadInfo info = new IcaDownloadInfo(transactionId, IcaDownloadErrors.Companion.getStartInfo(), resource.getResourceId(), "start");
            CasEventHandler.sendIcaDownload(storeId, info);
        }

        useCaseRunner.execute(useCase,
                request,
                new ResponseDispatcher<>(new UnhandledResponseCallback() {
                    @Override
                    public void handleResponse(ErrorResponseWithDetails response) {
                        AppLog.info("BrowserPresenter", "ICA is downloaded:" + resource.toString());

                        if(flagEnabled) {
                            IcaDownloadInfo info = new IcaDownloadInfo(transactionId, IcaDownloadErrors.Companion.getSuccessInfo(), resource.getResourceId(), "end");
                            CasEventHandler.sendIcaDownload(storeId, info);
                        }

                        // A resource that is neither an APPLICATION nor a DESKTOP is downloaded
                        // but not launched, and progress is still hidden.
                        if (resource.matchesType(Resource.ResourceType.APPLICATION)) {
                            view.launchResource(resource, Resource.ResourceType.APPLICATION, startTime);
                        } else if (resource.matchesType(Resource.ResourceType.DESKTOP)) {
                            view.launchResource(resource, Resource.ResourceType.DESKTOP, startTime);
                        }
                        hideProgress();
                    }

                    @Override
                    public void reportError(Response response) {
                        ErrorType errorType = response.getErrorType();
                        // Falls back to a fixed error type so that errorType.getErrorCode() below
                        // always has a value to read.
                        if (errorType == null) {
                            AppLog.error("BrowserPresenter", "ErrorType is null, fallback to unknown error");
                            errorType = ErrorType.ERROR_SF_ICA_SERVICE_ICA_RETURN_WITHOUT_ERROR;
                        }

                        // With the flag on, the user sees showLaunchError with the transaction id
                        // and error code; with it off, the generic onError path is used and no
                        // error event is sent.
                        if(flagEnabled) {
                            IcaDownloadInfo info = new IcaDownloadInfo(transactionId, IcaDownloadErrors.Companion.getErrorInfo(errorType.getErrorCode()), resource.getResourceId(), "error");
                            CasEventHandler.sendIcaDownload(storeId, info);
                            view.showLaunchError(transactionId, errorType.getErrorCode());
                        } else
                            view.onError(errorType);
                        hideProgress();
                    }
                }));
    }

    /**
     * Resolves a URL for a document that has a session URL. Unlike launchIca, it shows no progress
     * indicator. A missing store reports an error, and a store without this use case returns
     * silently.
     */
    private void getSaasAppUrl(final Resource resource) {
        IStoreRepository.StoreInput storeRecord = storeRepository.getStoreInput(storeId);
        if (storeRecord == null) {
            view.onError(ErrorType.ERROR_SBROWSER_CURRENT_STORE_IS_NULL);
            return;
        }

        Store store = storeRecord.getStore();
        String storeName = storeRecord.getUserInput();

        UseCase useCase = getSaasAppUrlUseCase(store);
        if (useCase == null) {
            return;
        }

        ResolvedStoreRequest request = createResourceRequest(useCase, storeName, store, resource);

        useCase.clearCancel();
        useCaseRunner.execute(useCase,
                request,
                new ResponseDispatcher<>(new UnhandledResponseCallback() {
                    @Override
                    public void handleResponse(ErrorResponseWithDetails response) {
                        AppLog.info("BrowserPresenter", "Saas App Url is:" + response.getDetails());
                        // On success the response details carry the URL that the view opens.
                        view.openSaasAppUrl(response.getDetails());
                    }

                    @Override
                    public void reportError(Response response) {
                        // The view first gets a null URL, so it knows no URL is coming, and then
                        // the error; getErrorType() may be null here, as nothing replaces it.
                        view.openSaasAppUrl(null);
                        view.onError(response.getErrorType());
                    }
                }));
    }

    /**
     * Returns null only when the store record is missing, after reporting the error, and an empty
     * list when the store has no resources. Favourites of a PnaStore come from local storage;
     * everything else goes through the repository filter. search and filterResources use it.
     */
    private List<Resource> loadResources(boolean refresh, IResourceFilter.FilterType type, String queryString) {
        List<Resource> resources = null;
        ResourceStorage resourceStorage = DependencyFactory.getResourceStorage();
        IStoreRepository.StoreInput storeRecord = storeRepository.getStoreInput(storeId);
        if (storeRecord == null) {
            view.onError(ErrorType.ERROR_SBROWSER_CURRENT_STORE_IS_NULL);
            return null;
        }

        Store store = storeRecord.getStore();

        // The header is shown before the resource check, so an empty store still gets its name and
        // filter type displayed.
        view.showHeader(store.getDisplayName(), type);

        resources = storeRepository.getResources(store);
        if (resources == null || resources.isEmpty()) {
            // A new empty list rather than null, so filterResources still passes it to
            // showResources and the view clears its list.
            return new ArrayList<>();
        }

        // when PNA we are returning favorites from the local resource storage
        if (store instanceof PnaStore && type == IResourceFilter.FilterType.FAVORITE) {
            // Favourites are read per store and per user login, so different logins on the same
            // store see separate favourite lists.
            resources = resourceStorage.getResources(store, store.getUserLogin());
            return resources;
        }

        // queryString is null for plain filtering and holds the search text for FilterType.SEARCH.
        resources = storeRepository.getFilteredResources(store, queryString, type);
        return resources;
    }

    /**
     * The request carries only addFavorite. removeFavorite is passed back to the view unchanged on
     * success. The busy indicator is cleared on every return path.
     */
    @Override
    public void updateFavorite(final Resource resource, boolean addFavorite, final boolean removeFavorite) {
        // Busy is shown before the lookup, so each early return below must call finishView().
        prepareView();

        IStoreRepository.StoreInput storeRecord = storeRepository.getStoreInput(storeId);
        if (storeRecord == null) {
            view.onError(ErrorType.ERROR_SBROWSER_CURRENT_STORE_IS_NULL);
            finishView();
            return;
        }

        Store store = storeRecord.getStore();
        String storeName = storeRecord.getUserInput();

        UseCase useCase = getSubscriptionUseCase(store);
        if (useCase == null) {
            finishView();
            return;
        }
        ResolvedStoreRequest request = createResourceRequest(useCase, storeName, store, resource);
        // The add-or-remove choice is sent to the subscription use case as the auto-select flag.
        request.setAutoSelect(addFavorite);

        useCase.clearCancel();

        final boolean addFav = addFavorite;
        useCaseRunner.execute(useCase,
                request,
                new ResponseDispatcher<>(new UnhandledResponseCallback() {
                    @Override
                    public void handleResponse(ErrorResponseWithDetails response) {
                        AppLog.info("BrowserPresenter", "Resource is added/removed as favourite:" + resource.toString());
                        // The view is told the resource set changed before it gets the specific
                        // favourite update.
                        view.onResourcesChanged();
                        view.onFavoriteUpdated(resource, addFav, removeFavorite);
                        finishView();
                    }

                    @Override
                    public void reportError(Response response) {
                        ErrorType errorType = response.getErrorType();
                        // A null error type shows nothing to the user but still clears the busy
                        // indicator.
                        if (errorType != null) {
                            view.onError(errorType);
                        }
                        finishView();
                    }
                }));
    }

    @Override
    public boolean isStoreEnabled() {
        // False when the record or its store is missing; otherwise the store's own active state.
        IStoreRepository.StoreInput storeRecord = storeRepository.getStoreInput(storeId);
        if (storeRecord == null) {
            return false;
        }
        Store store = storeRecord.getStore();

        if (store == null) {
            return false;
        }

        return store.isActive();
    }

    @Override
    public void loadActiveSessions() {
        // Fails silently on a missing store, unlike most methods here, and raises no indicator,
        // since refreshStore also calls it in the background.
        IStoreRepository.StoreInput storeRecord = storeRepository.getStoreInput(storeId);
        if (storeRecord == null) {
            return;
        }
        Store store = storeRecord.getStore();
        String storeName = storeRecord.getUserInput();

        final UseCase useCase = getSessionListUseCase(store);
        if (useCase == null) {
            return;
        }
        final UserInputRequest2 request = createRequest(useCase, storeName, store);

        useCase.clearCancel();

        useCaseRunner.execute(useCase, request, new ResponseDispatcher<>(new UnhandledResponseCallback() {
            @Override
            public void handleResponse(Response response) {
                AppLog.info("BrowserPresenter", "ActiveSession list downloaded");
                // The list comes from the static ActiveSessionListService, which the use case
                // fills, not from the response object.
                view.showActiveSessions(ActiveSessionListService.getActiveSessions());
            }

            @Override
            public void reportError(Response response) {
                AppLog.info("BrowserPresenter", "ActiveSession list not downloaded");
                // A null list tells the view the download failed.
                view.showActiveSessions(null);
            }
        }));
    }

    @Override
    public void update(Observable observable, Object o) {
        IStoreRepository.StoreInput storeRecord = storeRepository.getStoreInput(storeId);
        if (storeRecord == null) {
            view.onError(ErrorType.ERROR_SBROWSER_CURRENT_STORE_IS_NULL);
            return;
        }

        Store store = storeRecord.getStore();

        ResourceStorage resourceStorage = DependencyFactory.getResourceStorage();
        List<Resource> currentResources = null;

        if (store.getStoreType() == Store.StoreType.CITRIX_PNA) {
            currentResources = resourceStorage.getResources(store, store.getUserLogin());
        } else if (store.getStoreType() == Store.StoreType.CITRIX_STOREFRONT) {
            currentResources = storeRepository.getFilteredResources(store, null, IResourceFilter.FilterType.FAVORITE);
        }

        for (Resource resource : currentResources) {
            // Matching uses equals, so an entry that equals the changed object is updated even if
            // it is a different instance.
            if (observable.equals(resource)) {
                view.updateResource(resource, true);
            }
        }
    }

    @Override
    public void logOffAll(Context context) {
        // A separate repository instance; the callbacks below set its logout state on both success
        // and failure.
        final IStoreRepository repository = DependencyFactory.createStoreRepository();
        // Progress is shown and all running use cases are cancelled before the repository is told
        // about the logout and the LOGOFF_ALL use case runs.
        showProgress();
        cancelAll();
        repository.handleLogout(IStoreRepository.LogoutState.sendLogoffBroadcastToOtherListeners);
        UseCase useCase = useCases.get(StoreBrowserContract.UseCases.LOGOFF_ALL);
        EmptyRequest request = DependencyFactory.createRequestBuilder();
        // cancelAll() just cancelled this use case too, so clearCancel() is needed before it can
        // run.
        useCase.clearCancel();
        useCaseRunner.execute(useCase,
                request,
                new ResponseDispatcher<>(new UnhandledResponseCallback() {
                    @Override
                    public void handleResponse(ResponseWithErrorKind response) {
                        // The MDM cache is cleared and the view is told about the log off only on
                        // success; failure just logs and hides progress.
                        MDMHelper.clearCache();
                        AppLog.info("BrowserPresenter", "LogOff All Successful");
                        hideProgress();
                        view.onLoggedOff();
                        repository.setLogoutState(IStoreRepository.LogoutState.sendLogoffBroadcastToOtherListeners);

                    }

                    @Override
                    public void reportError(ResponseWithErrorKind response) {
                        AppLog.error("BrowserPresenter", "LogOff All UnSuccessful :" + response.toString());
                        hideProgress();
                        repository.setLogoutState(IStoreRepository.LogoutState.sendLogoffBroadcastToOtherListeners);
                    }
                }));
    }

    @Override
    public void cancelAll() {
        // Cancels every non-null use case in the map, running or not, then clears imagesLoading so
        // the next loadImages can start a fresh download.
        for (UseCase usecase : useCases.values()) {
            if (usecase != null) {
                usecase.cancelExecution();
            }
        }
        imagesLoading = false;
    }

    @Override
    public String getUserName() {
        // Returns an empty string when the record or its store is missing; otherwise
        // getUserLogin() as it stands, which can itself be null or empty.
        String userName = "";
        IStoreRepository.StoreInput storeRecord = storeRepository.getStoreInput(storeId);
        if (storeRecord == null) {
            return userName;
        }

        Store store = storeRecord.getStore();
        if (null != store)
            userName = store.getUserLogin();

        return userName;
    }

    @Override
    public void schedulePeriodicConfiguration(final Context context) {
        AppLog.info("BrowserPresenter", "schedulePeriodicConfiguration: Started.");
        // Delegates to the configuration service with the caller's Context.
        configService.schedulePeriodicConfig(context);
    }

    @Override
    public void reloadStore() {
        // Before refreshing, sets the store's hasResources flag from the list it already holds.
        // Example: a StoreFrontStore whose list has 0 entries gets setHasResources(false). A store
        // of another class, or a null list, leaves the flag as it was. refreshStore runs in every
        // case, even with no record.
        IStoreRepository.StoreInput storeRecord = storeRepository.getStoreInput(storeId);
        if (storeRecord != null) {
            Store store = storeRecord.getStore();
            List<Resource> resourceList = store instanceof StoreFrontStore ? ((StoreFrontStore) store).getResourceList()
                    : store instanceof PnaStore ? ((PnaStore) store).getResources() : null;
            if (resourceList != null){
                int resourceSize = resourceList.size();
                storeRecord.getStore().setHasResources(resourceSize > 0);
            }
        }

        refreshStore();
    }

    @Override
    public void loadImages(IResourceFilter.FilterType type) {
        // Reports an error on a missing store and returns silently when the repository has no
        // resource list; it starts a download only when areImagesLoaded says images are missing
        // and none is in flight.
        IStoreRepository.StoreInput storeRecord = storeRepository.getStoreInput(storeId);
        if (storeRecord == null) {
            view.onError(ErrorType.ERROR_SBROWSER_CURRENT_STORE_IS_NULL);
            return;
        }

        Store store = storeRecord.getStore();
        final List<Resource> resources = storeRepository.getResources(store);
        if (resources == null) {
            return;
        }
        String storeName = storeRecord.getUserInput();

        if (!areImagesLoaded(resources)) {

            final UseCase imageUseCase = getImageDownloadUseCase(store);
            if (imageUseCase == null) {
                AppLog.error("BrowserPresenter", "No usecase to download images");
                return;
            }

            UserInputRequest2 request = createRequest(imageUseCase, storeName, store);

            // Set before execute so that any loadImages call made while the download runs sees it
            // and does not start another.
            imagesLoading = true;

            imageUseCase.clearCancel();

            useCaseRunner.execute(imageUseCase,
                    request,
                    new ResponseDispatcher<>(new UnhandledResponseCallback() {
                        @Override
                        public void handleResponse(ErrorResponseWithDetails response) {
                            AppLog.info("BrowserPresenter", "All Images Loaded");
                            // Cleared on both outcomes, so a later loadImages can retry if bitmaps
                            // are still missing.
                            imagesLoading = false;
                        }

                        @Override
                        public void reportError(Response response) {
                            ErrorType errorType = response.getErrorType();
                            if (errorType != null) {
                                view.onError(errorType);
                            }
                            imagesLoading = false;
                        }
                    }));
        }
    }

    @Override
    public boolean hasUserName() {
        // True only when the record and store exist and the login is non-null and non-empty.
        IStoreRepository.StoreInput storeRecord = storeRepository.getStoreInput(storeId);
        if (storeRecord == null) {
            return false;
        }

        Store store = storeRecord.getStore();
        if (store == null || store.getUserLogin() == null|| store.getUserLogin().isEmpty()) {
            return false;
        }
        return true;
    }

    @Override
    public void openResource(Resource resource) {
        if (resource.matchesType(Resource.ResourceType.DOCUMENT)) {
            if (resource instanceof SfResource) {
                SfResource sfResource = (SfResource)resource;
                if (sfResource.getSessionUrl() != null) {
                    getSaasAppUrl(resource);
                } else {
                    view.openDocument(resource);
                }
            } else {
                view.openDocument(resource);
            }
        } else {
            launchIca(resource);
        }
    }

    @Override
    public void search(final String query) {
        if (query.isEmpty()) {
            view.showResources(null);
            return;
        }
        List<Resource> resources = loadResources(false, IResourceFilter.FilterType.SEARCH, query);
        view.showResources(resources);
    }

    @Override
    public void filterResources(final boolean pinned, final IResourceFilter.FilterType type) {
        List<Resource> resources = loadResources(pinned, type, null);

        if (resources == null) {
            return;
        }

        view.showResources(resources);
    }

    @Override
    public void refreshStore() {
        IStoreRepository.StoreInput storeRecord = storeRepository.getStoreInput(storeId);
        if (storeRecord == null) {
            view.onError(ErrorType.ERROR_SBROWSER_CURRENT_STORE_IS_NULL);
            return;
        }

        Store store = storeRecord.getStore();

        showProgress();

        UseCase imageUseCase = getImageDownloadUseCase(store);
        if(imageUseCase != null)
            imageUseCase.cancelExecution();

        imagesLoading = false;

        DetectedStoreRequest request =
                DependencyFactory.createDetectedStoreRequest(store.getAddress(), store);

        // The refresh use case is cleared with clearCancel() before running, like the other
        // requests here.
        final UseCase useCase = useCases.get(StoreBrowserContract.UseCases.REFRESH);
        useCase.clearCancel();
        useCaseRunner.execute(useCase,
                request,
                new ResponseDispatcher<>(new UnhandledResponseCallback() {
                    @Override
                    public void handleResponse(ResponseWithErrorType response) {
                        AppLog.info("BrowserPresenter", "RefreshStore Successful");
                        hideProgress();
                        // Progress is hidden before the view reloads its resources.
                        view.onResourcesChanged();

                        // Active sessions are only reloaded here when the workspace hub is not in use.
                        if (ReceiverModule.createPreferencesPresenter().getIntSetting(PreferencesContract.SettingType.WorkspaceHubSetting) == 0
                                || !FeatureFlags.getInstance().isEnabled(R.string.rfandroid_workspace_hub, storeId)) {
                            loadActiveSessions();
                        }
                    }

                    @Override
                    public void reportError(ResponseWithErrorType response) {
                        AppLog.error("BrowserPresenter", "RefreshStore All UnSuccessful :" + response.toString());
                        // A failed refresh only logs and hides progress; the view gets no error.
                        hideProgress();
                    }
                }));
    }

    @Override
    public void observeFavorites(IResourceFilter.FilterType type) {
        if (type == IResourceFilter.FilterType.FAVORITE) {

            IStoreRepository.StoreInput storeRecord = storeRepository.getStoreInput(storeId);
            if (storeRecord == null) {
                view.onError(ErrorType.ERROR_SBROWSER_CURRENT_STORE_IS_NULL);
                return;
            }

            Store store = storeRecord.getStore();
            ResourceStorage resourceStorage = DependencyFactory.getResourceStorage();

            List<Resource> resources = null;
            if (store.getStoreType() == Store.StoreType.CITRIX_STOREFRONT) {
                resources = storeRepository.getFilteredResources(store, null, IResourceFilter.FilterType.FAVORITE);
            } else if (store.getStoreType() == Store.StoreType.CITRIX_PNA) {
                resources = resourceStorage.getResources(store, store.getUserLogin());
            }
            if (resources == null || resources.isEmpty()) {
                return;
            }
            for (int index = 0; index < resources.size(); index++) {
                resources.get(index).addObserver(this);
            }
        }
    }

    @Override
    public void observeResource(Resource resource) {
        // A null resource is ignored instead of being registered.
        if (resource != null) {
            resource.addObserver(this);
        }
    }
}
