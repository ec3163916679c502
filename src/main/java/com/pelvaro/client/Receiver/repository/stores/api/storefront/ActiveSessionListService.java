/*
 * Looks up which resource the user's active session belongs to on a StoreFront store.
 * executeRequest validates the request and stores the store and its alternate config URI in
 * fields, then calls fetchActiveSessions, which reads that URI field, so the fields must be set
 * first. fetchActiveSessions posts an XML session-parameters body through the auth manager, parses
 * the reply into an ActiveSessionResourceDocument and returns the string from its reconnect()
 * call. executeRequest looks that string up in the store and keeps the match in a static field
 * that getActiveSessions exposes.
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
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.documents.ActiveSessionResourceDocument;
import com.pelvaro.client.Receiver.util.DeviceInfo;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.XmlBodyBuilder;

import app.storeflow.Response;
import app.storeflow.UserInputRequest2;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import app.cookie.HttpPostRequest;
import app.cookie.StringBodyEntity;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlPullParserException;

public class ActiveSessionListService extends ApiService implements IApiService.StoreApi {

	private StoreFrontStore store = null;
	/**
	 * Set by executeRequest before fetchActiveSessions builds its POST against it.
	 */
	private URI url = null;
	/**
	 * Static, so every instance shares one value; it is replaced each time executeRequest reaches
	 * the fetch step.
	 */
	private static Resource activeSessions = null;

	/**
	 * Returns null after recording an error through handleException or setResult at each failing
	 * step; otherwise returns the reconnect() string of the parsed document.
	 */
	private String fetchActiveSessions(String title) {
		AuthManService authManager = ServiceLocator.getAuthRepository();
		AMParams.AMLoginOptions params;
		try {
			params = createParams(title);
		} catch (AMException e) {
			handleException(e, e.getType(), null);
			return null;
		}

		if (params == null) {
			setResult(false, ErrorType.ERROR_SF_ACTIVE_SESSION_LIST_PARAMS_NULL);
			return null;
		}

		HttpPostRequest request = new HttpPostRequest(url);
		StringEntity entity;
		try {
			String xml = XmlBodyBuilder.buildSessionParamsXml( DeviceInfo.getDeviceName(), DeviceInfo.getDeviceName() );
			entity = new StringBodyEntity(xml, "UTF-8");
		} catch (TransformerException e) {
			handleException(e, ErrorType.ERROR_ACCOUNTS_DOCUMENT_XML_PARSER_PARSING_EXCEPTION, null);
			return null;
		} catch (ParserConfigurationException e) {
			handleException(e, ErrorType.ERROR_ACCOUNTS_DOCUMENT_XML_PARSER_PARSING_EXCEPTION, null);
			return null;
		} catch (UnsupportedEncodingException e) {
			handleException(e, ErrorType.ERROR_SF_ICA_CANNOT_CREATE_XML_BODY_AS_ENTITY, null);
			AppLog.error("SFGetActiveSessionsServ", AppLog.getStackTrace(e));
			return null;
		}

		// The body is declared as UTF-8 session-params XML, and the Accept header set below names
		// the active-session-list reply format.
		entity.setContentEncoding("UTF-8");
		entity.setContentType("application/vnd.citrix.sessionparams+xml");
		((HttpPost) request).setEntity(entity);

		HttpUtil.setCommonPostHeaders(request);		
		HttpUtil.setPostAcceptHeader(request, HttpUtil.AcceptHeaderType.ACCEPT_ACTIVESESSIONLIST_CONTENT_TYPE);

		InputStream stream;
		try {
			// The request goes out through the auth manager with the login params, so
			// authentication is handled there rather than here.
			stream = authManager.fetchBeaconStream(params, request);
		} catch (AMException e) {
			handleException(e, e.getType(), null);
			return null;
		}

		DocumentParser<ActiveSessionResourceDocument> parser;
		try {
			parser = DependencyFactory.createUserParser();
		} catch (XmlPullParserException e) {
			// From here on the failure paths hand the open stream to handleException, whereas
			// earlier failures pass null because no stream exists yet.
			handleException(e, ErrorType.ERROR_SF_ACTIVE_SESSION_LIST_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION, stream);
			return null;
		}

		try {
			parser.parse(stream);
		} catch (ParserException e) {
			handleException(e, ErrorType.ERROR_SF_ACTIVE_SESSION_LIST_XML_PARSER_PARSING_EXCEPTION, stream);
			return null;
		}
		// The stream is closed here only after a successful parse; the failure paths above leave
		// it to handleException.
		AuthManUtils.closeQuietly(stream);
		ActiveSessionResourceDocument document = parser.generate();
		return document.reconnect();
	}

	/**
	 * Null until a fetch succeeds, and null again after any run whose fetch returns null.
	 */
	public static Resource getActiveSessions() {
		return activeSessions;
	}

	@Override
	public Response executeRequest(UserInputRequest2 input) {
		setRequest(input);
		ErrorType errorType = validateRequest(input);
		if (errorType != null) {
			setResult(false, errorType);
			return createStoreResponse(input);
		}

		// A store that is not a StoreFrontStore makes this cast throw ClassCastException.
		store = (StoreFrontStore) input.getStore();
		if (store == null) {
			// A missing store reports the same error type as a missing URL.
			setResult(false, ErrorType.ERROR_SF_ACTIVE_SESSION_LIST_URL_NULL);
			return createStoreResponse(input);
		}

		url = store.getAlternateConfigUri();
		if (url == null) {
			setResult(false, ErrorType.ERROR_SF_ACTIVE_SESSION_LIST_URL_NULL);
			return createStoreResponse(input);
		}

		String icaString = fetchActiveSessions(input.getStore().getTitle());
		if (icaString != null) {
			activeSessions = store.findResource(icaString);
			setResult(true, null);
			return createStoreResponse(input);
		}

		// With no session string the shared result is cleared, yet the request is still recorded
		// as successful.
		activeSessions = null;
		setResult(true, null);		
		return createStoreResponse(input);
	}

	@Override
	protected ErrorType createError(ServiceErrorType errorType) {
		switch (errorType) {
			case STORE_NULL:
				return ErrorType.ERROR_SF_SUBSCRITPION_STORE_NULL;
			case STORE_URL_NULL:
				return ErrorType.ERROR_SF_SUBSCRITPION_NO_STORE_URL;
			default:
				return ErrorType.ERROR_SF_SUBSCRITPION_INVALID_REQUEST;
		}
	}

	@Override
	protected ResponseType createResponseType(boolean success) {
		return success ? ResponseType.SF_ACTIVE_SESSION_LIST_SUCCESS : ResponseType.SF_ACTIVE_SESSION_LIST_FAILED;
	}
}
