/*
 * Declares the typed receiving side for use-case results, with one handleResponse and one
 * reportError overload for each of nineteen response types. A caller holding a concretely typed
 * response therefore reaches a method specific to that type. ResponseDispatcher in this package
 * feeds it by testing each result's runtime class and casting before the call, because Java picks
 * an overload from the argument's static type at compile time. No method has a default body, so an
 * implementation must supply all thirty-eight.
 */
package app.callback;

import com.pelvaro.client.Receiver.util.autoconfig.parameter.ConfigurationResponse;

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

public interface ResponseCallback {

    /**
     * The success-side overloads cover exactly the same types as the reportError group below.
     * Adding a type means adding an overload to both groups and a branch to both dispatcher
     * chains. Otherwise that type falls through to the dispatcher's unknown-response warning.
     */
    void handleResponse(AuthResponse authResponse);

    void handleResponse(ConfigurationResponse configurationResponse);

    void handleResponse(ErrorResponse2 errorResponse2);

    void handleResponse(ErrorResponseSimple errorResponseSimple);

    void handleResponse(ErrorResponseWithDetails errorResponseWithDetails);

    void handleResponse(LaunchRecordResponse launchRecordResponse);

    void handleResponse(LoginParamsResponse loginParamsResponse);

    void handleResponse(LogDownloadResponse logDownloadResponse);

    void handleResponse(ManualParamsResponse manualParamsResponse);

    /**
     * This is just one more overload. A reference whose declared type is Response lands here even
     * when the object is of a more specific type, because the choice is made from the static type.
     */
    void handleResponse(Response response);

    void handleResponse(ResponseWithErrorKind responseWithErrorKind);

    void handleResponse(ResponseWithErrorOnly responseWithErrorOnly);

    void handleResponse(ResponseWithErrorType responseWithErrorType);

    void handleResponse(ResponseWithExtras responseWithExtras);

    void handleResponse(ServiceRecordResponse serviceRecordResponse);

    void handleResponse(StoreParamsResponse storeParamsResponse);

    void handleResponse(StoreSelectionResponse storeSelectionResponse);

    void handleResponse(SwitchStoreResponse switchStoreResponse);

    void handleResponse(RSATokenImportResponse rsaTokenImportResponse);

    /**
     * Error-side counterparts, reached from the dispatcher's onError for the same runtime types
     * that onSuccess sends to handleResponse.
     */
    void reportError(AuthResponse authResponse);

    void reportError(LogDownloadResponse logDownloadResponse);

    void reportError(ResponseWithErrorKind responseWithErrorKind);

    void reportError(ConfigurationResponse configurationResponse);

    void reportError(ErrorResponse2 errorResponse2);

    void reportError(ErrorResponseSimple errorResponseSimple);

    void reportError(ErrorResponseWithDetails errorResponseWithDetails);

    void reportError(LaunchRecordResponse launchRecordResponse);

    void reportError(LoginParamsResponse loginParamsResponse);

    void reportError(ManualParamsResponse manualParamsResponse);

    void reportError(Response response);

    void reportError(ResponseWithErrorOnly responseWithErrorOnly);

    void reportError(ResponseWithErrorType responseWithErrorType);

    void reportError(ResponseWithExtras responseWithExtras);

    void reportError(ServiceRecordResponse serviceRecordResponse);

    void reportError(StoreParamsResponse storeParamsResponse);

    void reportError(StoreSelectionResponse storeSelectionResponse);

    void reportError(SwitchStoreResponse switchStoreResponse);

    void reportError(RSATokenImportResponse rsaTokenImportResponse);
}
