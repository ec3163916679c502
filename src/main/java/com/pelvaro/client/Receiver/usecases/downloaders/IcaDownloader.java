/*
 * Runs one resolved store request through the ICA API and turns the answer into either a delivered
 * resource or a reported error. doDownload first obtains the request through getIcaRequest, which
 * reports a type error and yields null for any other request type, so the API is not called in
 * that case. After the call, the response's own error is checked before the resource document on
 * the request is inspected. Only a SUCCESS status, or a RETRY status while the feature flag is
 * enabled for the store title, is delivered.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.SfResource;
import com.pelvaro.client.Receiver.repository.stores.documents.SFICADocument;

import app.featureflag.FeatureFlags;
import app.storeflow.ErrorResponseWithDetails;
import app.storeflow.ResolvedStoreRequest;

/**
 * Worker class for individual tasks related to the SF ICA request
 */
public class IcaDownloader extends ApiDownloader {
    /**
     * Holds the latest API response; it is assigned on each run that gets past the request type
     * check.
     */
    ErrorResponseWithDetails result;
    private String storeId; // store title, used for the feature flag lookup

    @Override
    protected void doDownload() {
        ResolvedStoreRequest resolved = getIcaRequest();
        if (resolved == null) {
            return;
        }
        result = DependencyFactory.createIcaApi().addResource(resolved);

        if (result.getResponseType() == ResponseType.ICA_NOT_FOUND) {
            reportError(result.getErrorType());
        } else if (result.getErrorType() != null) {
            reportError(result.getErrorType());
        } else {
            SfResource resource = null;
            // The document is read from the request's resource after the call, so a resource of
            // any other type is treated like a missing one.
            if (resolved.getResource() instanceof SfResource) {
                resource = (SfResource) resolved.getResource();
            }
            if ((resource == null) || (resource.getDocument() == null)) {
                reportError(ErrorType.ERROR_SF_ICA_SERVICE_RETURN_NULL_WITHOUT_ERROR);
            } else {
                SFICADocument info = resource.getDocument();
                storeId = resolved.getStore().getTitle();
                if (info.getStatusType() == SFICADocument.StatusType.SUCCESS) {
                    result.setDetails("SUCCESS");
                    deliverResource(result);
                } else if (info.getStatusType() == SFICADocument.StatusType.RETRY
                        && FeatureFlags.getInstance().isEnabled(R.string.cvadhelp_15239_handle_retry_fix, storeId)) {
                    result.setDetails("RETRY");
                    deliverResource(result);
                } else if (info.getError() != null) {
                    reportError(info.getError());
                } else {
                    reportError(ErrorType.ERROR_SF_ICA_SERVICE_ICA_RETURN_WITHOUT_ERROR);
                }
            }

        }
    }

    private ResolvedStoreRequest getIcaRequest() {
        if (getRequest() instanceof ResolvedStoreRequest) {
            return (ResolvedStoreRequest) getRequest();
        } else {
            reportError(ErrorType.ERROR_SF_ICA_REQUEST_TYPE_INCORRECT);
            return null;
        }
    }
}
