/*
 * Sends launch requests for a store through the auth manager and records the outcome of each step.
 * A caller sets the request with setRequest first, then calls executeSfIcaRequest or
 * executePnaIcaRequest. These build an XML body from the local IP and device ID, create login
 * options holding the store ID and a cancel token, and post the request; SF responses are parsed
 * into a document, while PNA responses are read as text. Any failure stores a failed result
 * through setResult or handleException and returns null; success leaves the stored result as it
 * was. The createAjaxResponse, createStoreResponse and createResourceResponse methods wrap the
 * stored responseType and errorType, and subclasses supply createError and createResponseType.
 */
package com.pelvaro.client.Receiver.repository.stores.api;

import app.cookie.HttpPostRequest;
import app.cookie.StringBodyEntity;
import app.storeflow.ErrorResponseWithDetails;
import app.storeflow.ExtendedRequest;
import app.storeflow.ResolvedStoreRequest;
import app.storeflow.Response;
import app.storeflow.ResponseWithExtras;
import app.storeflow.UserInputRequest2;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.exceptions.AMSystemException;
import com.pelvaro.client.Receiver.exceptions.ParserException;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.authMan.AuthManService;
import com.pelvaro.client.Receiver.repository.authMan.AuthManUtils;
import com.pelvaro.client.Receiver.repository.authMan.PNAResponse;
import com.pelvaro.client.Receiver.repository.parsers.DocumentParser;
import com.pelvaro.client.Receiver.repository.stores.PnaResource;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.documents.SFICADocument;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.DeviceInfo;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.XmlBodyBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.xmlpull.v1.XmlPullParserException;

public abstract class ApiService {
    /**
     * Error from the last setResult call; it stays null until a result is recorded and may be set
     * to null on purpose.
     */
    protected ErrorType errorType;
    /**
     * Read lazily by cancelCheck, so it must be set before the auth manager polls the cancel
     * token.
     */
    private UserInputRequest2 request;
    private ResponseType responseType;
    // Lets the auth manager check whether the current use case was cancelled.
    private AMParams.AMAuthParams cancelCheck = () -> {
            return this.isRequestCancelled();
        };

    public ApiService() {
    }

    /**
     * Needs a request and a use case to be set; otherwise the chained calls throw
     * NullPointerException.
     */
    private boolean isRequestCancelled() {
        return this.getRequest().getUsecase().isCancelled();
    }

    /**
     * Always records a failure. An AMException replaces defaultError only when the auth repository
     * maps it to cancelled-by-user or session-expired; any other mapped type is discarded. Callers
     * that pass e.getType() as the default therefore keep the exception's own type in every other
     * case.
     */
    protected void handleException(Exception exception, ErrorType defaultError, InputStream stream) {
        AppLog.errorWithThrowable("ApiService", "Exception caught :", exception);
        ErrorType error = defaultError;
        if (exception instanceof AMException) {
            AMException amException = (AMException)exception;
            ErrorType type = ServiceLocator.getAuthRepository().mapErrorType(amException);
            if (type == ErrorType.ERROR_AUTHMAN_CANCELLED_BY_USER || type == ErrorType.ERROR_AUTHMAN_SESSION_EXPIRED) {
                error = type;
            }
        }

        this.setResult(false, error);
        // Callers pass the stream only once it has been opened, so a parser failure still releases
        // the connection.
        if (stream != null) {
            AuthManUtils.closeQuietly(stream);
        }

    }

    /**
     * Returns null when valid; otherwise it checks request, then store, then store URL, and
     * returns the subclass's error for the first one that is missing. For example, a store whose
     * getUrl() is null gives createError(STORE_URL_NULL). It records no result.
     */
    protected ErrorType validateRequest(UserInputRequest2 request) {
        if (request != null) {
            Store store = request.getStore();
            if (store != null) {
                return store.getUrl() == null ? this.createError(ServiceErrorType.STORE_URL_NULL) : null;
            } else {
                return this.createError(ServiceErrorType.STORE_NULL);
            }
        } else {
            return this.createError(ServiceErrorType.REQUEST_NULL);
        }
    }

    /**
     * Steps run in order: body, login options, HTTP entity, headers, fetch, parser, parse. Each
     * failure records its own error and returns null, and only the fetched stream needs closing.
     */
    protected SFICADocument executeSfIcaRequest(URI endpoint, String storeId, String ticket) {
        String localIp = AndroidUtil.getLocalIpAddress();
        String deviceId = DeviceInfo.getDeviceId();
        String bodyXml = XmlBodyBuilder.buildSfIcaBody(localIp, deviceId);
        if (bodyXml == null) {
            this.setResult(false, ErrorType.ERROR_SF_ICA_XML_BODY_NULL);
            return null;
        } else {
            AppLog.info("ApiService", "XMLbody:" + bodyXml);
            AuthManService authService = ServiceLocator.getAuthRepository();

            AMParams.AMLoginOptions amParams;
            try {
                // createParams throws for a null or empty store ID, and that exception's own type
                // becomes the recorded error.
                amParams = this.createParams(storeId);
            } catch (AMException e) {
                this.handleException(e, e.getType(), null);
                return null;
            }

            if (amParams == null) {
                this.setResult(false, ErrorType.ERROR_SF_ICA_AM_PARAMS_NULL);
                return null;
            } else {
                HttpPostRequest request = new HttpPostRequest(endpoint);
                StringBodyEntity body = null;

                try {
                    body = new StringBodyEntity(bodyXml, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    this.handleException(e, ErrorType.ERROR_SF_ICA_CANNOT_CREATE_XML_BODY_AS_ENTITY, null);
                    return null;
                }

                body.setContentEncoding("UTF-8");
                body.setContentType("application/vnd.citrix.launchparams+xml");
                request.setEntity(body);
                // Without a ticket, only the common headers are set; with one, it is sent as the
                // transaction ID.
                if (ticket == null) {
                    HttpUtil.setCommonPostHeaders(request);
                } else {
                    HttpUtil.setPostHeadersWithTransactionId(request, ticket);
                }

                HttpUtil.setPostAcceptHeader(request, HttpUtil.AcceptHeaderType.ACCEPT_SF_ICA_CONTENT_TYPE);

                InputStream stream = null;

                try {
                    stream = authService.fetchHandshakeStream(amParams, request);
                } catch (AMException e) {
                    // No stream exists yet, so null is passed.
                    this.handleException(e, e.getType(), null);
                    return null;
                }

                DocumentParser<SFICADocument> parser;
                try {
                    parser = DependencyFactory.createSficaParser();
                } catch (XmlPullParserException e) {
                    // The stream is passed so handleException closes it.
                    this.handleException(e, ErrorType.ERROR_SF_ICA_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION, stream);
                    return null;
                }

                try {
                    parser.parse(stream);
                } catch (ParserException e) {
                    this.handleException(e, ErrorType.ERROR_SF_ICA_XML_PARSER_PARSING_EXCEPTION, stream);
                    return null;
                }

                // The stream is closed before generate, which builds the document from what parse
                // already read.
                AuthManUtils.closeQuietly(stream);
                return parser.generate();
            }
        }
    }

    /**
     * The store must not be null, because its request and ID are read directly. The resource's ID
     * is used when a resource is given; otherwise appName is sent as the ID.
     */
    protected String executePnaIcaRequest(PnaStore store, String appName, PnaResource resource, URI endpoint, String ticket) {
        String resourceId = resource != null ? resource.getResourceId() : appName;
        String localIp = AndroidUtil.getLocalIpAddress();
        String deviceId = DeviceInfo.getDeviceId();
        String bodyXml = XmlBodyBuilder.buildPnaIcaBody(store.getRequest(), resourceId, deviceId, localIp);
        if (bodyXml == null) {
            this.setResult(false, ErrorType.ERROR_PNA_ICA_XML_BODY_NULL);
            return null;
        } else {
            AppLog.info("ApiService", "XMLbody:" + bodyXml);
            AuthManService authService = ServiceLocator.getAuthRepository();

            AMParams.AMLoginOptions amParams;
            try {
                amParams = this.createParams(store.getStoreId());
            } catch (AMException e) {
                this.handleException(e, e.getType(), null);
                return null;
            }

            if (amParams == null) {
                this.setResult(false, ErrorType.ERROR_PNA_ICA_AM_PARAMS_NULL);
                return null;
            } else {
                HttpPostRequest request = new HttpPostRequest(endpoint);
                StringBodyEntity body = null;

                try {
                    body = new StringBodyEntity(bodyXml, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    this.handleException(e, ErrorType.ERROR_PNA_ICA_CANNOT_CREATE_XML_BODY_AS_ENTITY, null);
                    return null;
                }

                body.setContentEncoding("UTF-8");
                // Plain text/xml is used here, where the SF request uses a vendor launch-params
                // type.
                body.setContentType("text/xml");
                request.setEntity(body);
                if (ticket == null) {
                    HttpUtil.setCommonPostHeaders(request);
                } else {
                    HttpUtil.setPostHeadersWithTransactionId(request, ticket);
                }

                HttpUtil.setPostAcceptHeader(request, HttpUtil.AcceptHeaderType.ACCEPT_PNA_ICA_CONTENT_TYPE);

                PNAResponse response = null;

                try {
                    response = authService.fetchPnaHandshake(amParams, request);
                } catch (AMException e) {
                    this.handleException(e, e.getType(), null);
                    return null;
                }

                if (response == null) {
                    this.setResult(false, ErrorType.ERROR_PNA_ICA_RESPONSE_NULL);
                    return null;
                } else {
                    // A PNA error from the server is recorded with the error type it carries, not
                    // a PNA_ICA constant.
                    PNAResponse.PNAError pnaError = response.getError();
                    if (pnaError != null) {
                        this.setResult(false, pnaError.getErrorType());
                        return null;
                    } else {
                        InputStream stream = response.getStream();
                        if (stream == null) {
                            this.setResult(false, ErrorType.ERROR_PNA_ICA_OUTPUT_STREAM_NULL);
                            return null;
                        } else {
                            // If reading fails, readStream records the failure but still returns
                            // the text read so far, and that text is returned here; only errorType
                            // shows the difference.
                            String document = this.readStream(stream);
                            AuthManUtils.closeQuietly(stream);
                            return document;
                        }
                    }
                }
            }
        }
    }

    protected abstract ErrorType createError(ServiceErrorType serviceErrorType);

    /**
     * Options carry the cancel token, so the auth manager can poll isRequestCancelled during the
     * exchange.
     */
    protected AMParams.AMLoginOptions createParams(String storeId) throws AMException {
        if (storeId != null && !storeId.isEmpty()) {
            AMParams.AMLoginOptions amParams = new AMParams.AMLoginOptions();
            amParams.setStoreId(storeId);
            amParams.setCancelToken(this.cancelCheck);
            return amParams;
        } else {
            throw new AMException(ErrorType.ERROR_STORE_CONFIG_NO_STORE_ID, new AMSystemException("Store ID null"));
        }
    }

    public UserInputRequest2 getRequest() {
        return this.request;
    }

    /**
     * Decodes UTF-8 line by line, trims each line and ends each with "\n", so "  <a>\r\n b "
     * becomes "<a>\nb\n". The reader is not closed here; callers close the stream. On an
     * IOException it records a failure and returns the partial text.
     */
    protected String readStream(InputStream stream) {
        StringBuilder sb = new StringBuilder();

        try {
            InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
            BufferedReader myReader = new BufferedReader(reader);

            String line;
            while((line = myReader.readLine()) != null) {
                sb.append(line.trim());
                sb.append("\n");
            }
        } catch (IOException e) {
            this.setResult(false, ErrorType.ERROR_PNA_ICA_COPY_FROM_STREAM_ERROR);
            AppLog.error("ApiService", AppLog.getStackTrace(e));
        }

        return sb.toString();
    }

    /**
     * Each factory copies the stored outcome as it stands, so before any setResult call both
     * fields are null.
     */
    protected ResponseWithExtras createAjaxResponse(ExtendedRequest request) {
        return new ResponseWithExtras(this.responseType, this.errorType, request.getUserInput(), request.getAuthToken());
    }

    protected Response createStoreResponse(UserInputRequest2 origin) {
        return new Response(this.responseType, this.errorType, origin.getUserInput());
    }

    protected ErrorResponseWithDetails createResourceResponse(ResolvedStoreRequest request) {
        return new ErrorResponseWithDetails(this.responseType, this.errorType, request.getUserInput());
    }

    /**
     * Success is turned into the subclass's response type, while the error is stored exactly as
     * given.
     */
    protected void setResult(boolean success, ErrorType error) {
        this.responseType = this.createResponseType(success);
        this.errorType = error;
    }

    protected abstract ResponseType createResponseType(boolean success);

    public void setRequest(UserInputRequest2 request) {
        this.request = request;
    }

    /**
     * Passed by validateRequest to createError, which maps each value to an ErrorType for the
     * subclass.
     */
    public static enum ServiceErrorType {
        REQUEST_NULL,
        STORE_NULL,
        STORE_URL_NULL;
    }
}
