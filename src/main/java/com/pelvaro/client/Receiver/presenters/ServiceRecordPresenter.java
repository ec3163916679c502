/*
 * Starts the parsing of a service record document and reports the outcome to the account view.
 * writeDocument takes the use case keyed PARSE_SERVICE_RECORD_POPULATE_DB from the injected map
 * and builds a content query from the uri, resolver and email. It runs the use case with the
 * progress indicator shown. Only a response of type SERVICE_RECORD_PARSE_UPDATE_DB_SUCCESS
 * displays the parsed document. Every other outcome reports an error and shows empty account
 * details. A null uri skips all of this and returns to the account list.
 */
package com.pelvaro.client.Receiver.presenters;

import android.content.ContentResolver;
import android.net.Uri;

import com.pelvaro.client.Receiver.contracts.AccountView;
import com.pelvaro.client.Receiver.contracts.DocumentWriter;
import com.pelvaro.client.Receiver.contracts.ServiceRecordContract;
import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.documents.AccountDocument;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;

import app.callback.ResponseDispatcher;
import app.callback.UnhandledResponseCallback;
import app.storeflow.ContentRequest;
import app.storeflow.ServiceRecordResponse;

import java.util.Map;

public class ServiceRecordPresenter  implements DocumentWriter {

    private final AccountView view;

    private final UseCaseHandler useCaseRunner;

    /**
     * Use cases keyed by contract constant. writeDocument expects an entry for
     * PARSE_SERVICE_RECORD_POPULATE_DB.
     */
    private final Map<ServiceRecordContract.UseCases, UseCase> useCaseMap;

    /**
     * ctor class. saves parameters.
     * @param useCaseRunner runner to execute use cases.
     * @param view
     * @param useCaseMap use case list
     */
    public ServiceRecordPresenter(UseCaseHandler useCaseRunner, AccountView view, Map<ServiceRecordContract.UseCases, UseCase> useCaseMap) {
        this.view = view;
        this.useCaseMap = useCaseMap;
        this.useCaseRunner = useCaseRunner;
    }

    /**
     * enable the progress icon
     */
    private void showProgress() {
        view.onLoadingChanged(true);
    }

    /**
     * hide the progress icon
     */
    private void hideProgress() {
        view.onLoadingChanged(false);
    }

    @Override
    public void writeDocument(String email, Uri uri, ContentResolver resolver) {
        // A null uri means there is no document to read, so nothing is executed and the account
        // list is shown instead.
        if (uri != null ) {
            // A missing map entry yields null here, and the clearCancel call below would then
            // fail.
            UseCase useCase = useCaseMap.get(ServiceRecordContract.UseCases.PARSE_SERVICE_RECORD_POPULATE_DB);
            ContentRequest request = ReceiverModule.createContentQuery(uri, resolver, email);
            showProgress();
            useCase.clearCancel();
            useCaseRunner.execute(useCase,request,new ResponseDispatcher<>(new UnhandledResponseCallback() {
                @Override
                public void handleResponse(ServiceRecordResponse result) {
                    hideProgress();
                    AccountDocument document = result.getDocument();
                    // A response can arrive through handleResponse and still not be a success.
                    // Only this one type counts; any other type is handled like an error, with the
                    // document discarded.
                    if (result.getResponseType() == ResponseType.SERVICE_RECORD_PARSE_UPDATE_DB_SUCCESS) {
                        view.showAccountDetails(document);
                    }
                    else{
                        view.onError(result.getErrorType());
                        // Passing null clears the account details so no earlier document stays on
                        // screen after a failure.
                        view.showAccountDetails(null);
                    }
                }

                @Override
                public void reportError(ServiceRecordResponse responseWithError) {
                    hideProgress();
                    view.onError(responseWithError.getErrorType());
                    view.showAccountDetails(null);
                }
            }));
        } else {
            view.showAccountList();
        }
    }
}
