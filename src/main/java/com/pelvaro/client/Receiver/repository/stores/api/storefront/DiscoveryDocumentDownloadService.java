/*
 * Downloads and parses a store's discovery document and attaches it to the store. executeRequest
 * validates the message, requires a StoreFrontStore with a non-null service URI, and calls
 * fetchDiscoveryDocument. That method builds no-UI login options, sends the GET from
 * buildDiscoveryRequest through fetchResponseDataSimple, and parses the body. The parsed document
 * and the response metadata come back as a two-element array, and the metadata decides the store's
 * aggregate flag. Failures are reported through handleException or setResult, and each exit builds
 * its response with createStoreResponse.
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
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.repository.stores.documents.DiscoveryDocument;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.HttpUtil;

import app.cookie.HttpGetRequest;

import app.storeflow.Response;
import app.storeflow.UserInputRequest2;

import java.io.InputStream;
import java.net.URI;

import org.xmlpull.v1.XmlPullParserException;

public class DiscoveryDocumentDownloadService extends ApiService implements IApiService.StoreApi {
    private static final String TAG = "DiscoveryService";

    // [discovery document, response data]
    private Object[] fetchDiscoveryDocument(URI restUri, String title) {
        // authentication manager
        AuthManService authService = ServiceLocator.getAuthRepository();

        // build am param instance
        AMParams.AMLoginOptions am = null;
        // UI is disabled, so the fetch cannot prompt. An options failure is handed to
        // handleException with no stream, since none is open yet.
        try {
            am = createParams(title);
            am.setAllowUi(false);
        }
        catch (AMException e) {
            AppLog.error(TAG, AppLog.getStackTrace(e));
            // notify user of the failure condition
            handleException(e, e.getType(), null);
            // exit
            return null;
        }

        // build request
        HttpGetRequest request = buildDiscoveryRequest(restUri);

        // execute request
        ResponseData data;
        InputStream document;
        try {
            // The simple fetch variant takes no remembered flag, unlike the accounts fetch. The
            // metadata is kept alongside the stream for the instance id check.
            data = authService.fetchResponseDataSimple(am, request);
            document = data.getInputStream();
        }
        catch (AMException e) {
            // notify user of the failure condition
            handleException(e, e.getType(), null);
            // exit
            return null;
        }

        // create parser
        DocumentParser<DiscoveryDocument> parser;
        try {
            parser = DependencyFactory.createCatalogParser();
        } catch (XmlPullParserException e) {
            // From here on the open stream is passed to handleException together with the
            // discovery-specific error type. The earlier options and fetch failures pass null
            // instead.
            handleException(e, ErrorType.ERROR_DISCOVERY_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION, document);
            return null;
        }

        // parsing discovery document
        try {
            // On success the stream is closed after parsing. The result is taken from generate
            // only after that close.
            parser.parse(document);
        }
        catch (ParserException e) {
            handleException(e, ErrorType.ERROR_DISCOVERY_DOCUMENT_XML_PARSER_PARSING_EXCEPTION, document);
            return null;
        }

        // cleanup
        AuthManUtils.closeQuietly(document);

        // return generated content
        return new Object[] {
                parser.generate(),
                data.getResponseData(),
        };
    }

    /**
     * The common GET headers are set before the discovery Accept header.
     */
    private HttpGetRequest buildDiscoveryRequest(URI restUri) {
        HttpGetRequest request = new HttpGetRequest(restUri);
        HttpUtil.setCommonGetHeaders(request);
        HttpUtil.setAcceptHeader(request, HttpUtil.AcceptHeaderType.ACCEPT_DISCOVERY_CONTENT_TYPE);
        return request;
    }

    @Override
    public Response executeRequest(UserInputRequest2 message) {
        // store reference
        setRequest(message);
        // validate input
        ErrorType error = validateRequest(message);
        // A validation error ends the request with a failed result. createError below maps the
        // generic cases to discovery errors.
        if (error != null) {
            setResult(false, error);
            return createStoreResponse(message);
        }

        // payload
        StoreFrontStore store =
                message.getStore() instanceof StoreFrontStore ? (StoreFrontStore) message.getStore():null;
        // store instance is null terminated?
        if (store == null) {
            // Any store that is not a StoreFrontStore gives null from the instanceof check and
            // ends here.
            setResult(false, ErrorType.ERROR_DISCOVERY_DOCUMENT_INVALID_STORE);
            return createStoreResponse(message);
        }

        // discovery document url
        URI restUri = store.getServiceUri();

        // A store with no service URI fails with its own URI-null error before any network call.
        if (restUri == null) {
            setResult(false, ErrorType.ERROR_DISCOVERY_DOCUMENT_URI_NULL);
            return createStoreResponse(message);
        }

        // fetching discovery document
        Object[] data = fetchDiscoveryDocument(restUri, message.getStore().getTitle());
        // Null means the failure was already reported inside fetchDiscoveryDocument.
        if (data == null) {
            return createStoreResponse(message);
        }

        // extracting data
        DiscoveryDocument cnt = (DiscoveryDocument) data[0];
        // data[1] holds the response metadata. A store instance id there sets the store's
        // aggregate flag.
        boolean mobileEnabled = HttpUtil.hasStoreFrontInstanceId(data[1]);

        // A null generated document returns with the store left unchanged.
        if (cnt == null) {
            return createStoreResponse(message);
        }

        // update store instance
        store.setDiscoveryDocument(cnt);
        // The document and the flag are written only after a non-null document, just before the
        // success result.
        store.setAggregate(mobileEnabled);

        // notify success
        setResult(true, null);
        return createStoreResponse(message);
    }

    @Override
    protected ErrorType createError(ServiceErrorType whichError) {

        // Only the two store-related cases get their own discovery error. Every other case falls
        // to the invalid-request error.
        switch (whichError) {
            case STORE_NULL:
                return ErrorType.ERROR_DISCOVERY_DOCUMENT_STORE_NULL;
            case STORE_URL_NULL:
                return ErrorType.ERROR_DISCOVERY_DOCUMENT_NO_STORE_URL;
            default:
                return ErrorType.ERROR_DISCOVERY_DOCUMENT_INVALID_REQUEST;
        }
    }

    @Override
    protected ResponseType createResponseType(boolean found) {
        return found ? ResponseType.DISCOVERY_DOCUMENT_FOUND : ResponseType.DISCOVERY_DOCUMENT_NOT_FOUND;
    }

}
