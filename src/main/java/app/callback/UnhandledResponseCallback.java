/*
 * Implements ResponseCallback with fallbacks that only log. Each handleResponse passes its
 * argument to unhandledSuccessCallback, and most reportError overloads pass theirs to
 * unhandledErrorCallback. Both helpers write a warning under the tag DCallBack with the response's
 * text and a freshly built exception. The class holds no instance state. A class extending it
 * needs to override only the overloads it acts on, and every overload it leaves alone keeps its
 * behavior here.
 */
package app.callback;

import com.pelvaro.client.Receiver.exceptions.CitrixApplicationException;
import com.pelvaro.client.Receiver.usecases.UseCase.UseCaseResponse;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.ConfigurationResponse;
import com.pelvaro.client.Receiver.util.AppLog;

import app.storeflow.AuthResponse;
import app.storeflow.ErrorResponse2;
import app.storeflow.ErrorResponseSimple;
import app.storeflow.ErrorResponseWithDetails;
import app.storeflow.LaunchRecordResponse;
import app.storeflow.LoginParamsResponse;
import app.storeflow.LogDownloadResponse;
import app.storeflow.ManualParamsResponse;
import app.storeflow.Response;
import app.storeflow.ResponseWithErrorKind;
import app.storeflow.ResponseWithErrorOnly;
import app.storeflow.ResponseWithErrorType;
import app.storeflow.ResponseWithExtras;
import app.storeflow.ServiceRecordResponse;
import app.storeflow.StoreParamsResponse;
import app.storeflow.StoreSelectionResponse;
import app.storeflow.SwitchStoreResponse;
import com.pelvaro.client.Receiver.repository.softtoken.asynctasks.RSATokenImportParams.RSATokenImportResponse;

/**
 * Not abstract, so it can also be used directly as a callback that sends results nowhere but the
 * log.
 */
public class UnhandledResponseCallback implements ResponseCallback {
    private static final String TAG = "DCallBack";

    /**
     * The response's toString is called twice, once for the message and once for the exception,
     * and a null argument throws NullPointerException at the first call. Building the exception
     * here captures the current stack, so the logged trace shows which overload, and which caller,
     * led to this point.
     */
    private void unhandledErrorCallback(UseCaseResponse useCaseResponse) {
        AppLog.warnWithException("DCallBack", "Unhandled Error Response:" + useCaseResponse.toString(), new CitrixApplicationException(useCaseResponse.toString()));
    }

    /**
     * Identical to the error helper except for the message prefix. Unlike the dispatcher's own
     * unknown-success warning, it attaches an exception, so an unhandled success still carries a
     * stack trace.
     */
    private void unhandledSuccessCallback(UseCaseResponse useCaseResponse) {
        AppLog.warnWithException("DCallBack", "Unhandled Success Response:" + useCaseResponse.toString(), new CitrixApplicationException(useCaseResponse.toString()));
    }

    /**
     * Each override only forwards its argument; the parameter type records which overload the
     * caller selected, since both helpers accept any UseCaseResponse.
     */
    @Override
    public void handleResponse(LoginParamsResponse loginParamsResponse) {
        unhandledSuccessCallback(loginParamsResponse);
    }

    @Override
    public void handleResponse(StoreParamsResponse storeParamsResponse) {
        unhandledSuccessCallback(storeParamsResponse);
    }

    @Override
    public void handleResponse(StoreSelectionResponse storeSelectionResponse) {
        unhandledSuccessCallback(storeSelectionResponse);
    }

    @Override
    public void handleResponse(ManualParamsResponse manualParamsResponse) {
        unhandledSuccessCallback(manualParamsResponse);
    }

    @Override
    public void handleResponse(ResponseWithExtras responseWithExtras) {
        unhandledSuccessCallback(responseWithExtras);
    }

    @Override
    public void handleResponse(ErrorResponseWithDetails errorResponseWithDetails) {
        unhandledSuccessCallback(errorResponseWithDetails);
    }

    /**
     * Receives only calls whose argument is statically typed Response. An instance of a more
     * specific type reaches its own overload when the caller casts to that type first.
     */
    @Override
    public void handleResponse(Response response) {
        unhandledSuccessCallback(response);
    }

    @Override
    public void handleResponse(ErrorResponseSimple errorResponseSimple) {
        unhandledSuccessCallback(errorResponseSimple);
    }

    @Override
    public void handleResponse(AuthResponse authResponse) {
        unhandledSuccessCallback(authResponse);
    }

    @Override
    public void handleResponse(SwitchStoreResponse switchStoreResponse) {
        unhandledSuccessCallback(switchStoreResponse);
    }

    @Override
    public void handleResponse(LogDownloadResponse logDownloadResponse) {
        unhandledSuccessCallback(logDownloadResponse);
    }

    @Override
    public void handleResponse(RSATokenImportResponse rsaTokenImportResponse) {
        unhandledSuccessCallback(rsaTokenImportResponse);
    }

    @Override
    public void handleResponse(ServiceRecordResponse serviceRecordResponse) {
        // Like every other handleResponse method, this one logs as an unhandled success.
        unhandledSuccessCallback(serviceRecordResponse);
    }

    @Override
    public void handleResponse(ResponseWithErrorKind responseWithErrorKind) {
        unhandledSuccessCallback(responseWithErrorKind);
    }

    @Override
    public void handleResponse(ResponseWithErrorType responseWithErrorType) {
        unhandledSuccessCallback(responseWithErrorType);
    }

    @Override
    public void handleResponse(ResponseWithErrorOnly responseWithErrorOnly) {
        unhandledSuccessCallback(responseWithErrorOnly);
    }

    /**
     * ConfigurationResponse and RSATokenImportResponse come from other packages. They are logged
     * in the same way, because the helper's parameter is the shared UseCaseResponse supertype.
     */
    @Override
    public void handleResponse(ConfigurationResponse configurationResponse) {
        unhandledSuccessCallback(configurationResponse);
    }

    @Override
    public void handleResponse(LaunchRecordResponse launchRecordResponse) {
        unhandledSuccessCallback(launchRecordResponse);
    }

    @Override
    public void handleResponse(ErrorResponse2 errorResponse2) {
        unhandledSuccessCallback(errorResponse2);
    }

    /**
     * The log lines from these error-side overloads differ from the success side only in the
     * Unhandled Error prefix.
     */
    @Override
    public void reportError(LoginParamsResponse loginParamsResponse) {
        unhandledErrorCallback(loginParamsResponse);
    }

    @Override
    public void reportError(StoreParamsResponse storeParamsResponse) {
        unhandledErrorCallback(storeParamsResponse);
    }

    @Override
    public void reportError(StoreSelectionResponse storeSelectionResponse) {
        unhandledErrorCallback(storeSelectionResponse);
    }

    @Override
    public void reportError(ManualParamsResponse manualParamsResponse) {
        unhandledErrorCallback(manualParamsResponse);
    }

    @Override
    public void reportError(ResponseWithExtras responseWithExtras) {
        unhandledErrorCallback(responseWithExtras);
    }

    @Override
    public void reportError(ErrorResponseWithDetails errorResponseWithDetails) {
        unhandledErrorCallback(errorResponseWithDetails);
    }

    @Override
    public void reportError(Response response) {
        unhandledErrorCallback(response);
    }

    @Override
    public void reportError(ErrorResponseSimple errorResponseSimple) {
        unhandledErrorCallback(errorResponseSimple);
    }

    @Override
    public void reportError(AuthResponse authResponse) {
        unhandledErrorCallback(authResponse);
    }

    @Override
    public void reportError(SwitchStoreResponse switchStoreResponse) {
        unhandledErrorCallback(switchStoreResponse);
    }

    @Override
    public void reportError(LogDownloadResponse logDownloadResponse) {
        unhandledErrorCallback(logDownloadResponse);
    }

    @Override
    public void reportError(RSATokenImportResponse rsaTokenImportResponse) {
        unhandledErrorCallback(rsaTokenImportResponse);
    }

    @Override
    public void reportError(ResponseWithErrorKind responseWithErrorKind) {
        unhandledErrorCallback(responseWithErrorKind);
    }

    @Override
    public void reportError(ResponseWithErrorType responseWithErrorType) {

    }

    @Override
    public void reportError(ResponseWithErrorOnly responseWithErrorOnly) {
        unhandledErrorCallback(responseWithErrorOnly);
    }

    @Override
    public void reportError(ConfigurationResponse configurationResponse) {
        unhandledErrorCallback(configurationResponse);
    }

    @Override
    public void reportError(LaunchRecordResponse launchRecordResponse) {
        unhandledErrorCallback(launchRecordResponse);
    }

    @Override
    public void reportError(ErrorResponse2 errorResponse2) {
        unhandledErrorCallback(errorResponse2);
    }

    @Override
    public void reportError(ServiceRecordResponse serviceRecordResponse) {

    }
}
