/*
 * Sends a resolved store request to the subscription API and delivers the response, or reports the
 * response's error, or reports a request type error when the request is not a
 * ResolvedStoreRequest.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;

import app.storeflow.ErrorResponseWithDetails;
import app.storeflow.ResolvedStoreRequest;

/**
 * Worker class for individual tasks related to the SF Subscription request
 */
public class SubscriptionDownloader extends ApiDownloader {
    @Override
    protected void doDownload() {
        ResolvedStoreRequest resolved = getSubscriptionRequest();
        // The service is created before the null check, so it is built even when the request type
        // is wrong and no call follows.
        IApiService.ResourceApi service = DependencyFactory.createSubscriptionApi();

        if (resolved == null) {
            return;
        }

        ErrorResponseWithDetails result = service.addResource(resolved);
        // The failed-subscription case and any other response carrying an error type both end in
        // reportError; only an error-free response is delivered.
        if (result.getResponseType() == ResponseType.SF_SUBSCRIPTION_FAILED) {
            reportError(result.getErrorType());
        } else if (result.getErrorType() != null) {
            reportError(result.getErrorType());
        } else {
            deliverResource(result);
        }
    }

    private ResolvedStoreRequest getSubscriptionRequest() {
        if (getRequest() instanceof ResolvedStoreRequest) {
            return (ResolvedStoreRequest) getRequest();
        } else {
            reportError(ErrorType.ERROR_SF_SUBSCRITPION_REQUEST_TYPE_INCORRECT);
            return null;
        }
    }
}
