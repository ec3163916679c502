/*
 * Launches a pinned app or desktop after authentication and handles failed authentication for the
 * DownloadView. onAuthResult finds the store by URL. A PNA store that already has a request is
 * launched directly through launchIcaSession; any other store is first loaded by
 * loadStoreAndLaunch, which runs a switch-store use case and calls launchIcaSession on
 * STORE_LOADED. onAuthError either shows the install prompt or, on an ARC device with the policy
 * feature flag on, asks the policy client about the store addresses and chooses between the
 * install prompt and a retry.
 */
package com.pelvaro.client.Receiver.presenters;

import app.callback.ResponseDispatcher;
import app.callback.UnhandledResponseCallback;
import app.injection.ServiceProvider;
import app.policy.ObserverAdapter;
import app.storeflow.ClickedStoreRequest;
import app.storeflow.ErrorResponseWithDetails;
import app.storeflow.ResolvedStoreRequest;
import app.storeflow.Response;
import app.storeflow.SwitchStoreResponse;
import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.AuthResultListener;
import com.pelvaro.client.Receiver.contracts.DownloadView;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.usecases.SwitchStoreUseCase;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.AppLog;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PinnedAppsPresenter implements AuthResultListener {
    final UseCaseHandler useCaseExecutor;
    /**
     * Reassigned by launchIcaSession for storefront and PNA stores only; other store types leave
     * the previous value in place.
     */
    UseCase launchUseCase = null;

    IStoreRepository storeRepository;

    private final DownloadView view;
    /**
     * Owned by the caller; the policy-check subscription from onAuthError is added to it so the
     * caller can dispose of it.
     */
    private final CompositeDisposable disposables;

    private final ServiceProvider dependencies;

    public PinnedAppsPresenter(DownloadView view, ServiceProvider dependencies, CompositeDisposable disposables) {
        // Unlike the other dependencies, the executor is the shared UseCaseHandler singleton and
        // is not taken from the ServiceProvider.
        this.useCaseExecutor = UseCaseHandler.getInstance();
        this.dependencies = dependencies;
        this.disposables =disposables;
        this.view = view;
        this.storeRepository = dependencies.getStoreRepository();
    }

    @Override
    public void onAuthResult(final String storeUrl, String title, String redirectUrl) {
        IStoreRepository.StoreInput storeAddress = storeRepository.getStoreInput(storeUrl);
        Store store = null;

        if (storeAddress != null) {
            store = storeAddress.getStore();
        }

        // Covers both a missing store input and a store input with no store.
        if (store == null) {
            AppLog.error("PinnedAppsPresenter", "Error during launch pinned app no store");
            view.showError(ErrorType.ERROR_SF_SUBSCRITPION_STORE_NULL);
            return;
        }

        if (store instanceof PnaStore) {
            // The store has to be loaded first when it has no request yet
            if (((PnaStore) store).getRequest() == null) {
                loadStoreAndLaunch(storeAddress, title, redirectUrl);
                return;
            }
            launchIcaSession(storeUrl, title, redirectUrl);
        }else {
            // Every non-PNA store, storefront included, is loaded before launching.
            loadStoreAndLaunch(storeAddress, title, redirectUrl);
        }
    }

    @Override
    public void onAuthError(final String storeUrl) {
        // Stores are only checked against policy on an ARC device when the
        // add-store-via-manage policy is enabled. Otherwise the install prompt is shown.
        if(this.dependencies.isArcDevice() && this.dependencies.getFeatureFlags().isFeatureEnabled(R.string.rfandroid_4144_add_store_via_manage_policy, this.dependencies.getResourceString(R.string.globalstoreguid))) {
            // Reads the repository from the ServiceProvider again rather than using the field,
            // which the constructor took from the same getter.
            IStoreRepository.StoreInput storeInput = this.dependencies.getStoreRepository().getStoreInput(storeUrl);
            if (storeInput != null && storeInput.getStore() != null) {
                // Both the text the user entered and the store's address are sent to the policy
                // check.
                final List<String> stores = new ArrayList<>(2);
                stores.add(storeInput.getUserInput());
                stores.add(storeInput.getStore().getAddress());
                // The check runs on the background executor and its result is delivered on the
                // main executor, so the view calls in onNext run there.
                Disposable subscribe = (Disposable) this.dependencies.getPolicyClient().checkStores(stores).subscribeOn(this.dependencies.getBackgroundExecutor()).observeOn(this.dependencies.getMainExecutor()).
                        subscribeWith(new ObserverAdapter<Boolean>() {
                            @Override
                            public void onNext(Boolean policiesExist) {
                                // Boolean.TRUE.equals treats a null emission the same as false,
                                // which leads to the retry option.
                                if(Boolean.TRUE.equals(policiesExist)) {
                                    PinnedAppsPresenter.this.view.showInstallPrompt();
                                }
                                else {
                                    PinnedAppsPresenter.this.view.showRetry();
                                }
                            }
                        });

                disposables.add(subscribe);
            }
            else {
                // With the flag on but no store found for the URL, the install prompt is shown
                // without any policy check.
                this.view.showInstallPrompt();
            }
        }
        else {
            view.showInstallPrompt();
        }
    }

    /**
     * Builds the launch request from the store's user input plus the given title and redirect URL,
     * then runs it; a null storeUrl or title makes the call do nothing. A store input must exist
     * for storeUrl.
     */
    public void launchIcaSession(final String storeUrl,String title, String redirectUrl){
        IStoreRepository.StoreInput storeInput = storeRepository.getStoreInput(storeUrl);

        Store store = storeInput.getStore();
        if (storeUrl != null && title != null) {

            if (store.getStoreType() == Store.StoreType.CITRIX_STOREFRONT) {
                launchUseCase = DependencyFactory.createIcaDocumentDownloader();
            } else if (store.getStoreType() == Store.StoreType.CITRIX_PNA) {
                launchUseCase = DependencyFactory.createPnaLaunchDownloader();
            }

            final ResolvedStoreRequest resolvedRequest = DependencyFactory.createResolvedStoreRequest(
                    DependencyFactory.createStoreTask(launchUseCase, storeInput.getUserInput(), store));

            resolvedRequest.setTitle(title);
            resolvedRequest.setRedirectUrl(redirectUrl);
            launchUseCase.clearCancel();
            // Start time in epoch milliseconds, passed to showDownloadProgress together with the
            // result.
            final long startTime = new Date().getTime();

            useCaseExecutor.execute(launchUseCase, resolvedRequest, new ResponseDispatcher<>(new UnhandledResponseCallback() {
                @Override
                public void handleResponse(ErrorResponseWithDetails response) {
                    AppLog.info("PinnedAppsPresenter", "ICA file obtained");
                    // The resource is read from the request when the response arrives. With none
                    // set, progress is shown with a null type, and a resource matching neither
                    // APPLICATION nor DESKTOP shows no progress at all.
                    if (resolvedRequest.getResource() != null) {
                        Resource resource = resolvedRequest.getResource();

                        if (resource.matchesType(Resource.ResourceType.APPLICATION)) {
                            view.showDownloadProgress(response.getDetails(), storeUrl, Resource.ResourceType.APPLICATION, startTime);
                        } else if (resolvedRequest.getResource().matchesType(Resource.ResourceType.DESKTOP)) {
                            view.showDownloadProgress(response.getDetails(), storeUrl, Resource.ResourceType.DESKTOP, startTime);
                        }
                    } else {
                        view.showDownloadProgress(response.getDetails(), storeUrl, null, startTime);
                    }
                }

                @Override
                public void reportError(Response response) {
                    // Hides the download view before showing the error; without an error type,
                    // ERROR_SF_ICA_RESOURCE_NULL is used.
                    view.hideDownload();
                    ErrorType errorType =response.getErrorType();
                    if(errorType != null) {
                        view.showError(errorType);
                    }
                    else {
                        ErrorType resourceErrorType =ErrorType.ERROR_SF_ICA_RESOURCE_NULL;
                        view.showError(resourceErrorType);
                    }
                }
            }));
        }
    }

    /**
     * Runs the switch-store use case for the store's user input and, once the store reports
     * STORE_LOADED, launches through launchIcaSession; any other response type becomes
     * ERROR_WELCOME_LAUNCH_ILLEGAL_RESPONSE.
     */
    void loadStoreAndLaunch(final IStoreRepository.StoreInput storeInput, final String title, final String redirectUrl){
        final Store store = storeInput.getStore();
        SwitchStoreUseCase storeUseCase = ReceiverModule.createSwitchStoreUseCase();
        ClickedStoreRequest clickedStoreRequest = ReceiverModule.createStoreSession(storeInput.getUserInput(), storeInput.getStore());


        useCaseExecutor.execute(storeUseCase, clickedStoreRequest,new ResponseDispatcher<>(new UnhandledResponseCallback() {
            @Override
            public void handleResponse(SwitchStoreResponse response) {
                // The response has to belong to the store that was requested
                if(!response.getUserInput().equals(storeInput.getUserInput())){
                    // A mismatched response is reported, and its response type is not examined.
                    view.showError(ErrorType.ERROR_WELCOME_LAUNCH_RESPONSE_DIFFERENT_ADDRESS);
                }

                else {

                    if(response.getResponseType() == ResponseType.STORE_LOADED) {
                        // A loaded store of any other class is ignored, with no launch and no
                        // error.
                        if(store instanceof PnaStore|| store instanceof StoreFrontStore) {
                            // The store title is passed as launchIcaSession's storeUrl, because
                            // the repository looks stores up by title.
                            launchIcaSession(storeInput.getStore().getTitle(), title, redirectUrl);
                        }
                    }else{
                        view.showError(ErrorType.ERROR_WELCOME_LAUNCH_ILLEGAL_RESPONSE);
                    }
                }
            }

            @Override
            public void reportError(SwitchStoreResponse response) {
                ErrorType errorType = response.getError();
                // A load failure with no error type offers a retry.
                if(errorType != null) {
                    view.showError(errorType);
                } else {
                    view.showRetry();
                }
            }
        }));
    }
}
