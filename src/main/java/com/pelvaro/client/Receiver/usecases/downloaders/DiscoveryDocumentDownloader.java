/*
 * Fetches the discovery document via the store API and delivers the response only when the
 * request's store holds it afterwards. Errors on the response are reported first. A missing
 * document with no error is logged with the request text and reported as its own error type.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.util.AppLog;

import app.storeflow.Response;

public class DiscoveryDocumentDownloader extends ApiDownloader {

	@Override
	protected void doDownload() {
		Response response = DependencyFactory.createStoreApi().executeRequest(getRequest());

		if (response.getResponseType() == ResponseType.DISCOVERY_DOCUMENT_NOT_FOUND) {
			reportError(response.getErrorType());
			return;
		}

		if (response.getErrorType() != null) {
			reportError(response.getErrorType());
			return;
		}
		
		StoreFrontStore store = null;

		// Stores other than StoreFrontStore leave store null, which takes the failure branch
		// below.
		if (getRequest().getStore() instanceof StoreFrontStore) {
			store = (StoreFrontStore) getRequest().getStore();
		}
		
		if (store == null || !(store.hasDiscoveryDocument())) {
			AppLog.info("DiscoveryDocument", getRequest().toString());
			reportError(ErrorType.ERROR_DISCOVERY_DOCUMENT_SERVICE_RETURN_NULL_WITHOUT_ERROR);
			return;
		}
		
		deliverDocument(response);

	}

}
