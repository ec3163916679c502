/*
 * Fetches the accounts document through the accounts API and passes the outcome to the use-case
 * callback. ApiDownloader only calls doDownload after its network check passes. reportError wraps
 * each error type with the request's user input.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.CitrixServerStore;
import com.pelvaro.client.Receiver.util.AppLog;

import app.storeflow.Response;

public class AccountsDocumentDownloader extends ApiDownloader {

	@Override
	protected void doDownload() {
		Response response = DependencyFactory.createAccountsApi().executeRequest(getRequest());
		
		// A not-found response type ends the run with the response's own error type, and so does
		// any other non-null error type, before the store is examined.
		if (response.getResponseType() == ResponseType.ACCOUNTS_DOCUMENT_NOT_FOUND) {
			reportError(response.getErrorType());
			return;
		}

		if (response.getErrorType() != null) {
			reportError(response.getErrorType());
			return;
		}

		CitrixServerStore store = null;

		if (getRequest().getStore() instanceof CitrixServerStore) {
			store = (CitrixServerStore) getRequest().getStore();
		}
		
		// The request's store is read after the call. Success is delivered only when it is a
		// CitrixServerStore that reports an account; any other store type leaves store null and
		// also fails here.
		if (store == null || !(store.hasAccount())) {
			AppLog.info("AccDocument", getRequest().toString());
			reportError(ErrorType.ERROR_ACCOUNTS_DOCUMENT_SERVICE_RETURN_NULL_WITHOUT_ERROR);
			return;
		}
		
		deliverDocument(response);
	}

}
