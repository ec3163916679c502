/*
 * Starts a trial login by running the use case from ServiceLocator.createUseCase with an auth
 * request for the trial store URL. The URL is read from the trial.store.url system property, with
 * a built-in default. TestDriveCallback gives its base class this use case's request, caller
 * callback and executor. Both kinds of error response are turned into notifyError with the error's
 * own kind and user input.
 */
package com.pelvaro.client.Receiver.usecases;

import app.callback.BaseResponseCallback;
import app.callback.ResponseDispatcher;
import app.storeflow.CredentialRequest;
import app.storeflow.LoginParamsResponse;
import app.storeflow.ManualParamsResponse;

import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.injection.ServiceLocator;

public class TestDriveUseCase extends UseCase<CredentialRequest, LoginParamsResponse> {

    private class TestDriveCallback extends BaseResponseCallback{

        @Override
        public CredentialRequest getRequest() {
            return TestDriveUseCase.this.getRequest();
        }

        @Override
        public UseCase.UseCaseCallback<LoginParamsResponse> getCallback() {
            return TestDriveUseCase.this.getUseCaseCallback();
        }

        @Override
        public UseCaseHandler getExecutor() {
            return executor;
        }

        @Override
        public void reportError(LoginParamsResponse error) {
            // Both error kinds keep the user input carried in the error response rather than
            // taking it from the request.
            notifyError(error.getError(), error.getUserInput());
        }

        @Override
        public void reportError(ManualParamsResponse error) {
            notifyError(error.getError(), error.getUserInput());
        }
    }

    private final UseCaseHandler executor = ServiceLocator.getWorkflow();
    private final TestDriveCallback callback = new TestDriveCallback();

    @Override
    protected void executeUseCase() {
        final UseCase useCase = ServiceLocator.createUseCase();
        // The property is read on each execution, so changing it affects the next run.
        final CredentialRequest urlRequest = ReceiverModule.createAuthRequest(
                System.getProperty("trial.store.url", "https://trial.service.example"), null, true, false);

        executor.execute(useCase, urlRequest, new ResponseDispatcher<>(callback));
    }

    @Override
    public String toString() {
        return TestDriveUseCase.class.getName();
    }
}
