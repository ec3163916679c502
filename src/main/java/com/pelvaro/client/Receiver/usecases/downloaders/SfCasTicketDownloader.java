/*
 * Fetches a CAS ticket using a resolved form of the request and delivers the response through
 * onSuccess on every path.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.util.AppLog;

import app.storeflow.ResolvedStoreRequest;
import app.storeflow.Response;

public class SfCasTicketDownloader extends ApiDownloader {

	@Override
	protected void doDownload() {
		ResolvedStoreRequest request = DependencyFactory.createResolvedStoreRequest(getRequest());
		Response response = DependencyFactory.createCasTicketApi().executeRequest(request);

		// A not-found type is only logged; the response still goes to onSuccess, so callers must
		// inspect its type themselves.
		if (response.getResponseType() == ResponseType.SF_CAS_TICKET_NOT_FOUND) {
			AppLog.error("SFCasTicketDownloader", "Response code : " + ResponseType.SF_CAS_TICKET_NOT_FOUND);
		}
				
		deliverDocument(response);
	}
}
