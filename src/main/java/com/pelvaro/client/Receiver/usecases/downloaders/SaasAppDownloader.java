/*
 * Requests a SaaS app through the resource API and delivers the response with its details. The
 * request must be a ResolvedStoreRequest. A failed-URL response type or any error type is reported
 * with the response's error type instead.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;

import app.storeflow.ErrorResponseWithDetails;
import app.storeflow.ResolvedStoreRequest;

public class SaasAppDownloader extends ApiDownloader {

	/**
	 * Reports GET_SAAS_APP_REQUEST_TYPE_INCORRECT and returns null for any other request type, so
	 * doDownload returns without a second report.
	 */
	private ResolvedStoreRequest getSaasRequest() {
		if (!(getRequest() instanceof ResolvedStoreRequest)) {
			reportError(ErrorType.GET_SAAS_APP_REQUEST_TYPE_INCORRECT);
			return null;
		}

		return (ResolvedStoreRequest) getRequest();

	}

	@Override
	protected void doDownload() {
		ResolvedStoreRequest request = getSaasRequest();
		IApiService.ResourceApi saasApi = DependencyFactory.createSaasAppApi();

		if (request == null) {
			return;
		}

		ErrorResponseWithDetails response = saasApi.addResource(request);
		
		if (response.getResponseType() == ResponseType.SF_GET_SAAS_APP_URL_FAILED) {
			reportError(response.getErrorType());
			return;
		}

		if (response.getErrorType() != null) {
			reportError(response.getErrorType());
			return;
		}
		
		deliverResource(response);

	}
}
