/*
 * Downloads and parses the PNA resource document for a store, then saves it on that store.
 * addResource validates the request, requires a PnaStore with a primary URI, and calls
 * fetchResourceDocument. That method builds an XML request body from the store's request and POSTs
 * it as UTF-8 text/xml through the auth repository. It checks the PNAResponse for an error or
 * missing stream, then parses the stream into a PnaResourceDocument. Failures record an error and
 * return null, and only a parsed document marks the result as successful.
 */
package pna.service;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.exceptions.ParserException;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.authMan.AuthManService;
import com.pelvaro.client.Receiver.repository.authMan.AuthManUtils;
import com.pelvaro.client.Receiver.repository.authMan.PNAResponse;
import com.pelvaro.client.Receiver.repository.parsers.DocumentParser;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.repository.stores.documents.PnaResourceDocument;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.XmlBodyBuilder;

import app.cookie.HttpPostRequest;
import app.cookie.StringBodyEntity;
import app.storeflow.ErrorResponseWithDetails;
import app.storeflow.ResolvedStoreRequest;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlPullParserException;

public class PnaResourceDocumentService extends ApiService implements IApiService.ResourceApi {

    @Override
    public ErrorResponseWithDetails addResource(ResolvedStoreRequest request) {

        this.setRequest(request);
        ErrorType error = validateRequest(request);
        if (error != null) {
            super.setResult(false, error);
            return createResourceResponse(request);
        }

        PnaStore store = null;
        if (request.getStore() instanceof PnaStore) {
            store = (PnaStore) request.getStore();
        }
        if (store == null) {
            super.setResult(false, ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_INVALID_STORE);
            return createResourceResponse(request);
        }

        URI uri = store.getPrimaryUri();
        if (uri == null) {
            super.setResult(false, ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_URI_NULL);
            return createResourceResponse(request);
        }

        // A null document means fetchResourceDocument has already set the failure result.
        PnaResourceDocument resourceDocument = fetchResourceDocument(store, uri);
        if (resourceDocument == null) {
            return createResourceResponse(request);
        }

        store.setDocument(resourceDocument);
        super.setResult(true, null);
        return createResourceResponse(request);
    }

    @Override
    protected ErrorType createError(ServiceErrorType type) {
        ErrorType errorType = null;
        switch (type) {
            case STORE_NULL:
                errorType = ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_STORE_NULL;
                break;
            case STORE_URL_NULL:
                errorType = ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_NO_STORE_URL;
                break;
            default:
                errorType = ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_INVALID_REQUEST;
                break;
        }
        return errorType;
    }

    @Override
    protected ResponseType createResponseType(boolean status) {
        if (status) return ResponseType.RESOURCES_FOUND;
        return ResponseType.RESOURCES_NOT_FOUND;
    }

    /**
     * Package-private; returns the parsed document, or null after recording an error. A null XML
     * body fails before any login params or network work.
     */
    PnaResourceDocument fetchResourceDocument(PnaStore store, URI uri) {
        String xmlBody = XmlBodyBuilder.build(store.getRequest());
        if (xmlBody == null) {
            super.setResult(false, ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_XML_BODY_NULL);
            return null;
        }
        // The whole XML body is written to the info log.
        AppLog.info("PNAResService", "XMLbody:" + xmlBody);

        AuthManService authManService = ServiceLocator.getAuthRepository();
        AMParams.AMLoginOptions amParams = null;
        try {
            amParams = createParams(store.getTitle());
        } catch (AMException amException) {
            AppLog.error("PNAResService", AppLog.getStackTrace(amException));
            handleException(amException, amException.getType(), null);
            return null;
        }
        HttpPostRequest postRequest = new HttpPostRequest(uri);
        StringEntity sEntity = null;
        try {
            // The body is encoded as UTF-8, and the entity is labelled with the same UTF-8
            // encoding and a text/xml type before it is attached.
            sEntity = new StringBodyEntity(xmlBody, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            handleException(e, ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_CANNOT_CREATE_XML_BODY_AS_ENTITY, null);
            return null;
        }
        sEntity.setContentEncoding("UTF-8");
        sEntity.setContentType("text/xml");
        postRequest.setEntity(sEntity);
        HttpUtil.setCommonPostHeaders(postRequest);
        HttpUtil.setPostAcceptHeader(postRequest, HttpUtil.AcceptHeaderType.ACCEPT_PNA_RESOURCE_CONTENT_TYPE);

        PNAResponse response = null;
        try {
            // An AMException is handled with a null stream argument, since no response stream
            // exists at this point.
            response = authManService.fetchPnaResponseForDetails(amParams, postRequest);
        } catch (AMException amException) {
            handleException(amException, amException.getType(), null);
            return null;
        }
        if (response == null) {
            super.setResult(false, ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_RESPONSE_NULL);
            return null;
        }

        PNAResponse.PNAError error = response.getError();
        if (error != null) {
            super.setResult(false, error.getErrorType());
            return null;
        }

        InputStream stream = response.getStream();
        if (stream == null) {
            super.setResult(false, ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_OUTPUT_STREAM_NULL);
            return null;
        }

        DocumentParser<PnaResourceDocument> pnaResourceParser = null;
        try {
            pnaResourceParser = DependencyFactory.createPnaResourceDocumentParser();
        } catch (XmlPullParserException e) {
            // Parser failures pass the open stream to handleException, while the success path
            // closes it itself after parsing.
            handleException(e, ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION, stream);
            return null;
        }
        try {
            pnaResourceParser.parse(response.getStream());
        } catch (ParserException e) {
            handleException(e, ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_XML_PARSER_PARSING_EXCEPTION, stream);
            return null;
        }
        AuthManUtils.closeQuietly(stream);
        // The parser has consumed the stream by now, and generate builds the document from what it
        // read.
        return pnaResourceParser.generate();
    }
}
