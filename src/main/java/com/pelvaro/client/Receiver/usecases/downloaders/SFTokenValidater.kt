/*
 * Performs one download step: it wraps the inherited request in a resolved store request, sends it
 * through the resources API's addResource, and turns the response into either an error report or a
 * delivered document. Both error checks run before the document check, so a response carrying an
 * error never reaches deliverDocument.
 */
package com.pelvaro.client.Receiver.usecases.downloaders

import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.injection.DependencyFactory
import com.pelvaro.client.Receiver.params.ResponseType
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.util.AppLog

class SFTokenValidater : ApiDownloader() {
    override fun doDownload() {
        val response = DependencyFactory.createResourcesApi().addResource(
            DependencyFactory.createResolvedStoreRequest(
                request
            )
        )
        if (response.responseType == ResponseType.RESOURCES_NOT_FOUND) {
            reportError(response.errorType)
            return
        }
        // Any non-null error type ends the download here, even when the response type is not
        // RESOURCES_NOT_FOUND.
        if (response.errorType != null) {
            reportError(response.errorType)
            return
        }

        // Narrows the store to StoreFrontStore; any other store type becomes null and so takes the
        // failure branch below.
        val fNode = when {
            request.store is StoreFrontStore ->
                request.store as StoreFrontStore
            else -> null
        }

        // Delivery needs both a StoreFrontStore and a resource document on it; otherwise the
        // request is logged and a fixed error type is reported although the response carried no
        // error.
        if (fNode != null && fNode.hasResourceDocument()) {
            deliverDocument(response)
        } else {
            // No usable resource document and no error reported: log the request and fail
            AppLog.info(TAG, request.toString())
            reportError(ErrorType.ERROR_SF_RESOURCE_DOCUMENT_SERVICE_RETURN_NULL_WITHOUT_ERROR)
        }
    }

    companion object {
        private const val TAG = "SFTokenValidater"
    }
}
