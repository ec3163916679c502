/*
 * Sends an ExtendedRequest through the Ajax API and returns a ResponseWithExtras to the use-case
 * callback. A failed Ajax response goes to onError as-is through reportFailedResponse, so its
 * extras reach the caller instead of a bare error type.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;

import app.storeflow.ExtendedRequest;
import app.storeflow.ResponseWithExtras;

public class AjaxDownloader extends ApiDownloader {

	/**
	 * Returns null after reporting a type error when the request is not an ExtendedRequest.
	 * doDownload then returns without reporting again.
	 */
	private ExtendedRequest getAjaxRequest() {
		if (!(getRequest() instanceof ExtendedRequest)) {
			reportError(ErrorType.ERROR_SF_WEB_AJAX_REQUEST_TYPE_INCORRECT);
			return null;
		}

		return (ExtendedRequest) getRequest();

	}

	@Override
	protected void doDownload() {
		IApiService.AjaxApi ajaxD = DependencyFactory.createAjaxApi();
		ExtendedRequest request = getAjaxRequest();
		
		if (request == null) {
			return;
		}

		ResponseWithExtras response = ajaxD.executeRequest(request);

		if (response.getResponseType() == ResponseType.WEB_AJAX_FAILED) {
			reportFailedResponse(response);

			return;
		}

		if (response.getErrorType() != null) {
			reportError(response.getErrorType());
			return;
		}

		deliverResponse(response);
	}

}
