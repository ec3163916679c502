/*
 * Fetches the PNA config and delivers the response once the request's PnaStore reports a config.
 * Here the store is checked before the response's error type, unlike the other document
 * downloaders.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.util.AppLog;

import app.storeflow.Response;

public class PnaConfigDownloader extends ApiDownloader {
	@Override
	protected void doDownload() {
		Response response = DependencyFactory.createPnaConfigApi().executeRequest(getRequest());

		if (response.getResponseType() == ResponseType.PNA_CONFIG_NOT_FOUND) {
			reportError(response.getErrorType());
			return;
		}

		PnaStore store = null;

		if(getRequest().getStore() instanceof PnaStore) {
			store = (PnaStore) getRequest().getStore();
		}

		if (store == null) {
			AppLog.info("PNAConfig", getRequest().toString());
			reportError(ErrorType.ERROR_PNA_CONFIG_SERVICE_RETURN_NULL_WITHOUT_ERROR);
			return;
		}

		// The response's error type is consulted only when the store has no config. A store that
		// has a config gets the response delivered even if an error type is set. With no config
		// and no error type, the generic null-without-error type is reported.
		if (!store.hasConfig()) {
			if (response.getErrorType() != null) {
				reportError(response.getErrorType());
			}
			else {
				reportError(ErrorType.ERROR_PNA_CONFIG_SERVICE_RETURN_NULL_WITHOUT_ERROR);
			}
			return;
		}


		deliverDocument(response);
	}
}
