/*
 * Runs the subscription change of a resource on a PNA store and reports either the service's
 * result or its error through the downloader base class.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.params.ResponseType;

import app.storeflow.ErrorResponseWithDetails;
import app.storeflow.ResolvedStoreRequest;

/**
 * Worker class for the subscription change of a PNA store's resource (PnaSubscriptionService).
 */
public class PnaSubscriptionDownloader extends ApiDownloader {
    @Override
    protected void doDownload() {
        // Any other request type can't be sent to the service, so it ends with a type error before
        // any call.
        if (!(getRequest() instanceof ResolvedStoreRequest)) {
            reportError(ErrorType.ERROR_SF_SUBSCRITPION_REQUEST_TYPE_INCORRECT);
            return;
        }
        ErrorResponseWithDetails result = DependencyFactory.createPnaSubscriptionService().addResource((ResolvedStoreRequest) getRequest());
        // A failed response type or any error type counts as failure, even when the other one
        // looks fine.
        if (result.getResponseType() == ResponseType.PNA_SUBSCRIPTION_FAILED || result.getErrorType() != null) {
            reportError(result.getErrorType());
        } else {
            deliverResource(result);
        }
    }
}
