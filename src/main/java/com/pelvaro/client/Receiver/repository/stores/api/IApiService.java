/*
 * Declares four single-method interfaces, each mapping one request type to one response type.
 * DemoRegisterService implements DemoApi, and the other return types match the builders in
 * ApiService: ResponseWithExtras, Response and ErrorResponseWithDetails.
 */
package com.pelvaro.client.Receiver.repository.stores.api;

import app.storeflow.ErrorResponseSimple;
import app.storeflow.ErrorResponseWithDetails;
import app.storeflow.ExtendedRequest;
import app.storeflow.Response;
import app.storeflow.ResolvedStoreRequest;
import app.storeflow.ResponseWithExtras;
import app.storeflow.SessionRequest;
import app.storeflow.UserInputRequest2;

public interface IApiService {
    public static interface DemoApi {
        public ErrorResponseSimple executeRequest(SessionRequest request);
    }

    public static interface ResourceApi {
        public ErrorResponseWithDetails addResource(ResolvedStoreRequest request);
    }

    public static interface StoreApi {
        public Response executeRequest(UserInputRequest2 request);
    }

    public static interface AjaxApi {
        public ResponseWithExtras executeRequest(ExtendedRequest request);
    }
}
