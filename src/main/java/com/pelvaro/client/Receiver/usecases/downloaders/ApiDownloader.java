package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppLog;

import app.storeflow.ErrorResponseWithDetails;
import app.storeflow.Response;
import app.storeflow.ResponseWithExtras;
import app.storeflow.UserInputRequest2;

/**
 * Base class for downloads that need the network. Each run must end with exactly one onError or
 * onSuccess callback.
 */
public abstract class ApiDownloader extends UseCase<UserInputRequest2, Response> {

	/**
	 * Builds a plain Response that carries the request's user input, so the caller can tie the
	 * error to its input.
	 */
	protected void reportError(final ErrorType errorType) {
		Response r = new Response(errorType, getRequest().getUserInput());
		getUseCaseCallback().onError(r);
	}
	
	/**
	 * Sends the response object itself to onError, keeping the details that reportError would
	 * drop.
	 */
	protected void reportFailedResponse(final ResponseWithExtras r) {
		getUseCaseCallback().onError(r);
	}	

	protected final void deliverResponse(final ResponseWithExtras r) {
		getUseCaseCallback().onSuccess(r);
	}
	
	protected final void deliverDocument(final Response r) {
		getUseCaseCallback().onSuccess(r);
	}
	
	@Override
	protected void executeUseCase() {
		// No download is tried without a network. The caller gets ERROR_NO_NETWORK instead, and
		// doDownload is never called.
		if (!AndroidUtil.isNetworkConnected()) {
			AppLog.warn("ApiDownloader", "No Network !!! ");
			reportError(ErrorType.ERROR_NO_NETWORK);
		} else {
			doDownload();
		}

	}

	protected final void deliverResource(final ErrorResponseWithDetails ar) {
		getUseCaseCallback().onSuccess(ar);
	}

	/**
	 * Task of this method is to execute response generation 
	 * All sub-classes are responsible to override this method
	 * Failures to be returned back via reportError() or reportFailedResponse() method
	 * Success response to be returned back via deliverResponse(), deliverDocument() or deliverResource() method
	 */
	protected abstract void doDownload();

}
