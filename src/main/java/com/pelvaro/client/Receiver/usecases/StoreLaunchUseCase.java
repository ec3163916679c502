/*
 * Launches a store in two chained steps through the workflow executor. The use case from
 * ServiceLocator.createUseCase runs first with the original credential request. A STORE_FOUND
 * answer leads to a duplicate-check request, built from the original request, the found store and
 * the request's forced flag. That request runs through ServiceLocator.createRequest with the same
 * callback. A STORE_LOADED answer is turned into a sync task and passed to this use case's caller
 * as success. Any other response type or reported error ends in onError.
 */
package com.pelvaro.client.Receiver.usecases;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;

import app.callback.ResponseDispatcher;
import app.callback.UnhandledResponseCallback;
import app.storeflow.CredentialRequest;
import app.storeflow.DuplicateCheckRequest;
import app.storeflow.LoginParamsResponse;
import app.storeflow.ManualParamsResponse;

import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.injection.ServiceLocator;

public class StoreLaunchUseCase extends UseCase<CredentialRequest, LoginParamsResponse> {
    private class StoreCallback extends UnhandledResponseCallback {
        @Override
        public void handleResponse(LoginParamsResponse response) {
            // Any response type other than STORE_FOUND is reported as
            // ERROR_LAUNCH_SESSION_INVALID_RESPONSE_RESULT.
            if (response.getResponseType() == ResponseType.STORE_FOUND) {
                final UseCase useCase = ServiceLocator.createRequest();
                final DuplicateCheckRequest request = ReceiverModule.createStoreRequest(
                        getRequest(), response.getStore(), getRequest().isForced());

                // Passing the same callback again routes the second step's responses back into
                // this class.
                executor.execute(useCase, request, new ResponseDispatcher<>(callback));
            } else {
                notifyError(ErrorType.ERROR_LAUNCH_SESSION_INVALID_RESPONSE_RESULT, response.getUserInput());
            }
        }

        @Override
        public void handleResponse(ManualParamsResponse response) {
            if (response.getResponseType() == ResponseType.STORE_LOADED) {
                getUseCaseCallback().onSuccess(ReceiverModule.createSyncTask(response));
            } else {
                notifyError(ErrorType.ERROR_LAUNCH_SESSION_INVALID_RESPONSE_RESULT, response.getUserInput());
            }
        }

        @Override
        public void reportError(LoginParamsResponse error) {
            // Errors are reported with the original request's user input, not the one carried by
            // the error response.
            StoreLaunchUseCase.this.notifyError(error.getError(), getRequest().getUserInput());
        }

        @Override
        public void reportError(ManualParamsResponse error) {
            StoreLaunchUseCase.this.notifyError(error.getError(), getRequest().getUserInput());
        }
    }

    /**
     * Both fields are set when the use case is constructed. The callback reads this instance's
     * request only when responses arrive.
     */
    private final UseCaseHandler executor = ServiceLocator.getWorkflow();
    private final StoreCallback callback = new StoreCallback();

    private void notifyError(ErrorType error, String userInput) {
        final LoginParamsResponse response = new LoginParamsResponse(error, userInput);

        this.getUseCaseCallback().onError(response);
    }

    @Override
    protected void executeUseCase() {
        final UseCase urlRequest = ServiceLocator.createUseCase();
        final CredentialRequest request = getRequest();

        executor.execute(urlRequest, request, new ResponseDispatcher<>(callback));
    }

    @Override
    public String toString() {
        return StoreLaunchUseCase.class.getName();
    }
}
