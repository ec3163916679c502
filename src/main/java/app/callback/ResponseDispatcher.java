/*
 * Bridges the generic use-case callback to the typed ResponseCallback. Each result arriving
 * through onSuccess or onError is tested against a fixed chain of nineteen types; at the first
 * match it is cast and passed to the matching handleResponse or reportError overload. Both methods
 * share only the wrapped callback and test the types in the same order, so a given runtime type
 * takes the same branch on either path. Results that match none of the types are not forwarded and
 * are only logged under the tag UCaseCBack.
 */
package app.callback;

import com.pelvaro.client.Receiver.exceptions.CitrixApplicationException;
import com.pelvaro.client.Receiver.usecases.UseCase.UseCaseCallback;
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
 * The type parameter only narrows what the use case may deliver; dispatch ignores it and works
 * from the runtime class of each response.
 */
public class ResponseDispatcher<U extends UseCaseResponse> implements UseCaseCallback<U> {
    /**
     * Set once at construction, so every result from this dispatcher reaches the same callback. A
     * null callback is accepted here and fails with NullPointerException only when a matching
     * response is dispatched.
     */
    private final ResponseCallback callback;

    public ResponseDispatcher(ResponseCallback callback) {
        this.callback = callback;
    }

    /**
     * Every type goes to its reportError overload.
     */
    @Override
    public void onError(U response) {
        // Checks run top to bottom and stop at the first instanceof match. If one listed type
        // extends another, the object goes only to whichever appears earlier, so moving a branch
        // can change which overload receives a response. The cast is what selects the overload.
        if (response instanceof LoginParamsResponse) {
            callback.reportError((LoginParamsResponse) response);
        } else if (response instanceof StoreParamsResponse) {
            callback.reportError((StoreParamsResponse) response);
        } else if (response instanceof StoreSelectionResponse) {
            callback.reportError((StoreSelectionResponse) response);
        } else if (response instanceof ManualParamsResponse) {
            callback.reportError((ManualParamsResponse) response);
        } else if (response instanceof ResponseWithExtras) {
            callback.reportError((ResponseWithExtras) response);
        } else if (response instanceof ErrorResponseWithDetails) {
            callback.reportError((ErrorResponseWithDetails) response);
        } else if (response instanceof ErrorResponseSimple) {
            callback.reportError((ErrorResponseSimple) response);
        } else if (response instanceof Response) {
            // Response is tested after the seven types above and before the eleven below. An
            // object that is an instance of Response and also of a later type stops here.
            callback.reportError((Response) response);
        } else if (response instanceof AuthResponse) {
            callback.reportError((AuthResponse) response);
        } else if (response instanceof SwitchStoreResponse) {
            callback.reportError((SwitchStoreResponse) response);
        } else if (response instanceof LogDownloadResponse) {
            callback.reportError((LogDownloadResponse) response);
        } else if (response instanceof RSATokenImportResponse) {
            callback.reportError((RSATokenImportResponse) response);
        } else if (response instanceof ResponseWithErrorKind) {
            callback.reportError((ResponseWithErrorKind) response);
        } else if (response instanceof ResponseWithErrorType) {
            callback.reportError((ResponseWithErrorType) response);
        } else if (response instanceof ServiceRecordResponse) {
            callback.reportError((ServiceRecordResponse) response);
        } else if (response instanceof ResponseWithErrorOnly) {
            callback.reportError((ResponseWithErrorOnly) response);
        } else if (response instanceof ConfigurationResponse) {
            callback.reportError((ConfigurationResponse) response);
        } else if (response instanceof LaunchRecordResponse) {
            callback.reportError((LaunchRecordResponse) response);
        } else if (response instanceof ErrorResponse2) {
            callback.reportError((ErrorResponse2) response);
        } else {
            // Reached for any type outside the chain, and also for a null response, since
            // instanceof is false for null. With null, response.toString() throws
            // NullPointerException before anything is logged. Otherwise the exception built here
            // captures the current stack, so the warning carries the dispatch call path.
            AppLog.warnWithException("UCaseCBack", "Unknown Error Response:" + response.toString(), new CitrixApplicationException(response.toString()));
        }
    }

    @Override
    public void onSuccess(U response) {
        // Mirrors onError branch for branch, with handleResponse in place of reportError. Keep
        // both chains in the same order so a type is routed alike on both paths.
        if (response instanceof LoginParamsResponse) {
            callback.handleResponse((LoginParamsResponse) response);
        } else if (response instanceof StoreParamsResponse) {
            callback.handleResponse((StoreParamsResponse) response);
        } else if (response instanceof StoreSelectionResponse) {
            callback.handleResponse((StoreSelectionResponse) response);
        } else if (response instanceof ManualParamsResponse) {
            callback.handleResponse((ManualParamsResponse) response);
        } else if (response instanceof ResponseWithExtras) {
            callback.handleResponse((ResponseWithExtras) response);
        } else if (response instanceof ErrorResponseWithDetails) {
            callback.handleResponse((ErrorResponseWithDetails) response);
        } else if (response instanceof ErrorResponseSimple) {
            callback.handleResponse((ErrorResponseSimple) response);
        } else if (response instanceof Response) {
            callback.handleResponse((Response) response);
        } else if (response instanceof AuthResponse) {
            callback.handleResponse((AuthResponse) response);
        } else if (response instanceof SwitchStoreResponse) {
            callback.handleResponse((SwitchStoreResponse) response);
        } else if (response instanceof LogDownloadResponse) {
            callback.handleResponse((LogDownloadResponse) response);
        } else if (response instanceof RSATokenImportResponse) {
            callback.handleResponse((RSATokenImportResponse) response);
        } else if (response instanceof ResponseWithErrorKind) {
            callback.handleResponse((ResponseWithErrorKind) response);
        } else if (response instanceof ResponseWithErrorType) {
            callback.handleResponse((ResponseWithErrorType) response);
        } else if (response instanceof ServiceRecordResponse) {
            callback.handleResponse((ServiceRecordResponse) response);
        } else if (response instanceof ResponseWithErrorOnly) {
            callback.handleResponse((ResponseWithErrorOnly) response);
        } else if (response instanceof ConfigurationResponse) {
            callback.handleResponse((ConfigurationResponse) response);
        } else if (response instanceof LaunchRecordResponse) {
            callback.handleResponse((LaunchRecordResponse) response);
        } else if (response instanceof ErrorResponse2) {
            callback.handleResponse((ErrorResponse2) response);
        } else {
            // Unlike the error path, an unknown success is logged as a plain warning with no
            // exception object attached. A null response again throws from toString.
            AppLog.warn("UCaseCBack", "Unknown Success Response:" + response.toString());
        }
    }
}
