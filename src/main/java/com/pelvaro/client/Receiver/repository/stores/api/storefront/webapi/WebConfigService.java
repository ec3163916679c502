/*
 * Fills in a storefront store's configuration when the store lacks its CAS document or its
 * credentials. It posts to the site's user name URI and parses the reply into a ValueHolder. That
 * value builds the account name URI, and a second post there returns the account name as a UTF-8
 * string. Both requests go through the auth repository, with parameters made by createParams from
 * the store id. The store is updated only after both fetches succeed; on any failure an error is
 * recorded and the store response is returned.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi;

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
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.repository.stores.documents.ValueHolder;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.WebUiUrlUtils;

import app.cookie.HttpPostRequest;
import app.storeflow.Response;
import app.storeflow.UserInputRequest2;

import java.io.InputStream;
import java.net.URI;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Web configuration services
 */
public class WebConfigService extends ApiService implements IApiService.StoreApi {

    /**
     * Send web config request to server and return the response content.
     *
     * @param uri      requested uri
     * @param username user's username (used to pass document through authentication)
     * @return response content or null if error
     */
    private String fetchConfigString(URI uri, String username) {

        // Posts to uri and returns the whole reply read as a UTF-8 string, or null. Failures from
        // createParams and from the network keep the AMException's error type. This method uses
        // fetchRawStream, whereas the user name request uses fetchAuthStream.
        AuthManService authService = ServiceLocator.getAuthRepository();

        AMParams.AMLoginOptions authParams;
        try {
            authParams = createParams(username);
        } catch (AMException ex) {
            handleException(ex, ex.getType(), null);
            return null;
        }
        // A null parameter object, as opposed to an exception, gets its own error code.
        if (authParams == null) {
            setResult(false, ErrorType.ERROR_SF_WEB_CONFIG_USERNAME_PARAMS_NULL);
            return null;
        }

        HttpPostRequest postRequest = new HttpPostRequest(uri);
        HttpUtil.setCommonPostHeaders(postRequest);
        HttpUtil.setPostAcceptHeader(postRequest, HttpUtil.AcceptHeaderType.ACCEPT_SF_WEB_CONFIG_CONTENT_TYPE);

        InputStream is;
        try {
            is = authService.fetchRawStream(authParams, postRequest);

        } catch (AMException ex) {
            handleException(ex, ex.getType(), null);
            return null;
        }

        // The stream is closed right after reading; a null from readUtf8String reaches the caller,
        // which treats it as a failure.
        String result = AuthManUtils.readUtf8String(is);
        AuthManUtils.closeQuietly(is);
        return result;
    }

    /**
     * Send user name request to server and return the parsed document.
     *
     * @param uri      requested uri
     * @param username user's username (used to pass document through authentication)
     * @return user name document or null if error
     */
    private ValueHolder fetchUserNameDocument(URI uri, String username) {

        // Posts to the user name URI, parses the reply stream with the store document parser and
        // returns the resulting ValueHolder, or null after recording an error.
        AuthManService authService = ServiceLocator.getAuthRepository();

        AMParams.AMLoginOptions authParams;
        try {
            authParams = createParams(username);
        } catch (AMException ex) {
            handleException(ex, ex.getType(), null);
            return null;
        }
        if (authParams == null) {
            // This case is reported as ERROR_SF_WEB_CONFIG_PARAMS_NULL, while fetchConfigString
            // reports the same case as ERROR_SF_WEB_CONFIG_USERNAME_PARAMS_NULL.
            setResult(false, ErrorType.ERROR_SF_WEB_CONFIG_PARAMS_NULL);
            return null;
        }

        HttpPostRequest postRequest = new HttpPostRequest(uri);
        HttpUtil.setCommonPostHeaders(postRequest);
        HttpUtil.setPostAcceptHeader(postRequest, HttpUtil.AcceptHeaderType.ACCEPT_SF_WEB_USER_NAME_CONTENT_TYPE);

        InputStream is;
        try {
            is = authService.fetchAuthStream(authParams, postRequest);

        } catch (AMException ex) {
            handleException(ex, ex.getType(), null);
            return null;
        }

        //parsing a user name
        DocumentParser<ValueHolder> parser;
        try {
            parser = DependencyFactory.createStoreDocumentParser();
        } catch (XmlPullParserException ex) {
            // Both parser failures hand the open stream to handleException, unlike the network
            // failure above, where no stream exists yet.
            handleException(ex, ErrorType.ERROR_SF_ICA_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION, is);
            return null;
        }
        try {
            parser.parse(is);
        } catch (ParserException ex) {
            handleException(ex, ErrorType.ERROR_SF_ICA_XML_PARSER_PARSING_EXCEPTION, is);
            return null;
        }

        // The stream is closed once parse has consumed it; generate is called afterwards, so it
        // works only from what parse collected.
        AuthManUtils.closeQuietly(is);

        //generate valueholder
        return parser.generate();
    }

    /**
     * Validates the request, requires a StoreFrontStore, and returns success at once when the
     * store already has both a CAS document and credentials.
     */
    @Override
    public Response executeRequest(final UserInputRequest2 request) {
        setRequest(request);

        ErrorType serviceError = validateRequest(request);
        if (serviceError != null) {
            setResult(false, serviceError);
            return createStoreResponse(request);
        }

        StoreFrontStore store = (request.getStore() instanceof StoreFrontStore) ? (StoreFrontStore) request.getStore() : null;
        if (store == null) {
            setResult(false, ErrorType.ERROR_SF_WEB_CONFIG_INVALID_STORE);
            return createStoreResponse(request);
        }

        //nothing to fetch if the store already has its config
        if (store.hasCasDocument() && store.hasCredentials()) {
            setResult(true, null);
            return createStoreResponse(request);
        }

        //generate string native uri
        URI uri = WebUiUrlUtils.getUserNameUri(store.getSiteUrl());
        if (uri == null) {
            setResult(false, ErrorType.ERROR_SF_WEB_CONFIG_URI_NULL);
            return createStoreResponse(request);
        }

        //fetch user name document
        ValueHolder document = fetchUserNameDocument(uri, request.getStore().getStoreId());
        // fetchUserNameDocument has already recorded the error, so only the response is built; the
        // same holds for the account name check below.
        if (document == null) {
            return createStoreResponse(request);
        }

        //fetch account name
        URI accountNameUri = WebUiUrlUtils.getAccountNameUri(store.getSiteUrl(), document.getValue());
        // The account name URI depends on the value from the user name document, so the two
        // requests must run in this order.
        String accountName = fetchConfigString(accountNameUri, store.getStoreId());
        if (accountName == null) {
            return createStoreResponse(request);
        }

        //if fetching was successful then update store flags
        store.setCasDocument(document);
        // Both values are set together only after both fetches succeed, so a failure leaves the
        // store unchanged and the next call tries again.
        store.setAccountName(accountName);

        //return store
        setResult(true, null);
        return createStoreResponse(request);
    }

    @Override
    protected ResponseType createResponseType(boolean result) {
        return (result ? ResponseType.WEB_CONFIG_FOUND : ResponseType.WEB_CONFIG_NOT_FOUND);

    }

    /**
     * Turns the generic validation error types into web-config-specific codes; any type other than
     * the two listed maps to the invalid-request code.
     */
    @Override
    protected ErrorType createError(ServiceErrorType type){
        switch (type) {
            case STORE_NULL:
                return  ErrorType.ERROR_SF_WEB_CONFIG_STORE_NULL;
            case STORE_URL_NULL:
                return  ErrorType.ERROR_SF_WEB_CONFIG_NO_STORE_URL;
            default:
                return ErrorType.ERROR_SF_WEB_CONFIG_INVALID_REQUEST;
        }
    }
}
