/*
 * Runs the web authentication request and delivers the response. It reports the response's error
 * type instead when the type is WEB_AUTH_FAILED or any error type is set.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.params.ResponseType;

import app.storeflow.Response;

public class AuthDownloader extends ApiDownloader {

	@Override
	protected void doDownload() {
		Response response = DependencyFactory.createWebAuthApi().executeRequest(getRequest());

		if (response.getResponseType() == ResponseType.WEB_AUTH_FAILED) {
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
