/*
 * Obtains ICA launch data for a PNA request by one of three API calls, chosen by which fields the
 * ResolvedStoreRequest carries. doDownload validates the request, then dispatches to one helper.
 * Each helper reports any not-found or error type from its response and otherwise delivers it
 * through deliverResource. The helpers differ only in the API used and the last check before
 * delivery.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.PnaResource;

import app.storeflow.ErrorResponseWithDetails;
import app.storeflow.ResolvedStoreRequest;

public class PnaIcaDownloader extends ApiDownloader {
	/**
	 * Success here also requires the request's resource to be a PnaResource with a non-null type
	 * name. The response details are not checked on this path.
	 */
	private void fetchIcaFromResource(ResolvedStoreRequest pnaIcaRequest) {
		ErrorResponseWithDetails icaResponse = DependencyFactory.createPnaIcaResourceApi().addResource(pnaIcaRequest);
		if (icaResponse.getResponseType() == ResponseType.ICA_NOT_FOUND) {
			reportError(icaResponse.getErrorType());
			return;
		}

		if (icaResponse.getErrorType() != null) {
			reportError(icaResponse.getErrorType());
			return;
		}

		PnaResource resource = null;

		if (pnaIcaRequest.getResource() instanceof PnaResource) {
			resource = (PnaResource) pnaIcaRequest.getResource();
		}
		if (resource == null || resource.getTypeName() == null) {
			reportError(ErrorType.ERROR_PNA_ICA_SERVICE_RETURN_NULL_WITHOUT_ERROR);
			return;
		}

		deliverResource(icaResponse);
	}

	/**
	 * Used when only a title is available; a response without details is reported as
	 * ICA_DATA_NULL.
	 */
	private void fetchIcaFromResourceApi(ResolvedStoreRequest pnaIcaRequest) {
		ErrorResponseWithDetails icaResponse = DependencyFactory.createPnaIcaTitleApi().addResource(pnaIcaRequest);
		if (icaResponse.getResponseType() == ResponseType.ICA_NOT_FOUND) {
			reportError(icaResponse.getErrorType());
			return;
		}

		if (icaResponse.getErrorType() != null) {
			reportError(icaResponse.getErrorType());
			return;
		}

		if (icaResponse.getDetails() == null) {
			reportError(ErrorType.ERROR_PNA_ICA_SERVICE_ICA_DATA_NULL);
			return;
		}

		deliverResource(icaResponse);

	}

	/**
	 * Used for a redirect URL; like the title path, it requires non-null details before
	 * delivering.
	 */
	private void fetchIcaFromDocument(ResolvedStoreRequest pnaIcaRequest) {
		ErrorResponseWithDetails icaResponse = DependencyFactory.createPnaIcaRedirectApi().addResource(pnaIcaRequest);
		if (icaResponse.getResponseType() == ResponseType.ICA_NOT_FOUND) {
			reportError(icaResponse.getErrorType());
			return;
		}

		if (icaResponse.getErrorType() != null) {
			reportError(icaResponse.getErrorType());
			return;
		}

		if (icaResponse.getDetails() == null) {
			reportError(ErrorType.ERROR_PNA_ICA_SERVICE_ICA_DATA_NULL);
			return;
		}

		deliverResource(icaResponse);
	}

	private ResolvedStoreRequest getPnaIcaRequest() {
		if (!(getRequest() instanceof ResolvedStoreRequest)) {
			reportError(ErrorType.ERROR_PNA_ICA_REQUEST_TYPE_INCORRECT);
			return null;
		}
		return (ResolvedStoreRequest) getRequest();
	}

	@Override
	protected void doDownload() {

		ResolvedStoreRequest pnaIcaRequest = getPnaIcaRequest();

		if (pnaIcaRequest == null) {
			return;
		}

		// With neither a resource nor a title the run stops here, even when a redirect URL is set.
		if (pnaIcaRequest.getResource() == null && pnaIcaRequest.getTitle() == null) {
			reportError(ErrorType.ERROR_PNA_ICA_SERVICE_RESOURCE_AND_RESOURCE_URL_NULL);
			return;
		}

		// A resource takes precedence over a redirect URL, which takes precedence over a title.
		// For example, a request with a title and a redirect URL but no resource goes to the
		// redirect API.
		if (pnaIcaRequest.getResource() != null) {
			fetchIcaFromResource(pnaIcaRequest);

		} else if (pnaIcaRequest.getRedirectUrl() != null){
			fetchIcaFromDocument(pnaIcaRequest);

		} else if (pnaIcaRequest.getTitle() != null) {
			fetchIcaFromResourceApi(pnaIcaRequest);
		}

	}
}
