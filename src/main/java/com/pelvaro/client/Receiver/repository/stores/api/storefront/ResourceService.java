/*
 * Fetches a StoreFront store's resource list document and installs it on the store. addResource
 * validates the request, requires a StoreFrontStore with a remote URI and calls
 * fetchResourceDocument. fetchResourceDocument builds login options from the store title and sends
 * a GET with the resource Accept header through AuthManService. It then parses the returned stream
 * into an SFResourceDocument. On success the document goes to store.setResourceDocument. Each
 * failure records an ErrorType and returns the response without changing the store.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.exceptions.ParserException;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.authMan.AuthManService;
import com.pelvaro.client.Receiver.repository.authMan.AuthManUtils;
import com.pelvaro.client.Receiver.repository.parsers.DocumentParser;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.documents.SFResourceDocument;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.AppLog;

import app.storeflow.ErrorResponseWithDetails;
import app.storeflow.ResolvedStoreRequest;

import app.cookie.HttpGetRequest;

import java.io.InputStream;
import java.net.URI;

import org.xmlpull.v1.XmlPullParserException;

public class ResourceService extends ApiService implements IApiService.ResourceApi {

	/**
	 * Returns the parsed document, or null after the failing step passed its error to
	 * handleException; failures of the login options are also logged with their stack trace.
	 */
	private SFResourceDocument fetchResourceDocument(URI uri, String title) {
		AuthManService authManager = ServiceLocator.getAuthRepository();
		AMParams.AMLoginOptions params;
		try {
			params = createParams(title);
		} catch (AMException e) {
			AppLog.error( "ResourceService", AppLog.getStackTrace(e) );
			handleException(e, e.getType(), null);
			return null;
		}

		HttpGetRequest request = createRequest(uri);
		InputStream stream;
		try {
			// No stream exists if this fails, so null goes to handleException.
			stream = authManager.fetchQueryStream(params, request);
		} catch (AMException e) {
			handleException(e, e.getType(), null);
			return null;
		}

		DocumentParser<SFResourceDocument> parser;
		try {
			parser = DependencyFactory.createResourceParser();
		} catch (XmlPullParserException e) {
			// From here on a stream is open, so it is passed to handleException with the error.
			handleException(e, ErrorType.ERROR_SF_RESOURCE_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION, stream);
			return null;
		}

		try {
			parser.parse(stream);
		} catch (ParserException e) {
			handleException(e, ErrorType.ERROR_SF_RESOURCE_DOCUMENT_XML_PARSER_PARSING_EXCEPTION, stream);
			return null;
		}
		// Closed only after the parse succeeds; generate() then builds the document.
		AuthManUtils.closeQuietly(stream);
		return parser.generate();
	}

	/**
	 * GET request with the common headers and an Accept header for the resource content type.
	 */
	private HttpGetRequest createRequest(URI uri) {
		HttpGetRequest request = new HttpGetRequest(uri);
		HttpUtil.setCommonGetHeaders(request);
		HttpUtil.setAcceptHeader(request, HttpUtil.AcceptHeaderType.ACCEPT_RESOURCE_CONTENT_TYPE);
		return request;
	}

	@Override
	public ErrorResponseWithDetails addResource(ResolvedStoreRequest input) {
		setRequest(input);
		ErrorType errorType = validateRequest(input);
		// validateRequest returns null when the request is acceptable.
		if (errorType != null) {
			setResult(false, errorType);
			return createResourceResponse(input);
		}
	
		StoreFrontStore store = null;
		if (input.getStore() instanceof StoreFrontStore) {
			store = (StoreFrontStore) input.getStore();
		}
		// A store of any other type is treated like a missing one.
		if (store == null) {
			setResult(false, ErrorType.ERROR_SF_RESOURCE_DOCUMENT_INVALID_STORE);
			return createResourceResponse(input);
		}

		// The remote URI is the address the resource document is fetched from.
		URI uri = store.getRemoteUri();
		if (uri == null) {
			setResult(false, ErrorType.ERROR_SF_RESOURCE_DOCUMENT_URI_NULL);
			return createResourceResponse(input);
		}

		SFResourceDocument resourceDocument = fetchResourceDocument(uri, input.getStore().getTitle());
		// Each null path in fetchResourceDocument already passed its error on, so the response is
		// built without another setResult.
		if (resourceDocument == null) {
			return createResourceResponse(input);
		}
		// The store's resource document is replaced only when a document was parsed.
		store.setResourceDocument(resourceDocument);
		setResult(true, null);
		return createResourceResponse(input);
	}

	@Override
	protected ErrorType createError(ServiceErrorType errorType) {
		// Maps generic validation errors to the resource-document error group.
		switch (errorType) {
			case STORE_NULL:
				return ErrorType.ERROR_SF_RESOURCE_DOCUMENT_STORE_NULL;
			case STORE_URL_NULL:
				return ErrorType.ERROR_SF_RESOURCE_DOCUMENT_NO_STORE_URL;
			default:
				return ErrorType.ERROR_SF_RESOURCE_DOCUMENT_INVALID_REQUEST;
		}
	}

	@Override
	protected ResponseType createResponseType(boolean success) {
		// The success flag chooses between the found and not-found response types.
		return success ? ResponseType.RESOURCES_FOUND : ResponseType.RESOURCES_NOT_FOUND;
	}
}
