/*
 * Runs the demo registration call with its own network check, since it extends UseCase rather than
 * ApiDownloader. Errors are wrapped in an ErrorResponseSimple carrying the request's label. A
 * response is delivered only when its type is not DEMO_REGISTRATION_FAILED and it has no error
 * type.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppLog;

import app.storeflow.ErrorResponseSimple;
import app.storeflow.SessionRequest;

/**
 * Runs the demo registration request
 */
public class RegisterDemoDownloader extends UseCase<SessionRequest, ErrorResponseSimple> {

	private void reportError(final ErrorType errorType) {
		ErrorResponseSimple r = new ErrorResponseSimple(errorType, getRequest().getLabel());
		getUseCaseCallback().onError(r);
	}
	
	private final void deliverRegistration(final ErrorResponseSimple r) {
		getUseCaseCallback().onSuccess(r);
	}
	
	@Override
	protected void executeUseCase() {
		// Without network the error is reported and the method returns before the demo API is
		// created or called.
		if (!AndroidUtil.isNetworkConnected()) {
			AppLog.warn("RegisterDemo", "No Network !!! ");
			reportError(ErrorType.ERROR_NO_NETWORK);
			return;
		}
		
		ErrorResponseSimple response = DependencyFactory.createDemoApi().executeRequest(getRequest());

		if (response.getResponseType() == ResponseType.DEMO_REGISTRATION_FAILED) {
			reportError(response.getErrorType());
			return;
		}

		if (response.getErrorType() != null) {
			reportError(response.getErrorType());
			return;
		}

		deliverRegistration(response);
	}

}
