/*
 * Drives the loading of a PnaStore as a step machine. Each run of executeUseCase inspects what the
 * store already holds, starts the one use case that supplies the next missing piece, and the
 * response callback re-runs this loader through the shared workflow handler when that piece
 * arrives. The order is config, then credentials with a password, then the resource document; once
 * all three exist the store is reported as loaded. Failures become a StoreSelectionResponse error
 * on the caller's callback, except the three credential errors, which mark the store in error and
 * restart the loop.
 */
package com.pelvaro.client.Receiver.usecases.loaders;

import com.pelvaro.client.Receiver.config.AuthType;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.AppLog;

import app.callback.ResponseDispatcher;
import app.callback.UnhandledResponseCallback;
import app.storeflow.AuthResponse;
import app.storeflow.AuthenticationRequest;
import app.storeflow.ErrorResponseWithDetails;
import app.storeflow.LoadedStoreRequest;
import app.storeflow.Response;
import app.storeflow.StoreSelectionResponse;
import app.storeflow.UserInputRequest2;

/**
 * Downloads and populates a <code>PnaStore</code>
 * <p/>
 * This class decides what downloads are required and then executes them
 * accordingly.  The job is complete when all required data is available or an
 * error is reported.
 */
public class PNALoader extends UseCase<LoadedStoreRequest, StoreSelectionResponse> {
    /**
     * Workflow handler used both to launch each step's use case and to re-run this loader after a
     * step succeeds.
     */
    private final UseCaseHandler downloader = ServiceLocator.getWorkflow();

    /**
     * Returns true only for the three PNA credential errors; those mark the store in error and
     * re-run the loader with the same request and callback, so the caller sees no failure. Any
     * other error returns false and is reported by the caller of this method. The loaded store
     * must be a PnaStore or the cast fails.
     */
    private boolean handleAuthError(ErrorType errorType) {
        if (errorType == ErrorType.ERROR_PNA_RESPONSE_BAD_CREDENTIALS ||
                errorType == ErrorType.ERROR_PNA_RESPONSE_CHANGE_CREDENTIALS ||
                errorType == ErrorType.ERROR_PNA_RESPONSE_EXPIRED_CREDENTIALS) {
            // If authentication failure, mark store in error and try again
            PnaStore store = (PnaStore) getRequest().getLoadedStore();
            store.markErrorState();
            downloader.execute(this, getRequest(), getUseCaseCallback());
            return true;
        }
        return false;
    }

    private AuthenticationRequest createDefaultAuthUseCase() {
        return DependencyFactory.createAuthRequest(AuthType.DOMAIN, getRequest());
    }

    /**
     * Builds a domain auth request that carries the store's error resource id, used when an
     * earlier attempt left one set.
     */
    private AuthenticationRequest createAuthUseCase(int errResId) {
        return DependencyFactory.createIndexedAuthRequest(AuthType.DOMAIN, getRequest(), errResId);
    }


    private enum LoaderState {
        DOWNLOAD_CONFIG,
        AUTHENTICATE_USER,
        DOWNLOAD_PNA_RESOURCES,
        ALL_DONE
    }

    /**
     * The checks run in a fixed order, so a store missing both config and credentials yields
     * DOWNLOAD_CONFIG first; credentials count as missing when there is no stored request or its
     * password is null.
     */
    private LoaderState determineState() {
        PnaStore store = (PnaStore) getRequest().getLoadedStore();
        if (!store.hasConfig()) {
            return LoaderState.DOWNLOAD_CONFIG;
        }
        if (!store.hasRequest() || (store.getRequest().getPassword() == null)) {
            return LoaderState.AUTHENTICATE_USER;
        }
        if (!store.hasDocument()) {
            return LoaderState.DOWNLOAD_PNA_RESOURCES;
        }
        return LoaderState.ALL_DONE;
    }

    private UserInputRequest2 createCallback() {
        return DependencyFactory.createStoreTaskFromRequest(this, getRequest());
    }

    /**
     * On CREDENTIALS_FOUND the credential is stored and the loader re-runs, so determineState
     * moves past AUTHENTICATE_USER when that credential has a password; every other response type
     * ends the load with the error picked by the switch.
     */
    private void handleAuthResponse(AuthResponse response) {
        if (response.getResponseType() == ResponseType.CREDENTIALS_FOUND) {
            PnaStore store = (PnaStore) getRequest().getLoadedStore();
            store.setRequest(response.getCredential());
            downloader.execute(this, getRequest(), getUseCaseCallback());
        } else {
            switch (response.getResponseType()) {
                case USER_CANCELLED:
                    reportFailure(ErrorType.ERROR_CFACTORY_USER_CANCELLED, getRequest().getUserInput());
                    break;
                case TIMEOUT_OCCURRED:
                    reportFailure(ErrorType.ERROR_CFACTORY_TIMEOUT_ERROR, getRequest().getUserInput());
                    break;
                default:
                    reportFailure(ErrorType.ERROR_LOADER_PNA_AUTH_RESPONSE_ERROR, getRequest().getUserInput());
                    break;
            }
        }
    }

    /**
     * Only a config-found or resources-found response advances the loop; the re-run reads the
     * store again to pick the next step.
     */
    private void handleStoreResponse(Response response) {
        if ((response.getResponseType() == ResponseType.PNA_CONFIG_FOUND) ||
                (response.getResponseType() == ResponseType.RESOURCES_FOUND)) {
            downloader.execute(this, getRequest(), getUseCaseCallback());
        } else {
            reportFailure(ErrorType.ERROR_LOADER_PNA_STORE_DOWNLOAD_RESPONSE_ERROR, getRequest().getUserInput());
        }
    }

    /**
     * Wraps the error and the user input in a StoreSelectionResponse and sends it to onError;
     * every failure path of the load ends here.
     */
    private void reportFailure(ErrorType errorType, String userInput) {
        StoreSelectionResponse response = new StoreSelectionResponse(errorType, userInput);
        getUseCaseCallback().onError(response);
    }

    /**
     * The success response carries the loaded store itself.
     */
    private void reportStoreLoaded(String userInput) {
        StoreSelectionResponse response = new StoreSelectionResponse(ResponseType.STORE_LOADED, null, userInput);
        response.setStore(getRequest().getLoadedStore());
        getUseCaseCallback().onSuccess(response);
    }

    @Override
    protected void executeUseCase() {
        LoaderState state = determineState();
        if (state == null) {
            reportFailure(ErrorType.ERROR_LOADER_PNA_CANNOT_DETERMINE_STATE, getRequest().getUserInput());
            return;
        }

        UseCase useCase;
        UseCase.UseCaseRequest request;

        switch (state) {
            case DOWNLOAD_CONFIG:
                useCase = DependencyFactory.createPnaConfigDownloader();
                request = createCallback();
                break;
            case AUTHENTICATE_USER:
                // An error resource id of -1 means none is set, so the default auth request is
                // built; any other value goes into the indexed request.
                int authErrResId = ((PnaStore) getRequest().getLoadedStore()).getErrorResId();
                request = (authErrResId != -1) ? createAuthUseCase(authErrResId) : createDefaultAuthUseCase();
                useCase = DependencyFactory.createCitrixTask();
                break;
            case DOWNLOAD_PNA_RESOURCES:
                useCase = DependencyFactory.createPnaResourcesDownloader();
                request = createCallback();
                break;
            case ALL_DONE:
                reportStoreLoaded(getRequest().getUserInput());
                return;
            default:
                AppLog.error("PNALoader", "Unknown State:" + state);
                reportFailure(ErrorType.ERROR_LOADER_PNA_INVALID_STATE, getRequest().getUserInput());
                return;
        }
        // The dispatcher routes each response type to the matching override: detailed and plain
        // responses both go to handleStoreResponse, auth responses go to handleAuthResponse.
        if (useCase != null) {
            downloader.execute(useCase, request,
                    new ResponseDispatcher<>(new UnhandledResponseCallback() {
                        @Override
                        public void handleResponse(ErrorResponseWithDetails response) {
                            handleStoreResponse(response);
                        }

                        @Override
                        public void reportError(Response defaultError) {
                            // Credential errors restart the loop instead of failing the load.
                            if (handleAuthError(defaultError.getErrorType())) {
                                return;
                            }
                            reportFailure(defaultError.getErrorType(), defaultError.getUserInput());
                        }

                        @Override
                        public void handleResponse(Response response) {
                            handleStoreResponse(response);
                        }

                        @Override
                        public void handleResponse(AuthResponse authResponse) {
                            handleAuthResponse(authResponse);
                        }

                        @Override
                        public void reportError(AuthResponse errorResponse) {
                            // For auth errors the address is passed where the other paths pass the
                            // user input.
                            reportFailure(errorResponse.getError(), errorResponse.getAddress());
                        }
                    }));
        } else {
            reportFailure(ErrorType.ERROR_LOADER_PNA_USECASE_IS_NULL, getRequest().getUserInput());
        }
    }
}
