/*
 * Launches an app from a store saved in the repository once credentials are entered, and reports
 * the outcome to an ErrorView. onCredentialsEntered looks the store up by the given URL and picks
 * a launch use case from the store type. It wraps that use case, the stored password and the store
 * in a resolved request titled with the app title, and hands it to the UseCaseHandler. The
 * dispatcher's callbacks then forward either the response details or an error type to the view.
 */
package com.pelvaro.client.Receiver.presenters;

import app.callback.ResponseDispatcher;
import app.callback.UnhandledResponseCallback;
import app.storeflow.ErrorResponseWithDetails;
import app.storeflow.ResolvedStoreRequest;
import app.storeflow.Response;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.CredentialsCallback;
import com.pelvaro.client.Receiver.contracts.ErrorView;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.AppLog;

import java.util.Date;

/**
 * Handles the credentials callback by launching the named app from a stored store and routing
 * the launch result to an ErrorView.
 */
public class FtaAppsLaunchPresenter implements CredentialsCallback {

    private final UseCaseHandler useCaseExecutor;
    IStoreRepository storeRepository;
    /**
     * Replaced on each launch request, so after a call returns it holds the use case chosen last.
     */
    UseCase launchUseCase = null;

    private final ErrorView view;

    public FtaAppsLaunchPresenter(UseCaseHandler useCaseExecutor, ErrorView view){
        // The repository comes from the factory rather than from the caller, so only the executor
        // and the view are injected.
        this.storeRepository = DependencyFactory.createStoreRepository();
        this. view = view;
        this.useCaseExecutor = useCaseExecutor;
    }

    @Override
    public void onCredentialsEntered(final String storeUrl, String appTitle, final String appName) {
        IStoreRepository.StoreInput storeInput = storeRepository.getStoreInput(storeUrl);
        if (storeInput != null) {
            Store store = storeInput.getStore();

            // A missing store and a null URL or title both end in the same ERROR_SF_STORE_NULL, so
            // the view cannot tell these cases apart.
            if (storeUrl != null && appTitle != null) {
                if (store.getStoreType() == Store.StoreType.CITRIX_STOREFRONT) {
                    launchUseCase = DependencyFactory.createIcaDocumentDownloader();
                } else {
                    // The PNA downloader takes PNA and web interface stores and reports any other
                    // store type as an invalid request.
                    launchUseCase = DependencyFactory.createPnaLaunchDownloader();
                }

                ResolvedStoreRequest resolvedRequest = DependencyFactory.createResolvedStoreRequest(
                        DependencyFactory.createStoreTask(launchUseCase, storeRepository.getStoredPassword(storeUrl), store));
                resolvedRequest.setTitle(appTitle);
                // Clears any earlier cancel on the use case before it is run again.
                launchUseCase.clearCancel();

                // Taken just before execute and passed to showDownloadError, so the view gets the
                // time the launch began in epoch milliseconds.
                final long startTime = new Date().getTime();
                useCaseExecutor.execute(launchUseCase, resolvedRequest, new ResponseDispatcher<>(new UnhandledResponseCallback() {
                    @Override
                    public void handleResponse(ErrorResponseWithDetails response) {
                        AppLog.info("FTAAppsLaunchPresenter", "ICA file obtained");


                        view.showDownloadError(response.getDetails(), storeUrl, appName, startTime);

                    }

                    @Override
                    public void reportError(Response response) {
                        // Dismisses the current error before showing a new one; a response with no
                        // error type falls back to ERROR_SF_ICA_RESOURCE_NULL.
                        view.dismissError();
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
            } else {
                view.showError(ErrorType.ERROR_SF_STORE_NULL);
            }
        } else {
            view.showError(ErrorType.ERROR_SF_STORE_NULL);
        }
    }
}
