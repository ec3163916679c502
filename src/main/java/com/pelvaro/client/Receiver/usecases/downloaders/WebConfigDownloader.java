/*
 * Fetches the web config via the store web API and delivers the response only when the request's
 * StoreFrontStore holds both a CAS document and credentials.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;

import app.storeflow.Response;

public class WebConfigDownloader extends ApiDownloader {

	@Override
	protected void doDownload() {
		Response response = DependencyFactory.createStoreWebApi().executeRequest(getRequest());

		if (response.getResponseType() == ResponseType.WEB_CONFIG_NOT_FOUND) {
			reportError(response.getErrorType());
			return;
		}

		if (response.getErrorType() != null) {
			reportError(response.getErrorType());
			return;
		}

		StoreFrontStore store = null;

		if (getRequest().getStore() instanceof StoreFrontStore) {
			store = (StoreFrontStore) getRequest().getStore();
		}

		// Failing either check, or a store of another type, reports the null-without-error type;
		// unlike the other store checks here, nothing is logged.
		if (store == null || !(store.hasCasDocument()) || !(store.hasCredentials())) {
			reportError(ErrorType.ERROR_SF_WEB_CONFIG_SERVICE_RETURN_NULL_WITHOUT_ERROR);
			return;
		}

		deliverDocument(response);
	}

}
