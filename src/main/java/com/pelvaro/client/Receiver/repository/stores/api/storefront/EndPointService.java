/*
 * Downloads a store's two endpoint documents in parallel and, when asked, the IdP client
 * configuration named by the primary one, then stores the results on the store. executeRequest
 * requires a StoreFrontStore with a secondary endpoint URI. It zips fetchIdpConfiguration for the
 * primary URI, an auth-endpoint download followed by resolveIdpConfiguration, with fetchEndpoint
 * for the secondary URI. Both run on the injected IO scheduler, and the method blocks for the
 * combined Triple. fetchEndpoint wraps downloadEndpointDocument in a Single whose errors become a
 * wrapper holding null, so one missing document does not fail the zip. On success the refresh time
 * is written to shared preferences.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront;

import android.util.Pair;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleSource;

import com.pelvaro.client.Receiver.common.Logger;
import com.pelvaro.client.Receiver.common.NoDataError;
import com.pelvaro.client.Receiver.common.AppPreferences;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.exceptions.ParserException;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.authMan.AuthManService;
import com.pelvaro.client.Receiver.repository.authMan.AuthManUtils;
import com.pelvaro.client.Receiver.repository.parsers.DocumentParser;
import com.pelvaro.client.Receiver.repository.stores.IdpConfigurationWebViewType;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.repository.stores.documents.EndPointDocument;
import com.pelvaro.client.Receiver.repository.stores.documents.EndpointDocumentWrapper;
import com.pelvaro.client.Receiver.util.HttpUtil;

import app.cookie.HttpGetRequest;

import app.storeflow.Response;
import app.storeflow.UserInputRequest2;

import java.io.InputStream;
import java.net.URI;

import kotlin.Triple;


import org.koin.java.KoinJavaComponent;
import org.xmlpull.v1.XmlPullParserException;

import app.featureflag.FeatureFlags;
import org.koin.core.qualifier.QualifierKt;

public class EndPointService extends ApiService implements IApiService.StoreApi {
    /**
     * Looked up from Koin in the constructor and used for every log line in this class.
     */
    private final Logger logger;

    public EndPointService() {
        FeatureFlags featureFlags = KoinJavaComponent.get(FeatureFlags.class);
        logger = KoinJavaComponent.get(Logger.class);
    }

    /**
     * Callers pass the store title as instanceId, and it keys the login options. isAuthEndpoint
     * picks which auth-service fetch is used. Each failure is reported through handleException and
     * gives null.
     */
    private EndPointDocument fetchEndpointDocument(URI requestUri, String instanceId, boolean isAuthEndpoint) {
        // authentication manager
        AuthManService authService = KoinJavaComponent.get(AuthManService.class);

        // build am param instance
        AMParams.AMLoginOptions am;
        try {
            am = createParams(instanceId);
            am.setAllowUi(false);
        } catch (AMException e) {
            logger.warn("EndPointService","AMException : " +e);
            // notify user of the failure condition
            handleException(e, e.getType(), null);
            // exit
            return null;
        }

        // build request
        HttpGetRequest request = new HttpGetRequest(requestUri);
        HttpUtil.setCommonGetHeaders(request);
        HttpUtil.setAcceptHeader(request, HttpUtil.AcceptHeaderType.ACCEPT_ENDPOINT_CONTENT_TYPE);

        // execute request
        InputStream document;
        try {
            // The primary (auth) endpoint uses the secondary-stream fetch. Ordinary endpoints use
            // the plain request fetch.
            document =
                    isAuthEndpoint ?
                            authService.fetchSecondaryStream(am, request) :
                            authService.fetchStreamFromRequest(am, request);

        } catch (AMException e) {
            // notify user of the failure condition
            handleException(e, e.getType(), null);
            // exit
            return null;
        }

        // create parser
        DocumentParser<EndPointDocument> parser;
        try {
            parser = DependencyFactory.createEndpointDocumentParser();
        } catch (XmlPullParserException e) {
            // The open stream is handed to handleException on both parser failures, with the
            // endpoint-specific error types.
            handleException(e, ErrorType.ERROR_ENDPOINT_DOCUMENT_XML_PARSER_INSTANTIATION_EXCEPTION, document);
            return null;
        }

        // parsing endpoint document
        try {
            parser.parse(document);
        } catch (ParserException e) {
            handleException(e, ErrorType.ERROR_ENDPOINT_DOCUMENT_XML_PARSER_PARSING_EXCEPTION, document);
            return null;
        }

        // cleanup
        AuthManUtils.closeQuietly(document);

        // return generated content
        return parser.generate();
    }

    /**
     * Produces a Single of Pair(document, webViewType). The IdP service is called only when the
     * flag is on and the document names a client configuration URL. If that call fails, the
     * store's current web view type is used and paired with the document. Otherwise the pair holds
     * the document, which may be null, and the store's current type.
     */
    private SingleSource resolveIdpConfiguration(boolean shouldDownloadIdpConfig, StoreFrontStore store, EndpointDocumentWrapper endpointDocumentWrapper) throws Exception {
        // validate configuration
        EndPointDocument authEndpointDocument = endpointDocumentWrapper.getEndPointDocument();
        if (shouldDownloadIdpConfig && authEndpointDocument != null && authEndpointDocument.getIdpClientConfigurationUrl() != null) {
            // fetch the IdP configuration
            IdpConfigurationService service = KoinJavaComponent.get(IdpConfigurationService.class);
            // The null test repeats the outer condition, so url is non-null on this path.
            String url = authEndpointDocument.getIdpClientConfigurationUrl() != null ? authEndpointDocument.getIdpClientConfigurationUrl().toString() : null;
            return service.fetchIdpConfiguration(store.getTitle(), url)
                    .onErrorReturnItem(store.getWebViewType())
                    .zipWith(Single.just(authEndpointDocument), (idpType, endpoint) -> {
                        return new Pair(endpoint, (Object) idpType);
                    });
        } else {
            logger.info("EndPointService","Returning default IdpConfiguration as either AuthEndpoint document is null or feature not enabled");
            return Single.just(new Pair(endpointDocumentWrapper.getEndPointDocument(), store.getWebViewType()));
        }
    }

    /**
     * download the endpoint document from [requestUri] url address
     *
     * @param requestUri url address to download endpoint document
     */
    private void downloadEndpointDocument(URI requestUri, boolean isAuthEndpoint, String title, SingleEmitter emitter) throws Exception {
        // operation was aborted?
        if (emitter.isDisposed()) {
            // A disposed emitter means nobody is waiting for the result, so no network call is
            // made.
            return;
        }
        // A null URI is signalled as NoDataError, and fetchEndpoint turns that into a wrapper
        // holding null.
        if (requestUri == null) {
            logger.warn("EndPointService","Downloading Endpoint document failed as uri is null, isAuthEndpoint : "+isAuthEndpoint);
            emitter.onError(new NoDataError());
            return;
        }
        logger.info("EndPointService","Downloading Endpoint document, isAuthEndpoint : "+isAuthEndpoint);
        // This call blocks on the network, on whichever scheduler the surrounding Single was
        // subscribed on.
        EndPointDocument endPointDocument = fetchEndpointDocument(requestUri, title, isAuthEndpoint);
        if (endPointDocument != null) {
            emitter.onSuccess(new EndpointDocumentWrapper(endPointDocument));
        } else {
            emitter.onError(new NoDataError());
        }
    }

    private static kotlin.Triple toTriple(Pair pair, EndpointDocumentWrapper endpoint) throws Exception {
        // Casts the untyped pair back to its document and web view type. The document is rewrapped
        // so the first and third Triple slots share the wrapper type.
        return new kotlin.Triple(new EndpointDocumentWrapper((EndPointDocument) pair.first), (IdpConfigurationWebViewType) pair.second, endpoint);
    }

    @Override
    public Response executeRequest(UserInputRequest2 message) {
        logger.info("EndPointService","Downloading endpoint documents");

        // store reference
        setRequest(message);
        // validate input
        ErrorType error = validateRequest(message);
        if (error != null) {
            setResult(false, error);
            return createStoreResponse(message);
        }

        // Any other store type ends in the else branch with the invalid-store error.
        if (message.getStore() instanceof StoreFrontStore) {
            StoreFrontStore payload = (StoreFrontStore) message.getStore();
            URI secondaryEndpointUri = payload.getSecondaryEndpointUri();
            // Only the secondary URI is required. A null primary URI reaches
            // downloadEndpointDocument, gives a wrapper holding null, and takes the default web
            // view type path.
            if (secondaryEndpointUri == null) {
                setResult(false, ErrorType.ERROR_ENDPOINT_DOCUMENT_URI_NULL);
                return createStoreResponse(message);
            }
            URI primaryEndpointUri = payload.getEndpointUri();

            // message.isEnabled() serves as the switch for the IdP configuration download.
            boolean shouldDownloadIdpConfig = message.isEnabled();
            logger.info("EndPointService","Download IDP configuration : " + shouldDownloadIdpConfig);

            // Use IO Threads for N/W operations
            Scheduler ioScheduler = KoinJavaComponent.get(Scheduler.class, QualifierKt.named("defaultIOScheduler"));

            // Both Singles subscribe on the IO scheduler, so the two downloads run at the same
            // time, and blockingGet holds the calling thread until both finish. Download failures
            // are already turned into null-holding wrappers, so they show up here as null
            // documents rather than exceptions.
            kotlin.Triple triple =
                    fetchIdpConfiguration(primaryEndpointUri, payload, shouldDownloadIdpConfig)
            .subscribeOn(ioScheduler)
            .zipWith(fetchEndpoint(secondaryEndpointUri, payload.getTitle(), false).subscribeOn(ioScheduler), (t1, t2) -> toTriple(t1, t2)).blockingGet();

            // Example: if the primary download fails, the first slot holds null and the second the
            // store's existing web view type. If the secondary download fails, the third slot is
            // null and the method returns below.
            EndPointDocument idpConfig = ((EndpointDocumentWrapper) triple.getFirst()).getEndPointDocument();
            IdpConfigurationWebViewType webViewType = (IdpConfigurationWebViewType) triple.getSecond();
            EndPointDocument endpointDocument = ((EndpointDocumentWrapper) triple.getThird()).getEndPointDocument();

            // Only a missing secondary document stops the update. The store is left unchanged, no
            // setResult call is made and no refresh time is saved.
            if (endpointDocument == null) {
                return createStoreResponse(message);
            }
            payload.setStoreDocument(endpointDocument);
            payload.setIdpConfig(idpConfig);
            payload.setWebViewType(webViewType);

            logger.info("EndPointService","Downloading endpoint documents is successful");
            // save the last endpoint document refresh time
            AppPreferences preferences = KoinJavaComponent.get(AppPreferences.class, QualifierKt.named("defaultSharedPreference"));
            // The stored value is the wall-clock time in milliseconds at success. It is written
            // only on this path.
            preferences.putLong("PreferenceEndpointsLastRefreshTime", System.currentTimeMillis());

            setResult(true, null);
            return createStoreResponse(message);
        } else {
            setResult(false, ErrorType.ERROR_ENDPOINT_DOCUMENT_INVALID_STORE);

            return createStoreResponse(message);
        }
    }

    @Override
    protected ErrorType createError(ServiceErrorType whichError) {

        // Only the two store-related cases get their own endpoint error. Every other case falls to
        // the invalid-request error.
        switch (whichError) {
            case STORE_NULL:
                return ErrorType.ERROR_ENDPOINT_DOCUMENT_STORE_NULL;
            case STORE_URL_NULL:
                return ErrorType.ERROR_ENDPOINT_DOCUMENT_NO_STORE_URL;
            default:
                return ErrorType.ERROR_ENDPOINT_DOCUMENT_INVALID_REQUEST;
        }
    }

    @Override
    protected ResponseType createResponseType(boolean found) {
        return found ? ResponseType.ENDPOINT_DOCUMENT_FOUND : ResponseType.ENDPOINT_DOCUMENT_NOT_FOUND;
    }

    Single<Pair<EndPointDocument, IdpConfigurationWebViewType>> fetchIdpConfiguration(URI endpoint, StoreFrontStore store, boolean shouldDownloadIdpConfig) {
        // The auth-endpoint download feeds into resolveIdpConfiguration. flatMap receives a
        // wrapper even when the download fails, because of fetchEndpoint's error fallback.
        return fetchEndpoint(endpoint, store.getTitle(), true)
                .flatMap((endpointDocumentWrapper) -> {
                    return resolveIdpConfiguration(shouldDownloadIdpConfig, store, endpointDocumentWrapper);
                });
    }

    Single<EndpointDocumentWrapper> fetchEndpoint(final URI requestUri, final String instanceId, final boolean forAuth) {
        // Errors from the emitter, including NoDataError, are replaced by a wrapper holding null,
        // so subscribers of this Single see a success either way. The fallback wrapper is created
        // once, when the Single is built.
        return Single.<EndpointDocumentWrapper>create(emitter -> {
                downloadEndpointDocument(requestUri, forAuth, instanceId, emitter);
            }).onErrorReturnItem(new EndpointDocumentWrapper(null));
    }
}
