/*
 * Refreshes a store's ticket document when the store says one is due, and saves the parsed
 * EventHubConfig into settings storage. executeRequest validates the message and accepts only the
 * storefront store type. It asks the store through fetchCasToken whether a refresh is due, clears
 * the needed flag, copies the ticket URL into a field, and then calls fetchCasTicket.
 * fetchCasTicket clears the shared EventHubConfig instance, posts the request that
 * createCasTicketRequest builds from that field, parses the reply and saves it under the store's
 * friendly name. The store and ticketUrl fields must be set before fetchCasTicket runs. Failures
 * inside the fetch are only logged.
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
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.repository.stores.documents.EventHubConfig;
import com.pelvaro.client.Receiver.repository.storage.SettingsStore;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.HttpUtil;

import app.cookie.HttpPostRequest;

import app.storeflow.Response;
import app.storeflow.UserInputRequest2;

import java.io.InputStream;
import java.net.URI;

import org.xmlpull.v1.XmlPullParserException;

public class CasTicketService extends ApiService implements IApiService.StoreApi {
    private static final String TAG = "CasTicketService";

    /**
     * Set in executeRequest from the message's store. fetchCasTicket reads it for the options
     * title and for the friendly name used when saving.
     */
    private StoreFrontStore store = null;
    /**
     * createCasTicketRequest reads this field, so it must be set before fetchCasTicket is called.
     */
    private URI ticketUrl = null;

    private EventHubConfig fetchCasTicket(SettingsStore storage) {
        // The outer catch turns any other exception, including those thrown by
        // createCasTicketRequest, generate or saveTo, into a logged null result. The shared
        // EventHubConfig instance has already been cleared by then.
        try {

            // clear any data if any
            EventHubConfig.getInstance().clear();

            // access authentication manager
            AuthManService authorizer = getAuthManager();

            // build am param instance
            AMParams.AMLoginOptions am = null;
            try {
                am = createParams(store.getTitle());
            } catch (AMException e) {
                AppLog.error(TAG, AppLog.getStackTrace(e));
                AppLog.error(TAG, e.getType().toString());
                // exit
                return null;
            }

            // Catches a null from createParams that did not come with an exception.
            if (am == null) {
                AppLog.error(TAG, ErrorType.ERROR_CAS_TICKET_PARAMS_NULL.toString());
                // exit
                return null;
            }

            // returned stream
            InputStream entity;
            try {
                // The options are used as built, without the setAllowUi(false) call that the other
                // store fetches make.
                entity = authorizer.fetchIwsStream(am, createCasTicketRequest());
            } catch (AMException e) {
                AppLog.error(TAG, e.getType().toString());
                // exit
                return null;
            }

            // create parser
            DocumentParser<EventHubConfig> parser;
            try {
                parser = DependencyFactory.createCasTicketParser();
            } catch (XmlPullParserException e) {
                AppLog.error(TAG, ErrorType.ERROR_CAS_TICKET_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION.toString());
                // Every early exit after the stream is opened closes it first. This exit and the
                // parse-failure one below both do so.
                AuthManUtils.closeQuietly(entity);
                return null;
            }

            // parsing the document
            try {
                parser.parse(entity);
            } catch (ParserException e) {
                AppLog.error(TAG, ErrorType.ERROR_CAS_TICKET_XML_PARSER_PARSING_EXCEPTION.toString());
                AuthManUtils.closeQuietly(entity);
                return null;
            }

            // cleanup
            AuthManUtils.closeQuietly(entity);

            // generate data
            EventHubConfig document = parser.generate();

            // save to the settings storage
            document.saveTo(store.getFriendlyName(), storage);

            // return the document
            return document;
        } catch (Exception e) {
            // any failure is only logged
            AppLog.error(TAG, e.toString());
            return null;
        }
    }

    @Override
    public Response executeRequest(UserInputRequest2 message) {

        // store reference
        setRequest(message);

        // validate input
        ErrorType error = validateRequest(message);
        // Validation failures are logged and still reported as setResult(true, null). The same
        // call is used below when the store or the ticket URL is missing.
        if (error != null) {
            AppLog.error(TAG, error.toString());
            setResult(true, null);
            return createStoreResponse(message);
        }

        // fetch store instance
        if (message.getStore().getStoreType() == Store.StoreType.CITRIX_STOREFRONT)
            store = (StoreFrontStore) message.getStore();

        // validate store instance
        if (store == null) {
            // store is set only when the store type matches, so another store type reaches this
            // check with the field's current value.
            AppLog.error(TAG, ErrorType.ERROR_CAS_TICKET_INVALID_STORE.toString());
            setResult(true, null);
            return createStoreResponse(message);
        }

        // CAS ticket refresh is required?
        if (!store.fetchCasToken(this.getSessionStorage())) {
            // fetchCasToken gets the settings storage, and a false result means no refresh is due.
            // This is the one exit that reports a false result together with an error type.
            String info = "CasTicket refresh not required";
            AppLog.info(TAG, info);
            setResult(false, ErrorType.ERROR_CAS_TICKET_REFRESH_NOT_REQUIRED);
            return createStoreResponse(message);
        }
            // The needed flag is cleared before the URL check and the fetch, so it stays cleared
            // even if either of them fails.
            store.setCasTokenNeeded(false);
        // ticket url
        ticketUrl = store.getCasServiceUri();

        if (ticketUrl == null) {
            AppLog.error(TAG, ErrorType.ERROR_CAS_TICKET_URL_NULL.toString());
            setResult(true, null);
            return createStoreResponse(message);
        }

        // fetching eventHubConfig config
        EventHubConfig config = fetchCasTicket(this.getSessionStorage());
        // verifying the data
        ErrorType errorType = null;
        // A failed fetch still calls setResult with true, carrying the unexpected-response error
        // type. A successful fetch reports true with no error.
        if (config == null) {
            errorType = ErrorType.ERROR_CAS_TICKET_RESPONSE_UNEXPECTED;
        }
        // notify call was success
        setResult(true, errorType);
        return createStoreResponse(message);
    }

    @Override
    protected ResponseType createResponseType(boolean found) {
        return found ? ResponseType.SF_CAS_TICKET_FOUND : ResponseType.SF_CAS_TICKET_NOT_FOUND;
    }

    @Override
    protected ErrorType createError(ServiceErrorType whichError) {

        // Generic validation cases map to the subscription error types.
        switch (whichError) {
            case STORE_NULL:
                return ErrorType.ERROR_SF_SUBSCRITPION_STORE_NULL;
            case STORE_URL_NULL:
                return ErrorType.ERROR_SF_SUBSCRITPION_NO_STORE_URL;
            default:
                return ErrorType.ERROR_SF_SUBSCRITPION_INVALID_REQUEST;
        }
    }

    AuthManService getAuthManager() {
        // A fresh lookup is made on each call, at the point fetchCasTicket needs the auth service.
        return ServiceLocator.getAuthRepository();
    }

    /**
     * provides the settings storage.
     *
     * @return [SettingsStore] instance
     */
    protected SettingsStore getSessionStorage() {
        // fetchCasTicket saves the parsed document into the store returned here.
        return DependencyFactory.getDatabaseStore();
    }

    /**
     * Create http request instance for downloading ticket document
     * from selected StoreFront account
     *
     * @return [HttpPostRequest] instance
     */
    protected HttpPostRequest createCasTicketRequest() throws Exception {
        // Builds a POST to the ticketUrl field with the common post headers and the ticket Accept
        // header. It is only meaningful after executeRequest has set that field.
        HttpPostRequest request = new HttpPostRequest(ticketUrl);

        // attach headers
        HttpUtil.setCommonPostHeaders(request);
        HttpUtil.setPostAcceptHeader(request, HttpUtil.AcceptHeaderType.ACCEPT_CASTICKET_CONTENT_TYPE);

        return request;
    }
}
