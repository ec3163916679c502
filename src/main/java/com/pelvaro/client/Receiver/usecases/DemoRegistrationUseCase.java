/*
 * Checks the demo registration input and, when the trimmed label is a valid e-mail address, runs
 * the demo token loader through the shared workflow executor. executeUseCase normalises the input
 * and picks the path. registerDemo builds the token request and maps the loader's reply. Every
 * failure ends in notifyRegistrationError, which sends an ErrorResponseSimple carrying the user's
 * input to this use case's callback.
 */
package com.pelvaro.client.Receiver.usecases;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.util.AddressUtil;

import app.callback.ResponseDispatcher;
import app.callback.UnhandledResponseCallback;
import app.storeflow.ErrorResponseSimple;
import app.storeflow.SessionRequest;

/**
 * Validates the entered e-mail address and registers a demo account with it.
 */
public class DemoRegistrationUseCase extends UseCase<SessionRequest, ErrorResponseSimple> {

    /**
     * Resolved once when the instance is created and used to run the nested token loader.
     */
    private final UseCaseHandler executor = ServiceLocator.getWorkflow();

    private void registerDemo(final String address, final String userName) {
        UseCase tokencase = DependencyFactory.createDemoTokenLoader();
        // The request gets the untrimmed label, the whitespace-free address, and the validated
        // e-mail passed in as userName.
        SessionRequest request = DependencyFactory.createTokenTask(tokencase, getRequest().getLabel(), address, userName);

        executor.execute(tokencase, request, new ResponseDispatcher<>(new UnhandledResponseCallback() {
            @Override
            public void handleResponse(ErrorResponseSimple response) {
                // Any response type other than DEMO_REGISTRATION_SUCCESSFULL is reported as an
                // error, using the response's own error, or the invalid-response error if it is null.
                if (response.getResponseType() == ResponseType.DEMO_REGISTRATION_SUCCESSFULL) {
                    getUseCaseCallback().onSuccess(response);
                } else {
                    ErrorType errorType = ErrorType.ERROR_DEMO_REGISTER_INVALID_REGISTRATION_RESPONSE;
                    if (response.getErrorType() != null) {
                        errorType = response.getErrorType();
                    }
                    notifyRegistrationError(errorType, response.getUserInput());
                }

            }

            @Override
            public void reportError(ErrorResponseSimple response) {
                // Unlike handleResponse, this path puts in no fallback error type; the response's
                // own error type is passed on as it is.
                notifyRegistrationError(response.getErrorType(), response.getUserInput());
            }

            })
        );
    }

    private void notifyRegistrationError(final ErrorType errorType, final String userInput) {
        // Both the invalid-input path and the loader's failures end here, so a failure always
        // reaches the callback as an ErrorResponseSimple holding the error and the input.
        final ErrorResponseSimple response = new ErrorResponseSimple(errorType, userInput);
        getUseCaseCallback().onError(response);
    }

    @Override
    protected void executeUseCase() {
        final String email = getRequest().getLabel().trim();
        // All whitespace is removed, not only at the ends: for example " a b " becomes "ab".
        final String address = getRequest().getAddress().replaceAll("\\s", "");
        if (AddressUtil.isValidEmail(email)) {
            registerDemo(address, email);
        } else {
            // The error carries the label as entered, before trimming.
            notifyRegistrationError(ErrorType.ERROR_WELCOME_DEMO_REQUIRES_EMAIL_ADDRESS, getRequest().getLabel());
        }
    }
}
