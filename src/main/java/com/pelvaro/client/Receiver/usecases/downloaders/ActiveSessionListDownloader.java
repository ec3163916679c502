/*
 * Runs the active session list request through its store API and reports either the response or an
 * error type to the use-case callback. The request must be a UserInputRequest2, and a null request
 * stops the run before the API call is made.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;

import app.storeflow.Response;
import app.storeflow.UserInputRequest2;

public class ActiveSessionListDownloader extends ApiDownloader {
	
	/**
	 * Reports a type error and returns null when the request is not a UserInputRequest2, so the
	 * caller must check for null before using the result.
	 */
	private UserInputRequest2 getActiveSessionRequest() {
		if (!(getRequest() instanceof UserInputRequest2)) {
			reportError( ErrorType.ERROR_SF_ACTIVE_SESSION_LIST_REQUEST_TYPE_INCORRECT);
			return null;
		}
				
		return getRequest();
	}

	@Override
	protected void doDownload() {
		UserInputRequest2 request = getActiveSessionRequest();
		IApiService.StoreApi client = DependencyFactory.createActiveSessionListApi();

		if (request == null) {
			reportError(ErrorType.ERROR_SF_ACTIVE_SESSION_LIST_REQUEST_NULL);
			return;
		}
				
		Response response = client.executeRequest(request);

		// A failed response type is reported with the response's error type. Any other non-null
		// error type also ends the run, so only an error-free response is delivered.
		if (response.getResponseType() == ResponseType.SF_ACTIVE_SESSION_LIST_FAILED) {
			reportError(response.getErrorType());
			return;
		}

		if (response.getErrorType() != null) {
			reportError(response.getErrorType());
			return;
		}

		
		deliverDocument(response);
	}

}
