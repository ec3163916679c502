package app.callback;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;

import app.storeflow.CredentialRequest;
import app.storeflow.DuplicateCheckRequest;
import app.storeflow.LoginParamsResponse;
import app.storeflow.ManualParamsResponse;

/**
 * The add-store chain on behalf of an enclosing use case: a found store is handed to the store
 * manager (ServiceLocator.createRequest) on the enclosing executor, and the loaded store ends the
 * chain as a LoginParamsResponse to the enclosing callback. Anything else is an error there.
 */
public abstract class BaseResponseCallback extends UnhandledResponseCallback {

    public abstract CredentialRequest getRequest();

    public abstract UseCase.UseCaseCallback<LoginParamsResponse> getCallback();

    public abstract UseCaseHandler getExecutor();

    protected void notifyError(ErrorType error, String userInput) {
        getCallback().onError(new LoginParamsResponse(error, userInput));
    }

    @Override
    public void handleResponse(LoginParamsResponse response) {
        if (response.getResponseType() == ResponseType.STORE_FOUND) {
            final DuplicateCheckRequest request = ReceiverModule.createStoreRequest(
                    getRequest(), response.getStore(), getRequest().isForced());
            getExecutor().execute(ServiceLocator.createRequest(), request, new ResponseDispatcher<>(this));
        } else {
            notifyError(ErrorType.ERROR_LAUNCH_SESSION_INVALID_RESPONSE_RESULT, response.getUserInput());
        }
    }

    @Override
    public void handleResponse(ManualParamsResponse response) {
        if (response.getResponseType() == ResponseType.STORE_LOADED) {
            getCallback().onSuccess(ReceiverModule.createSyncTask(response));
        } else {
            notifyError(ErrorType.ERROR_LAUNCH_SESSION_INVALID_RESPONSE_RESULT, response.getUserInput());
        }
    }
}
