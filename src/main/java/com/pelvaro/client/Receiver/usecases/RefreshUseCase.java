/*
 * Reloads the document of the request's detected store by choosing a loader from the store's type
 * and running it through the shared workflow executor. StoreFront and PNA stores must also be
 * instances of the matching store class, otherwise the refresh fails at once. Any other store type
 * is reported as refreshed without loading. Once a loader is chosen, the store's document is
 * cleared and the loader's reply is mapped to REFRESH_SUCCESS or REFRESH_FAILED. A detailed reply
 * also starts a session load for the store.
 */
package com.pelvaro.client.Receiver.usecases;

import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.injection.ServiceLocator;

import app.callback.ResponseDispatcher;
import app.callback.UnhandledResponseCallback;
import app.storeflow.DetectedStoreRequest;
import app.storeflow.ErrorResponseWithDetails;
import app.storeflow.LoadedStoreRequest;
import app.storeflow.ResponseWithErrorType;
import app.storeflow.StoreSelectionResponse;
import app.storeflow.StoreWithFlag;

/**
 * Reloads the documents of the detected store.
 */
public class RefreshUseCase extends UseCase<DetectedStoreRequest, ResponseWithErrorType> {

    private final UseCaseHandler executor = ServiceLocator.getWorkflow();

    private void loadStoreDetails(final Store processedStore) {
        UseCase sessionLoader = DependencyFactory.createSessionLoader();

        StoreWithFlag request = DependencyFactory.createStoreRequest(processedStore, false);
        // The session load is started with its flag set to false and a bare
        // UnhandledResponseCallback, so its outcome does not reach this use case's callback, which
        // has already been told of success.
        executor.execute(sessionLoader, request, new ResponseDispatcher<>(new UnhandledResponseCallback()));
    }

    /** The loaders take the store to load as it stands (LoadedStoreRequest). */
    private LoadedStoreRequest createRefreshRequest(LoadedStoreRequest request) {
        return request;
    }

    /**
     * Used both for a store whose class does not match its type and for an error reported by the
     * loader.
     */
    private void notifyRefreshFailed() {
        ResponseWithErrorType response = new ResponseWithErrorType(ResponseType.REFRESH_FAILED, null);
        getUseCaseCallback().onError(response);
    }

    /**
     * Reports that the refresh succeeded.
     */
    private void notifyRefreshSucceeded() {
        ResponseWithErrorType response = new ResponseWithErrorType(ResponseType.REFRESH_SUCCESS, null);
        getUseCaseCallback().onSuccess(response);
    }

    @Override
    protected void executeUseCase() {
        // The request is built before the type check, so it is created even on the paths that
        // return early.
        final LoadedStoreRequest refreshRequest = createRefreshRequest(DependencyFactory.createRequestForStore(getRequest().getUserInput(), getRequest().getDetectedStore()));
        final Store detectedStore = getRequest().getDetectedStore();

        UseCase loader;

        switch (detectedStore.getStoreType()) {
            case CITRIX_STOREFRONT:
                // A store reporting CITRIX_STOREFRONT that is not a StoreFrontStore fails instead
                // of being loaded; the PNA case below follows the same rule.
                if (detectedStore instanceof  StoreFrontStore) {
                    loader = DependencyFactory.createStoreFrontLoader();
                } else {
                    notifyRefreshFailed();
                    return;
                }
                break;

            case CITRIX_PNA:
                if (detectedStore instanceof PnaStore) {
                    loader = DependencyFactory.createPnaLoader();
                } else {
                    notifyRefreshFailed();
                    return;
                }
                break;

            default:
                // Store types other than StoreFront and PNA have nothing to reload here, so they
                // count as refreshed and their document is left as it is.
                notifyRefreshSucceeded();
                return;
        }

        // Clear the old store document before it is loaded again.
        detectedStore.clearDocument();

                // Reached only after a loader was chosen, so the early-return paths never clear
                // the document. A detailed reply reports success and then loads the store's
                // details; a plain store selection reply only reports success.
                executor.execute(loader, refreshRequest, new ResponseDispatcher<>(new UnhandledResponseCallback() {
                    @Override
                    public void handleResponse(ErrorResponseWithDetails response) {
                        response.getDetails();
                        notifyRefreshSucceeded();
                        // Then load the store's details.
                        loadStoreDetails(getRequest().getDetectedStore());
                    }

                    @Override
                    public void reportError(StoreSelectionResponse response) {
                        notifyRefreshFailed();
                    }

                    @Override
                    public void handleResponse(StoreSelectionResponse response) {
                        response.getResponseType();
                        notifyRefreshSucceeded();
                    }
                })

        );
    }

    @Override
    public String toString() {
        // Returns the fully qualified class name, not a short label.
        return RefreshUseCase.class.getName();
    }
}
