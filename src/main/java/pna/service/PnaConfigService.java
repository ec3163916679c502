/*
 * Loads a PNA store's configuration document and attaches it to the store. executeRequest
 * validates the request and logs on through the auth repository to learn the config location. It
 * rewrites the store URL with that location when needed, derives the config URI, and calls
 * fetchPnaConfig, which fetches the document through the auth service proxy and parses it. Results
 * are reported through the base class's setResult and createStoreResponse, with createError and
 * createResponseType supplying the PNA-config error and response codes.
 */
package pna.service;

import com.pelvaro.auth.exceptions.AuthManException;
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
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.repository.stores.documents.PNAConfig;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.PathUtil;
import com.pelvaro.client.Receiver.util.UrlUtils;

import app.cookie.HttpGetRequest;
import app.storeflow.Response;
import app.storeflow.UserInputRequest2;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.xmlpull.v1.XmlPullParserException;

public class PnaConfigService extends ApiService implements IApiService.StoreApi {

    /**
     * Log tag for every message this class writes.
     */
    private static final String TAG = "PNAConfig";

    private PNAConfig fetchPnaConfig(URI configUri, String storeTitle) {
        AuthManService authManService = ServiceLocator.getAuthRepository();
        // Login options are built from the store title; if that fails, the error is logged and
        // handed to handleException, and null tells executeRequest the fetch failed.
        AMParams.AMLoginOptions amParams = null;
        try {
            amParams = createParams(storeTitle);
        } catch (AMException e) {
            AppLog.error(TAG, AppLog.getStackTrace(e));
            handleException(e, e.getType(), null);
            return null;
        }
        // The GET asks for the PNA config content type and follows redirects, so a server that
        // moves the config still yields the document.
        HttpGetRequest getUriRequest = new HttpGetRequest(configUri);
        HttpUtil.setCommonGetHeaders(getUriRequest);
        HttpUtil.setAcceptHeader(getUriRequest, HttpUtil.AcceptHeaderType.ACCEPT_PNA_CONFIG_CONTENT_TYPE);
        getUriRequest.setRedirecting(true);
        InputStream configResponseStream = null;
        try {
            // The request goes through the auth repository's proxy stream with the login options
            // for this store.
            configResponseStream = authManService.fetchProxyStream(amParams, getUriRequest);
        } catch (AMException amException) {
            handleException(amException, amException.getType(), null);
            return null;
        }
        DocumentParser<PNAConfig> pnaConfigParser = null;
        try {
            // A new parser is made for each call; on either parser failure the open response
            // stream is handed to handleException along with the matching PNA-config error code.
            pnaConfigParser = DependencyFactory.createPnaConfigParser();
        } catch (XmlPullParserException e) {
            handleException(e, ErrorType.ERROR_PNA_CONFIG_XML_PARSER_INSTANTIATION_EXCEPTION, configResponseStream);
            return null;
        }
        try {
            pnaConfigParser.parse(configResponseStream);
        } catch (ParserException e) {
            handleException(e, ErrorType.ERROR_PNA_CONFIG_XML_PARSER_PARSING_EXCEPTION, configResponseStream);
            return null;
        }
        // The stream is closed only after a full parse, and generate then builds the PNAConfig
        // from what was parsed.
        AuthManUtils.closeQuietly(configResponseStream);
        return pnaConfigParser.generate();
    }

    private URI toConfigUri(URL storeUri) {
        AppLog.info(TAG, "getPNAgentConfig for :" + storeUri.toString());
        return UrlUtils.pnaConfigUrl(storeUri);
    }

    @Override
    public Response executeRequest(UserInputRequest2 request) {
        ErrorType error = this.validateRequest(request);
        AuthManService authManService = ServiceLocator.getAuthRepository();
        // setRequest runs before the validation result is checked, so even a rejected request is
        // the one createStoreResponse reports on.
        this.setRequest (request);
        if (error != null) {
            super.setResult(false, error);
            return createStoreResponse(request);
        }

        String configLocation = null;
        try {
            // A failed logon is only logged: configLocation stays null and the store URL is used
            // unchanged. A non-null location is normalised before the checks below.
            configLocation = authManService.logonWithOptions(this.getRequest().getUserInput(), false, false).getLocation();
            if (configLocation != null)
                configLocation = PathUtil.normalize(configLocation);
        } catch (AuthManException e) {
            AppLog.error(TAG, AppLog.getStackTrace(e));
        }

        PnaStore store = null;
        try {
            // Only PNA stores are handled; any other type leaves store null and ends with
            // ERROR_PNA_CONFIG_INVALID_STORE.
            if (request.getStore().getStoreType() == Store.StoreType.CITRIX_PNA) {
                store = (PnaStore) request.getStore();

                // A null or empty location skips the URL rewrite. The suffix test ignores case, so
                // "/PNAgent/Config.XML" passes while "/PNAgent/enum.aspx" is rejected.
                if (configLocation != null && !configLocation.isEmpty()) {
                    // Any location not ending in "config.xml" is an unexpected response.
                    if (!configLocation.toLowerCase().endsWith("config.xml".toLowerCase())) {
                        super.setResult(false, ErrorType.ERROR_PNA_CONFIG_RESPONSE_UNEXPECTED);
                        return createStoreResponse(request);
                    }
                    // Append the config location unless the store URL already ends in "config.xml".
                    if (!UrlUtils.pathEndsWith(store.getUrl(), "config.xml")) {
                        URI storeUrl = UrlUtils.appendPath(store.getUrl(), configLocation);
                        store.setUrl(new URL(storeUrl.toString()));
                    }
                }
            }
        } catch (MalformedURLException e) {
            // store is assigned before the URL is rebuilt, so a malformed URL here still reaches
            // the config fetch with the store's previous URL.
            AppLog.error(TAG, AppLog.getStackTrace(e));
        }
        if (store == null) {
            super.setResult(false, ErrorType.ERROR_PNA_CONFIG_INVALID_STORE);
            return createStoreResponse(request);
        }

        // UrlUtils derives the config URI from the store URL; a null result stops with
        // ERROR_PNA_CONFIG_URI_NULL.
        URI uri = this.toConfigUri(store.getUrl());
        if (uri == null) {
            super.setResult(false, ErrorType.ERROR_PNA_CONFIG_URI_NULL);
            return createStoreResponse(request);
        }
        PNAConfig pnaConfig = fetchPnaConfig(uri, request.getStore().getTitle());
        // Most failure paths in fetchPnaConfig have already passed their error to handleException,
        // so none is set here.
        if (pnaConfig == null) {
            return createStoreResponse(request);
        }

        // The parsed config is kept on the request's own store object, so callers reading that
        // store see it.
        store.setConfig(pnaConfig);
        super.setResult(true, null);
        return createStoreResponse(request);
    }

    @Override
    protected ErrorType createError(ServiceErrorType type) {
        // Maps the shared validation kinds to PNA-config codes; any kind other than a null store
        // or a missing store URL becomes ERROR_PNA_CONFIG_INVALID_REQUEST.
        ErrorType errorType = null;
        switch (type) {
            case STORE_NULL:
                errorType = ErrorType.ERROR_PNA_CONFIG_STORE_NULL;
                break;
            case STORE_URL_NULL:
                errorType = ErrorType.ERROR_PNA_CONFIG_NO_STORE_URL;
                break;
            default:
                errorType = ErrorType.ERROR_PNA_CONFIG_INVALID_REQUEST;
                break;
        }
        return errorType;
    }

    @Override
    protected ResponseType createResponseType(boolean status) {
        if (status) return ResponseType.PNA_CONFIG_FOUND;
        return ResponseType.PNA_CONFIG_NOT_FOUND;
    }
}
