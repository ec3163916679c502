/*
 * Turns a value picked in the settings screen into a request that is run through the use case
 * handler. The value goes to ReceiverModule, which builds both a fresh default use case and the
 * request. The view's loading state is switched on before the run and off again in both callbacks.
 * Success then shows the settings and failure passes the error type to the view.
 */
package com.pelvaro.client.Receiver.presenters;

import com.pelvaro.client.Receiver.contracts.SettingsView;
import com.pelvaro.client.Receiver.contracts.ValueListener;
import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;

import app.callback.ResponseDispatcher;
import app.callback.UnhandledResponseCallback;
import app.storeflow.ResponseWithErrorOnly;
import app.storeflow.UserInputRequest;

public class AsyncRequestPresenter implements ValueListener  {

    private final UseCaseHandler useCaseRunner;

    private final SettingsView view;

    /**
     * ctor class. saves parameters. Doesn't add anything to the view.
     * @param useCaseRunner runner to execute use cases
     * @param view for-call backs
     */
    public AsyncRequestPresenter(UseCaseHandler useCaseRunner, final SettingsView view) {
        this.useCaseRunner = useCaseRunner;
        this.view = view;
    }

    @Override
    public void onValueSelected(String value) {
        UseCase useCase = ReceiverModule.createDefaultUseCase();
        UserInputRequest request  =ReceiverModule.createSaasSubscription(value);
        // Loading is switched on before execution, so each callback below must switch it off again
        // or the indicator stays visible.
        view.onLoadingChanged(true);
        useCase.clearCancel();
        // The dispatcher routes the outcome to either handleResponse or reportError, and both
        // clear the loading state before they act.
        useCaseRunner.execute(useCase,request,new ResponseDispatcher<>(new UnhandledResponseCallback() {

                @Override
                public void handleResponse(ResponseWithErrorOnly result) {
                    view.onLoadingChanged(false);
                    view.showSettings();
                }

                @Override
                public void reportError(ResponseWithErrorOnly responseWithError) {
                    view.onLoadingChanged(false);
                    view.onError(responseWithError.getErrorType());
            }
        }));
    }
}
