/*
 * Ends the user's session by resetting the authentication session, clearing session cookies and
 * the client certificate selector, and then reporting LOGOFF_SUCCESS.
 */
package com.pelvaro.client.Receiver.usecases;

import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.authMan.AuthManProvider;
import com.pelvaro.client.Receiver.util.ReceiverHelper;

import app.cookie.HttpClientFactory;
import app.storeflow.EmptyRequest;
import app.storeflow.ResponseWithErrorKind;

/**
 * Use-case for logoff.
 */
public class LogoffUseCase extends UseCase<EmptyRequest, ResponseWithErrorKind> {

    @Override
    protected void executeUseCase() {
        AuthManProvider.getInstance().resetAuthSession();
        ReceiverHelper.PlatformHelper.clearSessionCookies();
        HttpClientFactory.clearClientCertificateSelector();
        // Success is reported once the three reset calls return, and this use case never reports
        // an error itself.
        ResponseWithErrorKind logoutRes = new ResponseWithErrorKind(ResponseType.LOGOFF_SUCCESS, null);
        this.getUseCaseCallback().onSuccess(logoutRes);
    }

    @Override
    public String toString() {
        return LogoffUseCase.class.getName();
    }
}
