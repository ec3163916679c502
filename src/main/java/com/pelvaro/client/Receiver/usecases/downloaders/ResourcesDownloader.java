/*
 * Sends the request to the resources API and delivers the response only when the call carried no
 * error and the request's store is a StoreFrontStore that now holds a resource document; otherwise
 * it reports an error.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.util.AppLog;

import app.storeflow.ErrorResponseWithDetails;

/**
 * Worker class for individual tasks related to the SF Resources download
 */
public class ResourcesDownloader extends ApiDownloader {

    @Override
    protected void doDownload() {
        ErrorResponseWithDetails result =
                DependencyFactory.createResourcesApi().addResource(DependencyFactory.createResolvedStoreRequest(getRequest()));
        if (result.getResponseType() == ResponseType.RESOURCES_NOT_FOUND) {
            reportError(result.getErrorType());
        } else if (result.getErrorType() != null) {
            reportError(result.getErrorType());
        } else {
            StoreFrontStore sfStore = null;
            // Success is judged by the store on the original request rather than by the response:
            // a store of another type, or one still without a resource document, is logged and
            // reported as an empty result even though no error came back.
            if (getRequest().getStore() instanceof StoreFrontStore) {
                sfStore = (StoreFrontStore) getRequest().getStore();
            }
            if ((sfStore == null) || !sfStore.hasResourceDocument()) {
                AppLog.info("SFResDownloader", getRequest().toString());
                reportError(ErrorType.ERROR_SF_RESOURCE_DOCUMENT_SERVICE_RETURN_NULL_WITHOUT_ERROR);
            } else {
                deliverResource(result);
            }
        }
    }
}
