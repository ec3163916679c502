/*
 * Loads a storefront store one step at a time. executeUseCase picks the next missing step from the
 * store's documents and feature flags, then runs the matching downloader or authentication use
 * case through the shared workflow handler. On an accepted response, the loader resubmits itself
 * with the same request and callback. The cycle repeats until no step is pending, when the loaded
 * store goes to onSuccess; an unexpected response type or a sub-step error ends it through
 * onError. Progress lives only in the request's store, so each pass re-reads it.
 */
package com.pelvaro.client.Receiver.usecases.loaders;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.AppLog;

import app.callback.ResponseDispatcher;
import app.callback.UnhandledResponseCallback;
import app.featureflag.FeatureFlags;
import app.storeflow.ErrorResponseWithDetails;
import app.storeflow.LoadedStoreRequest;
import app.storeflow.Response;
import app.storeflow.StoreSelectionResponse;
import app.storeflow.UserInputRequest2;

/**
 * Downloads and populates a <code>StoreFrontStore</code>
 */
public class StoreFrontLoader extends UseCase<LoadedStoreRequest, StoreSelectionResponse> {
    /**
     * Shared workflow handler that runs both the sub-steps and this loader's own re-executions.
     */
    private final UseCaseHandler downloader = ServiceLocator.getWorkflow();

    /**
     * Steps of one pass; determineState picks exactly one per pass, and ALL_DONE ends the cycle.
     */
    private enum LoaderState {
        DOWNLOAD_DISCOVERY,
        DOWNLOAD_ENDPOINT,
        AUTHENTICATION,
        DOWNLOAD_STORE_RESOURCES,
        DOWNLOAD_WEB_STORE_RESOURCES,
        DOWNLOAD_CAS_TICKET,
        ALL_DONE
    }

    /**
     * Discovery comes before endpoint, and null means the store already holds both documents.
     */
    private LoaderState getPendingState(StoreFrontStore store) {
        if (!store.hasDiscoveryDocument()) {
            return LoaderState.DOWNLOAD_DISCOVERY;
        }

        if (!store.hasStoreDocument()) {
            return LoaderState.DOWNLOAD_ENDPOINT;
        }
        return null;
    }

    /**
     * Works through the steps in a fixed priority order: documents, web authentication, store
     * resources, CAS ticket, then done.
     */
    private LoaderState determineState() {
        StoreFrontStore store = (StoreFrontStore) getRequest().getLoadedStore();

        boolean isSdwanLogonPerfEnabled =
                FeatureFlags.getInstance().isEnabled(R.string.rfandroid_3866_logon_performance, store.getTitle());

        boolean pref2_5482_isEnabled =
                FeatureFlags.getInstance().isEnabled(R.string
                        .rfandroid_5482_remove_autorization_call_from_ftu, store.getTitle());


        // For an aggregated store with the logon-performance flag on, missing documents are
        // fetched only when it uses the default store URL; any other store fetches them whenever
        // they are missing. Example: an aggregated store with the flag on, a custom URL and no
        // discovery document skips this and falls through to the checks below.
        if (store.isAggregated() && isSdwanLogonPerfEnabled) {
            if (store.isDefaultStoreUrl() && getPendingState(store) != null) {
                return getPendingState(store);
            }
        } else if (getPendingState(store) != null) {
            return getPendingState(store);
        }

        // Aggregated stores that need no fetch authenticate on the web, unless the flag for
        // removing that call is on.
        if (store.isAggregated() && !store.isFetchRequired() && !pref2_5482_isEnabled) {
            return LoaderState.AUTHENTICATION;
        }

        AppLog.info("SFLoader", "We have both Endpoint and Discovery Document for SF");

        // Only non-aggregated stores download store resources.
        if (!store.hasResourceDocument() && !store.isAggregated()) {
            return LoaderState.DOWNLOAD_STORE_RESOURCES;
        }

        // The CAS ticket step is skipped for aggregated stores with the logon-performance flag on;
        // because && short-circuits, fetchCasToken is only called when that first test passes.
        if ((!store.isAggregated() || !isSdwanLogonPerfEnabled) &&
                store.fetchCasToken(DependencyFactory.getDatabaseStore())) {
            return LoaderState.DOWNLOAD_CAS_TICKET;
        }

        return LoaderState.ALL_DONE;
    }

    /**
     * Builds the request handed to a sub-step from this loader and its current request.
     */
    private UserInputRequest2 createCallback() {
        return DependencyFactory.createStoreTaskFromRequest(this, getRequest());
    }

    private void handleStoreResponse(Response response) {
        // Only these six response types count as a finished step; any other type ends loading with
        // an error.
        if ((response.getResponseType() != ResponseType.DISCOVERY_DOCUMENT_FOUND) &&
                (response.getResponseType() != ResponseType.ENDPOINT_DOCUMENT_FOUND) &&
                (response.getResponseType() != ResponseType.RESOURCES_FOUND) &&
                (response.getResponseType() != ResponseType.WEB_CACHE_FOUND) &&
                (response.getResponseType() != ResponseType.SF_CAS_TICKET_FOUND) &&
                (response.getResponseType() != ResponseType.WEB_AUTH_SUCCESS)) {
            reportFailure(ErrorType.ERROR_LOADER_STOREFRONT_INVALID_RESPONSE_TYPE, getRequest().getUserInput());
        } else {
            // Marks the store as no longer needing a CAS token before the next pass re-reads its
            // state.
            if ((response.getResponseType() == ResponseType.SF_CAS_TICKET_FOUND) && (getRequest() != null)) {
                ((StoreFrontStore) getRequest().getLoadedStore()).setCasTokenNeeded(false);
            }
            // Resubmits this loader with the same request and callback so executeUseCase runs
            // again against the updated store.
            downloader.execute(this, getRequest(), getUseCaseCallback());
        }
    }

    private void reportFailure(ErrorType errorType, String userInput) {
        StoreSelectionResponse response = new StoreSelectionResponse(errorType, userInput);
        getUseCaseCallback().onError(response);
    }

    private void reportStoreLoaded(String userInput) {
        // The success response carries the request's store, now fully loaded, back to the caller.
        StoreSelectionResponse response = new StoreSelectionResponse(ResponseType.STORE_LOADED, null, userInput);
        response.setStore(getRequest().getLoadedStore());
        getUseCaseCallback().onSuccess(response);
    }

    @Override
    protected void executeUseCase() {
        // A null state ends loading with an error instead of running a step.
        LoaderState state = determineState();
        if (state == null) {
            reportFailure(ErrorType.ERROR_LOADER_STOREFRONT_CANNOT_DETERMINE_STATE, getRequest().getUserInput());
            return;
        }

        UseCase useCase = null;
        switch (state) {
            case DOWNLOAD_DISCOVERY:
                useCase = DependencyFactory.createRetryDownloader();
                break;
            case DOWNLOAD_ENDPOINT:
                useCase = DependencyFactory.createMediaDownloader();
                break;
            case AUTHENTICATION:
                useCase = DependencyFactory.createWebAuthenticationUseCase();
                break;
            case DOWNLOAD_STORE_RESOURCES:
                useCase = DependencyFactory.createStoreResourcesDownloader();
                break;
            case DOWNLOAD_WEB_STORE_RESOURCES:
                useCase = DependencyFactory.createCacheDownloader();
                break;
            case DOWNLOAD_CAS_TICKET:
                useCase = DependencyFactory.createCasTicketDownloader();
                break;
            case ALL_DONE:
                // Nothing is left to load, so success is reported without starting a sub-step.
                reportStoreLoaded(getRequest().getUserInput());
                return;
            default:
                AppLog.error("SFLoader", "Unknown State:" + state);
                reportFailure(ErrorType.ERROR_LOADER_STOREFRONT_INVALID_STATE, getRequest().getUserInput());
                return;
        }

        if (useCase != null) {
            // Both the plain and the detailed responses of the sub-step go to handleStoreResponse,
            // while its default error is passed straight to this loader's onError.
            downloader.execute(useCase, createCallback(),
                    new ResponseDispatcher<>(new UnhandledResponseCallback() {
                        @Override
                        public void handleResponse(ErrorResponseWithDetails response) {
                            handleStoreResponse(response);
                        }

                        @Override
                        public void reportError(Response defaultError) {
                            reportFailure(defaultError.getErrorType(), defaultError.getUserInput());
                        }

                        @Override
                        public void handleResponse(Response response) {
                            handleStoreResponse(response);
                        }
                    }));
        } else {
            // Without a use case to run, loading stops here with an error.
            reportFailure(ErrorType.ERROR_LOADER_STOREFRONT_USECASE_IS_NULL, getRequest().getUserInput());
        }
    }
}
