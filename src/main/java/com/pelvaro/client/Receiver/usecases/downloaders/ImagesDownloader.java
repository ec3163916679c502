/*
 * Sends the request, wrapped as a resolved store request, to the images API and either delivers
 * the response or reports its error.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.params.ResponseType;

import app.storeflow.ErrorResponseWithDetails;

/**
 * Worker class for individual tasks related to download of images
 */
public class ImagesDownloader extends ApiDownloader {
    @Override
    protected void doDownload() {
        ErrorResponseWithDetails result = DependencyFactory.createImagesApi()
                .addResource(DependencyFactory.createResolvedStoreRequest(getRequest()));


        // A download cancelled while the API call was running stops here, so neither a result nor
        // an error is reported.
        if (isCancelled()) {
            return;
        }

        if (result.getResponseType() == ResponseType.IMAGES_NOT_FOUND) {
            reportError(result.getErrorType());
        } else if (result.getErrorType() != null) {
            reportError(result.getErrorType());
        } else {
            deliverResource(result);
        }
    }
}
