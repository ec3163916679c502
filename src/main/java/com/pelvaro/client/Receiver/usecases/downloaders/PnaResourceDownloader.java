/*
 * Requests PNA resources for a resolved form of the incoming request and delivers the result once
 * the request's PnaStore reports a document. Response errors are reported first. A PnaStore
 * without a document, or a store of another type, is logged with the request text and reported as
 * the resource-document null-without-error type.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.util.AppLog;

import app.storeflow.ErrorResponseWithDetails;

public class PnaResourceDownloader extends ApiDownloader {
	@Override
	protected void doDownload() {
		// The API receives a ResolvedStoreRequest obtained from DependencyFactory for the incoming
		// request, not the request itself.
		ErrorResponseWithDetails resourceResponse = DependencyFactory.createPnaResourceApi()
				.addResource(DependencyFactory.createResolvedStoreRequest(getRequest()));

		if (resourceResponse.getResponseType() == ResponseType.RESOURCES_NOT_FOUND) {
			reportError(resourceResponse.getErrorType());
			return;
		}

		if (resourceResponse.getErrorType() != null) {
			reportError(resourceResponse.getErrorType());
			return;
		}

		PnaStore store = null;

		if (getRequest().getStore() instanceof PnaStore) {
			store = (PnaStore) getRequest().getStore();
		}

		if (store == null || !(store.hasDocument())) {
			AppLog.info("PNAResDownloader", getRequest().toString());
			reportError(ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_SERVICE_RETURN_NULL_WITHOUT_ERROR);
			return;
		}

		deliverResource(resourceResponse);

	}
}
