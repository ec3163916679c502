/*
 * Fetches web cache data for a resolved form of the request and delivers it once the request's
 * StoreFrontStore reports session info. A not-found type or any error type on the response is
 * reported directly. Otherwise, a missing StoreFrontStore or missing session info is logged with
 * the request text and reported as the web-cache null-without-error type.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.util.AppLog;

import app.storeflow.ErrorResponseWithDetails;

public class WebCacheDownloader extends ApiDownloader {

	@Override
	protected void doDownload() {
		ErrorResponseWithDetails response = DependencyFactory.createResourceWebApi()
				.addResource(DependencyFactory.createResolvedStoreRequest(getRequest()));

		if (response.getResponseType() == ResponseType.WEB_CACHE_NOT_FOUND) {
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

		if (store == null || !(store.hasSessionInfo())) {
			AppLog.info("WebCacheDownloader", getRequest().toString());
			reportError(ErrorType.ERROR_SF_WEB_CACHE_SERVICE_RETURN_NULL_WITHOUT_ERROR);
			return;
		}

		deliverResource(response);

	}
}
