/*
 * Checks that the inherited request is a ResolvedStoreRequest, sends it through the StoreFront ICA
 * resource API, and ends each download with either an error report or a delivered response.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;

import app.storeflow.ErrorResponseWithDetails;
import app.storeflow.ResolvedStoreRequest;

/**
 * Runs the StoreFront ICA resource request. A response carrying an error type is reported as an
 * error; any other is delivered.
 */
public class SfIcaResourceDownloader extends ApiDownloader {

	/**
	 * Returns the request cast for the API call, or reports the type error and returns null, so
	 * callers must stop on null.
	 */
	private ResolvedStoreRequest getIcaRequest() {
		if (!(getRequest() instanceof ResolvedStoreRequest)) {
			reportError(ErrorType.ERROR_SF_ICA_REQUEST_TYPE_INCORRECT);
			return null;
		}

		return (ResolvedStoreRequest) getRequest();

	}

	@Override
	protected void doDownload() {
		ResolvedStoreRequest request = getIcaRequest();
		IApiService.ResourceApi client = DependencyFactory.createSfIcaResourceApi();

		// The type error was already reported, so nothing more is sent.
		if (request == null) {
			return;
		}

		ErrorResponseWithDetails response = client.addResource(request);
		if (response.getErrorType() != null) {
			reportError(response.getErrorType());
			return;
		}

		deliverResource(response);
	}

}
