/*
 * Downloads a store's accounts document and stores the parsed result on the store object.
 * executeRequest validates the message, accepts only a CitrixServerStore, and derives the roaming
 * accounts URL from the store's effective URL. It then calls fetchAccountDocument, which builds
 * login options with UI disabled, sends an authenticated GET and parses the reply. Outcomes are
 * reported through the inherited setResult and createStoreResponse. createError and
 * createResponseType map generic outcomes to accounts-specific error and response types.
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
import com.pelvaro.client.Receiver.repository.authMan.api.ResponseData;
import com.pelvaro.client.Receiver.repository.parsers.DocumentParser;
import com.pelvaro.client.Receiver.repository.stores.CitrixServerStore;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.repository.stores.documents.AccountDocument;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.UrlUtils;

import app.cookie.HttpGetRequest;

import app.storeflow.Response;
import app.storeflow.UserInputRequest2;

import java.io.InputStream;
import java.net.URI;

import org.xmlpull.v1.XmlPullParserException;

public class AccountsService extends ApiService implements IApiService.StoreApi {
    private static final String TAG = "AccountsService";

    // [account document, response data]
    private Object[] fetchAccountDocument(URI rAUri, String title, boolean remembered) {
        // authentication manager
        AuthManService authService = ServiceLocator.getAuthRepository();

        // build am param instance
        AMParams.AMLoginOptions am = null;
        // Options are keyed by the store title and UI is turned off, so authentication for this
        // fetch cannot prompt the user. An AMException here is passed to handleException, with no
        // stream to close, and the fetch ends with null.
        try {
            am = createParams(title);
            am.setAllowUi(false);
        }
        catch (AMException e) {
            AppLog.errorWithThrowable(TAG, "Exception caught :", e);
            // notify user of the failure condition
            handleException(e, e.getType(), null);
            // exit
            return null;
        }

        // build request
        HttpGetRequest request = new HttpGetRequest(rAUri);
        // The common GET headers go on first, then the accounts Accept header, which selects the
        // accounts content type in the reply.
        HttpUtil.setCommonGetHeaders(request);
        HttpUtil.setAcceptHeader(request, HttpUtil.AcceptHeaderType.ACCEPT_ACCOUNTS_CONTENT_TYPE);

        // execute request
        ResponseData data;
        InputStream settings;
        try {
            // The request's remembered flag is passed to the auth service. Both the body stream
            // and the response metadata are kept, because the metadata is checked later for a
            // store instance id. A failure here is reported with setResult(false, type) instead of
            // handleException.
            data = authService.fetchResponseData(am, request, remembered);
            settings = data.getInputStream();
        }
        catch (AMException e) {
            AppLog.errorWithThrowable(TAG, "Exception caught :", e);
            // notify user of the failure condition
            setResult(false, e.getType());
            // exit
            return null;
        }

        // create parser
        DocumentParser<AccountDocument> parser;
        try {
            parser = DependencyFactory.createAccountsParser();
        } catch (XmlPullParserException e) {
            AppLog.errorWithThrowable(TAG, "Exception caught :", e);
            // The response stream is already open at this point, so it is closed before returning
            // when no parser can be created.
            AuthManUtils.closeQuietly(settings);
            setResult(false, ErrorType.ERROR_ACCOUNTS_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION);
            return null;
        }

        // parsing accounts document
        try {
            // The response stream is closed once parsing ends; only the parse result is kept.
            parser.parse(settings);
        }
        catch (ParserException e) {
            AppLog.errorWithThrowable(TAG, "Exception caught :", e);
            setResult(false, ErrorType.ERROR_ACCOUNTS_DOCUMENT_XML_PARSER_PARSING_EXCEPTION);
            return null;
        }
        finally {
            // The finally block also runs after the catch's return, so a parse failure closes the
            // stream before null is returned.
            AuthManUtils.closeQuietly(settings);
        }

        // return data back!!
        return new Object[] {
                parser.generate(),
                data.getResponseData()
        };
    }

    @Override
    public Response executeRequest(UserInputRequest2 message) {
        // store reference
        setRequest(message);
        // validate input
        ErrorType error = validateRequest(message);
        // A validation error ends the request at once with a failed result. createError below
        // supplies the accounts-specific type for the generic validation cases.
        if (error != null) {
            setResult(false, error);
            return createStoreResponse(message);
        }

        // payload
        CitrixServerStore store =
                message.getStore() instanceof CitrixServerStore ? (CitrixServerStore) message.getStore() : null;
        // Any store that is not a CitrixServerStore gives null from the instanceof check and fails
        // with the invalid-store error.
        if (store == null) {
            setResult(false, ErrorType.ERROR_ACCOUNTS_DOCUMENT_INVALID_STORE);
            return createStoreResponse(message);
        }

        // accounts document url
        URI restRUri = UrlUtils.roamingAccountsUrl(store.getEffectiveUrl());
        // When no roaming accounts URL can be derived, the response is built without a new
        // setResult call.
        if (restRUri == null) {
            // NULL is not allowed!!
            return createStoreResponse(message);
        }

        // fetching accounts document
        Object[] data = fetchAccountDocument(restRUri, message.getStore().getTitle(), message.isRemembered());
        // Null means fetchAccountDocument has already recorded the failure through handleException
        // or setResult.
        if (data == null) {
            return createStoreResponse(message);
        }

        // extracting data
        AccountDocument cnt = (AccountDocument) data[0];
        // data[1] is the response metadata. Whether it carries a store instance id decides the
        // aggregated flag written to the store below.
        boolean mobileEnabled = HttpUtil.hasStoreFrontInstanceId(data[1]);

        // A null generated document returns before the store is touched.
        if (cnt == null) {
            return createStoreResponse(message);
        }

        // update store instance
        store.setAggregated(mobileEnabled);
        store.setAccount(cnt);

        // notify success
        setResult(true, null);
        return createStoreResponse(message);
    }

    @Override
    protected ErrorType createError(ServiceErrorType whichError) {

        // Only the two store-related cases get their own accounts error. Every other validation
        // case falls to the invalid-request error.
        switch (whichError) {
            case STORE_NULL:
                return ErrorType.ERROR_ACCOUNTS_DOCUMENT_STORE_NULL;
            case STORE_URL_NULL:
                return ErrorType.ERROR_ACCOUNTS_DOCUMENT_NO_STORE_URL;
            default:
                return ErrorType.ERROR_ACCOUNTS_DOCUMENT_INVALID_REQUEST;
        }
    }

    @Override
    protected ResponseType createResponseType(boolean found) {
        // The found flag picks between the two accounts-document response types.
        return found ? ResponseType.ACCOUNTS_DOCUMENT_FOUND : ResponseType.ACCOUNTS_DOCUMENT_NOT_FOUND;
    }
}
