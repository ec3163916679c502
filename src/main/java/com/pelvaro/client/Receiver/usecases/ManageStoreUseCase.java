/*
 * Turns a detected store into one cached, loaded preferred store. The detected store offers stores
 * keyed by title. When there are several, those whose URL is already in the repository are
 * dropped, and the user picks one of the rest through a selector dialog. A single store is used
 * without a prompt. The chosen store gets duplicate checks, primary and gateway settings and the
 * saved account name. It is then passed to the repository, tracked, and loaded according to its
 * type. StoreFront and PNA stores go to a loader whose reply comes back through responseCallback.
 * Web Interface stores are reported as loaded straight away. Each failure ends with a
 * ManualParamsResponse sent to onError.
 */
package com.pelvaro.client.Receiver.usecases;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.PromptContract.RequestType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.stores.CitrixServerStore;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.WebInterfaceStore;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.ui.activities.StoreSelectorActivity;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.ArcDeviceChecker;
import com.pelvaro.client.Receiver.util.FileLoggerService;
import com.pelvaro.client.Receiver.util.ReceiverHelper;
import com.pelvaro.client.Receiver.util.SecurePrefs;

import app.callback.ResponseDispatcher;
import app.callback.UnhandledResponseCallback;
import app.storeflow.DuplicateCheckRequest;
import app.storeflow.LoadedStoreRequest;
import app.storeflow.ManualParamsResponse;
import app.storeflow.StoreSelectionResponse;
import app.storeflow.StringSetHolder;
import app.storeflow.TextPromptResponse;
import events.EventBus;
import events.PolicyEvents;
import app.featureflag.FeatureFlags;
import analytics.AnalyticsTracker;

import java.util.Iterator;
import java.util.Map;

/**
 * Picks the preferred store offered by a detected store, caches it and loads it.
 */
public class ManageStoreUseCase extends UseCase<DuplicateCheckRequest, ManualParamsResponse> {
    /**
     * Shared workflow executor that runs the StoreFront and PNA loaders.
     */
    private final UseCaseHandler executor = ServiceLocator.getWorkflow();
    /**
     * Repository used both for duplicate checks and for caching the chosen store.
     */
    private final IStoreRepository storeRepository = DependencyFactory.createStoreRepository();

    /**
     * The account name is read from secure preferences using the store's title as the key.
     */
    private void applyStoreSettings(final Store store) {
        store.setAccountName(SecurePrefs.getInstance().getSecureString(store.getTitle()));
    }

    /**
     * Linear scan of every stored input; URLs are compared as strings ignoring case, so the same
     * address with a different letter case counts as present.
     */
    private boolean isStoreAddressInRepository(final String address) {
        final Iterator<IStoreRepository.StoreInput> storeInputs = storeRepository.getAllStoreInputs().iterator();

        while (storeInputs.hasNext()) {
            if (storeInputs.next().getStore().getUrl().toString().equalsIgnoreCase(address)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only for an aggregated StoreFront store when at least one aggregated store is already
     * in the repository. Any other store type, or a non-aggregated store, returns false without
     * scanning.
     */
    private boolean isSecondFdXmStore(Store preferredStore) {
        if (preferredStore.getStoreType() != Store.StoreType.CITRIX_STOREFRONT) {
            return false;
        }

        if (!preferredStore.isAggregated()) {
            return false;
        }

        final Iterator<IStoreRepository.StoreInput> storeInputs = storeRepository.getAllStoreInputs().iterator();

        while (storeInputs.hasNext()) {
            if (storeInputs.next().getStore().isAggregated()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The store type chooses the loader, and the runtime class must match that type. A CITRIX_PNA
     * type on a non-PnaStore object ends in the class-type error and not in a load.
     */
    private void loadStoreByType(final Store preferredStore) {
        switch (preferredStore.getStoreType()) {

            case CITRIX_STOREFRONT:
                if (preferredStore instanceof StoreFrontStore) {
                    LoadedStoreRequest request = DependencyFactory.createRequestFromOptions(getRequest(), preferredStore);
                    UseCase useCase = DependencyFactory.createStoreFrontLoader();

                    // The loader's reply is handled by responseCallback, which checks it against
                    // this request's user input.
                    executor.execute(useCase, request, new ResponseDispatcher<>(responseCallback));
                } else {
                    notifyError(ErrorType.ERROR_MSTORE_PREFEERED_STORE_CLASS_TYPE_INCORRECT, getRequest().getUserInput());
                }
                break;

            case CITRIX_PNA:
                if (preferredStore instanceof PnaStore) {
                    LoadedStoreRequest request = DependencyFactory.createRequestFromOptions(getRequest(), preferredStore);
                    UseCase useCase = DependencyFactory.createPnaLoader();

                    executor.execute(useCase, request, new ResponseDispatcher<>(responseCallback));
                } else {
                    notifyError(ErrorType.ERROR_MSTORE_PREFEERED_STORE_CLASS_TYPE_INCORRECT, getRequest().getUserInput());
                }
                break;

            case CITRIX_WI_STORE:
                if (preferredStore instanceof WebInterfaceStore) {
                    // Web Interface stores need no loader and are reported as STORE_LOADED at
                    // once.
                    notifyStoreLoaded(preferredStore);
                } else {
                    notifyError(ErrorType.ERROR_MSTORE_PREFEERED_STORE_CLASS_TYPE_INCORRECT, getRequest().getUserInput());
                }
                break;

            default:
                notifyError(ErrorType.ERROR_MSTORE_PREFERRED_STORE_TYPE_UNKNOWN, getRequest().getUserInput());
                break;
        }
    }

    private void trackStoreUse(final String storeAddress) {
        // The policy event is posted only on ARC devices; on any other device this does nothing.
        if (ArcDeviceChecker.isArcDevice(CitrixApplication.getApplication())) {
            // fire the custom tracking event
            EventBus.getInstance().post(PolicyEvents.MANAGE_POLICY_STORE_ADDED, storeAddress);
        }
    }

    /**
     * This takes the final store, and stores it based off the input that the user actually gave.
     */
    private void cacheStore(final Store preferredStore) {
        // Also write the detected store when it differs from the preferred one
        if (!getRequest().getDetectedStore().equals(preferredStore)) {
            // The detected store is also handed to the repository under the same user input when
            // it is not equal to the preferred store.
            storeRepository.getStoreIndex(getRequest().getUserInput(), getRequest().getDetectedStore());
        }

        // Writes the preferred store to the repository.
        storeRepository.getStoreIndex(getRequest().getUserInput(), preferredStore);

        // Tracking uses the user's input and not the chosen store's URL.
        trackStoreUse(getRequest().getUserInput());

        // Caching happens before loadStoreByType, so the store is already passed to the repository
        // even if the later load fails.
        ReceiverHelper.loadConfigStoreInBackground();

        FileLoggerService.Companion.logEvent(CitrixApplication.getApplication(), "Store_Cached");
    }

    /**
     * Error-only response; no store is attached.
     */
    private void notifyError(ErrorType error, String userInput) {
        ManualParamsResponse response = new ManualParamsResponse(error, userInput);
        getUseCaseCallback().onError(response);
    }

    /**
     * Success response carrying the response type, an optional error and the store.
     */
    private void notifyResult(ResponseType success, ErrorType error, String userInput, Store store) {
        ManualParamsResponse response = new ManualParamsResponse(success, error, userInput);
        response.setStore(store);
        getUseCaseCallback().onSuccess(response);
    }

    private void notifyStoreLoaded(Store store) {
        // Used for stores that need no loader call.
        notifyResult(ResponseType.STORE_LOADED, null, getRequest().getUserInput(), store);
    }

    /**
     * Used internally when processing a response from the loaders.
     */
    private void notifyResponse(StoreSelectionResponse response) {
        // The loader's response type and store are passed through unchanged; handleResponse calls
        // this only for STORE_LOADED.
        notifyResult(response.getResponseType(), null, response.getUserInput(), response.getStore());
    }

    // anonymous delegate
    private final UnhandledResponseCallback responseCallback = new UnhandledResponseCallback() {
        @Override
        public void handleResponse(StoreSelectionResponse response) {
            if (!response.getUserInput().equals(getRequest().getUserInput()) ) {
                notifyError(ErrorType.ERROR_MSTORE_INVALID_RESPONSE, getRequest().getUserInput());
            }

            // Only STORE_LOADED is treated as success; any other type from the loader becomes
            // ERROR_MSTORE_INVALID_RESPONSE_RESULT.
            if (response.getResponseType() == ResponseType.STORE_LOADED) {
                notifyResponse(response);
            } else {
                notifyError(ErrorType.ERROR_MSTORE_INVALID_RESPONSE_RESULT, getRequest().getUserInput());
            }
        }

        @Override
        public void reportError(StoreSelectionResponse response) {
            // The loader's own error and user input are forwarded to the caller.
            notifyError(response.getError(), response.getUserInput());
        }
    };

    @Override
    protected void executeUseCase() {
        // Log when the user input differs from the detected store's address.
        if (!getRequest().getUserInput().equals(getRequest().getDetectedStore().getAddress())) {
            // A mismatch is only logged; processing continues.
            AppLog.warn("ManageStore", "User Input not same as store address" + getRequest().toString());
        }

        // Stores offered by the detected store, keyed by title.
        Map<String, Store> stores = getRequest().getDetectedStore().getStoresByKey();

        // A detected store that offers no stores at all is reported as an empty dialog response.
        if (stores.size() == 0) {
            notifyError(ErrorType.ERROR_MSTORE_PREFEERED_STORE_DIALOG_RESPONE_EMPTY, getRequest().getUserInput());
            return;
        }

        // If there are more than one stores we need to clean up the stores.
        if (stores.size() > 1) {
            // Identify and remove stores that have already been used, we want to show the unused stores only.
            for (Iterator<String> it = stores.keySet().iterator(); it.hasNext(); ) {
                if (isStoreAddressInRepository(stores.get(it.next()).getUrl().toString())){
                    it.remove();
                }
            }
        }

        // Reached when filtering removed every offered store, meaning all of them are already in
        // the repository.
        if (stores.size() == 0) {
            notifyError(ErrorType.ERROR_MSTORE_STORE_ALREADY_IN_USE, getRequest().getUserInput());
            return;

        }

        String preferredStoreTitle = null;

        // More than one possible store: let the user pick.
        if (stores.size() > 1) {

            // The dialog offers the remaining titles under the store selector title resource.
            StringSetHolder options = new StringSetHolder(stores.keySet(), R.string.mstore_store_selector_title);
            // The result is cast to TextPromptResponse, and its response type decides the next
            // step.
            TextPromptResponse textResponse = (TextPromptResponse) StoreSelectorActivity.showStoreSelector(RequestType.USER_SELECTOR, options);

            // Only USER_OK goes on; cancel, timeout and any other type each end with a distinct
            // error.
            switch (textResponse.getResponseType()) {
                case USER_OK:
                    preferredStoreTitle = textResponse.getText();
                    break;
                case USER_CANCEL:
                    notifyError(ErrorType.ERROR_MSTORE_STORE_SELECTION_USER_CANCELLED, getRequest().getUserInput());
                    return;
                case TIMEOUT_OCCURRED:
                    notifyError(ErrorType.ERROR_CFACTORY_TIMEOUT_ERROR, getRequest().getUserInput());
                    return;
                default:
                    notifyError(ErrorType.ERROR_MSTORE_STORE_SELECTION_INCORRECT_RESPONSE, getRequest().getUserInput());
                    return;
            }

        } else { // Single element. Use it.
            // There is exactly one key left, so the loop simply captures it.
            for (Iterator<String> it = stores.keySet().iterator(); it.hasNext(); ) {
                preferredStoreTitle = it.next();
            }
        }

        // Covers a selector that returns no text and a map whose only key is null or empty.
        if (preferredStoreTitle == null || preferredStoreTitle.isEmpty()) {
            notifyError(ErrorType.ERROR_MSTORE_PREFEERED_STORE_DIALOG_RESPONE_EMPTY, getRequest().getUserInput());
            return;
        }

        // The returned title must match a key exactly; any other text gives null here.
        final Store preferredStore = stores.get(preferredStoreTitle);

        if (preferredStore == null) {
            notifyError(ErrorType.ERROR_MSTORE_PREFERRED_STORE_TYPE_UNKNOWN, getRequest().getUserInput());
            return;
        }

        AppLog.info("ManageStore", "Got Preferred Store:" + preferredStore.toString());

        // Duplicate check if user wants to fail on duplicate.
        if (getRequest().isFailOnDuplicate() && isStoreAddressInRepository(preferredStore.getUrl().toString())) {
            notifyError(ErrorType.ERROR_MSTORE_STORE_ALREADY_IN_USE, getRequest().getUserInput());
            return;
        }

        // Rejects an aggregated StoreFront store when an aggregated store already exists, again
        // only if the request asks to fail on duplicates.
        if (getRequest().isFailOnDuplicate() && isSecondFdXmStore(preferredStore)) {
                notifyError(ErrorType.ERROR_MSTORE_STORE_IS_SECOND_FD_XM_STORE, getRequest().getUserInput());
                return;
        }

        // The chosen store becomes primary and inherits the gateway of the detected store it came
        // from.
        preferredStore.setPrimary(true);
        preferredStore.setGateway(getRequest().getDetectedStore().getGateway());

        // The account name must be set before cacheStore so that the cached store carries it.
        applyStoreSettings(preferredStore);

        cacheStore(preferredStore);

        // Tracking
        if (getRequest().getDetectedStore() instanceof  CitrixServerStore) {
            AnalyticsTracker.getInstance().trackEvent("Citrix_Stores", "Store_Type", "CITRIX_SERVER");
        }
        else if (preferredStore instanceof StoreFrontStore && !preferredStore.isAggregated()){
            AnalyticsTracker.getInstance().trackEvent("Citrix_Stores", "Store_Type", "STOREFRONT");
        }
        FeatureFlags.getInstance().saveStoreAddress(CitrixApplication.getApplication().getContext(), preferredStore.getAddress());

        // Analytics tracking is started only when the device is in the EU region.
        if (AndroidUtil.isEuropeanUnionRegion()) {
            AnalyticsTracker.getInstance().startTracking(CitrixApplication.getApplication().getContext());
        }

        // Starts the type-specific load; the result reaches the caller through notifyStoreLoaded
        // or responseCallback.
        loadStoreByType(preferredStore);

        // Runs after loadStoreByType returns, whatever that call did.
        FeatureFlags.getInstance().updateStoreTitle(preferredStore.getTitle());

    }
}
