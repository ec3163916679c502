/*
 * Launches an ICA request through the storefront launch service and delivers the resulting
 * details, or works out which error to report when none come back. The request must be a
 * ResolvedStoreRequest. When the launch returns neither an error nor details, the error comes from
 * the resource's SFICADocument if it has one, otherwise from generic error types.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.SfResource;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.IcaLaunchService;
import com.pelvaro.client.Receiver.repository.stores.documents.SFICADocument;
import com.pelvaro.client.Receiver.injection.DependencyFactory;

import app.storeflow.ErrorResponseWithDetails;
import app.storeflow.ResolvedStoreRequest;

public class IcaDocumentDownloader extends ApiDownloader {

	private ResolvedStoreRequest getIcaRequest() {
		if (!(getRequest() instanceof ResolvedStoreRequest)) {
			reportError(ErrorType.ERROR_SF_ICA_REQUEST_TYPE_INCORRECT);
			return null;
		}

		return (ResolvedStoreRequest) getRequest();

	}

	@Override
	protected void doDownload() {
		ResolvedStoreRequest pnaIcaRequest = getIcaRequest();

		if (pnaIcaRequest == null) {
			//error was reported previously
			return;
		}

		// A null service is reported rather than used, so the launch call below always has a
		// service.
		IcaLaunchService icaLaunchService = DependencyFactory.createStoreFrontClient();
		if(icaLaunchService == null){
			reportError(ErrorType.ERROR_SF_ICA_SERVICE_RETURN_NULL_WITHOUT_ERROR);
			return;
		}

		ErrorResponseWithDetails icaResponseWithDetails =  icaLaunchService.launch(pnaIcaRequest);

		if (icaResponseWithDetails.getResponseType() == ResponseType.ICA_NOT_FOUND) {
			reportError(icaResponseWithDetails.getErrorType());
			return;
		}

		if (icaResponseWithDetails.getErrorType() != null) {
			reportError(icaResponseWithDetails.getErrorType());
			return;
		}

		// Non-null details mean success; every remaining branch reports an error.
		if (icaResponseWithDetails.getDetails() != null) {
			deliverResource(icaResponseWithDetails);
			return;
		} else {
			SfResource resource = null;
			// Only an SfResource carries a document. An SfResource whose document holds an error
			// reports that error. One whose document has no error reports
			// ICA_RETURN_WITHOUT_ERROR. Any other resource, or a missing document, reports
			// RETURN_NULL_WITHOUT_ERROR.
			if (pnaIcaRequest.getResource() instanceof SfResource) {
				resource = (SfResource) pnaIcaRequest.getResource();
			}
			if (resource != null && resource.getDocument() != null) {
				SFICADocument doc = resource.getDocument();
				if (doc.getError() != null) {
					reportError(doc.getError());
				} else {
					reportError(ErrorType.ERROR_SF_ICA_SERVICE_ICA_RETURN_WITHOUT_ERROR);
				}
			} else {
				reportError(ErrorType.ERROR_SF_ICA_SERVICE_RETURN_NULL_WITHOUT_ERROR);
			}
		}
	}
}
