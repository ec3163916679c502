/*
 * Static helpers that route HTTP requests either through the AML executor or through the legacy
 * Apache executor, check the responses, and turn failures into AMException with an ErrorType. The
 * route comes from resolveAmlEnabled, which combines a feature flag with a per-store answer read
 * once from the store repository and then kept in amSupportCache. The checking helpers use
 * throwProtocolError to build messages of the form prefix plus status code. mapToErrorType later
 * reads those messages back to tell a 404 apart from other protocol errors. Response bodies are
 * buffered in memory before AuthHttpUtils.consumeEntity runs, so returned streams stay readable
 * afterwards.
 */
package com.pelvaro.client.Receiver.repository.authMan;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.auth.exceptions.AccessDeniedException;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.BadArgumentException;
import com.pelvaro.auth.exceptions.CancelledByUserException;
import com.pelvaro.auth.exceptions.CredentialTypeNotSupportedException;
import com.pelvaro.auth.exceptions.FormatException;
import com.pelvaro.auth.exceptions.InteractionNotAllowedException;
import com.pelvaro.auth.exceptions.NetworkException;
import com.pelvaro.auth.exceptions.NoKeyManagerException;
import com.pelvaro.auth.exceptions.OperationAbortedException;
import com.pelvaro.auth.exceptions.PrimaryAuthException;
import com.pelvaro.auth.exceptions.ProtocolException;
import com.pelvaro.auth.exceptions.SSLFailureException;
import com.pelvaro.auth.exceptions.SessionExpiredException;
import com.pelvaro.auth.impl.AuthHttpUtils;
import com.pelvaro.authmanagerlite.common.exceptions.AMLException;
import com.pelvaro.authmanagerlite.common.exceptions.LoginCancelledByUser;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.AMParams.AMLoginOptions;
import com.pelvaro.client.Receiver.repository.authMan.PNAResponse.PNAError;
import com.pelvaro.client.Receiver.repository.authMan.SFWebCacheResponse.ResultType;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository.StoreInput;
import com.pelvaro.client.Receiver.util.AppLog;

import app.auth.AmlRequestExecutor;
import app.auth.ApacheAuthRequestCreator;
import app.auth.AuthHandler;
import app.auth.IwsRequestExecutor;
import app.cookie.ClonedHeader;
import app.cookie.HttpGetRequest;
import app.cookie.HttpPostRequest;
import app.featureflag.FeatureFlags;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;

import static com.pelvaro.client.Receiver.config.ErrorType.ERROR_AUTHMANLITE;
import static com.pelvaro.client.Receiver.config.ErrorType.ERROR_AUTHMAN_ACCESS_DENIED;
import static com.pelvaro.client.Receiver.config.ErrorType.ERROR_AUTHMAN_BAD_ARGUMENT;
import static com.pelvaro.client.Receiver.config.ErrorType.ERROR_AUTHMAN_CANCELLED_BY_USER;
import static com.pelvaro.client.Receiver.config.ErrorType.ERROR_AUTHMAN_CREDENTIAL_TYPE_NOT_SUPPORTED;
import static com.pelvaro.client.Receiver.config.ErrorType.ERROR_AUTHMAN_FORMAT_EXCEPTION;
import static com.pelvaro.client.Receiver.config.ErrorType.ERROR_AUTHMAN_INTERACTION_NOT_ALLOWED;
import static com.pelvaro.client.Receiver.config.ErrorType.ERROR_AUTHMAN_NETWORK_EXCEPTION;
import static com.pelvaro.client.Receiver.config.ErrorType.ERROR_AUTHMAN_NO_KEY_MANAGER;
import static com.pelvaro.client.Receiver.config.ErrorType.ERROR_AUTHMAN_OPERATION_ABORTED;
import static com.pelvaro.client.Receiver.config.ErrorType.ERROR_AUTHMAN_PRIMARY_AUTH;
import static com.pelvaro.client.Receiver.config.ErrorType.ERROR_AUTHMAN_PROTOCOL_EXCEPTION;
import static com.pelvaro.client.Receiver.config.ErrorType.ERROR_AUTHMAN_PROTOCOL_EXCEPTION_PAGE_NOT_FOUND;
import static com.pelvaro.client.Receiver.config.ErrorType.ERROR_AUTHMAN_SESSION_EXPIRED;
import static com.pelvaro.client.Receiver.config.ErrorType.ERROR_AUTHMAN_UNKNOWN;
import static com.pelvaro.client.Receiver.config.ErrorType.ERROR_GATEWAY_DETECTION_AUTHMAN_EXCEPTION;

public class AuthManUtils {

    private static final String TAG_LOG = "AMUtils";

    /**
     * This prefix is used both to build error messages and, in mapProtocolError, to recognise them
     * again, so the two uses must keep the same text for 404 detection to work.
     */
    static String httpErrorStatusPrefix = "Responded with Http error status:";
    /**
     * Maps a store name to its AML decision for the life of the process. Once an entry is present,
     * resolveAmlEnabled reuses it and does not look at the database or the flag again for that
     * store. As a ConcurrentHashMap, it rejects a null store name with a NullPointerException.
     */
    static ConcurrentHashMap<String, Boolean> amSupportCache = new ConcurrentHashMap<String, Boolean>();
    // Hosts whose failed AML requests are retried through the legacy route.
    private static final Set<String> alternativeRouteHosts = new HashSet<String>();
    static {
        // Matching is exact on URI.getHost(), so the port is ignored and any other subdomain of
        // these hosts is not retried.
        alternativeRouteHosts.add("msteamsconnector.iws.staging.example");
        alternativeRouteHosts.add("msteamsconnector.iws.production.example");
        alternativeRouteHosts.add("wsp.us.iws.staging.example");
        alternativeRouteHosts.add("us.wsp.staging.example");
        alternativeRouteHosts.add("wsp.us.iws.production.example");
    }

    /**
     * The content is read fully into memory before the finally block consumes the entity, which is
     * why the stream is still usable after return. A large body therefore costs its full size in
     * memory. An IOException is logged and wrapped with the caller's errorType.
     */
    public static InputStream getContentStream(HttpResponse response, ErrorType errorType) throws AMException {
        try {
            Header contentLength = response.getFirstHeader("Content-Length");
            if (contentLength != null) {
                AppLog.info(TAG_LOG, "Content Length:" + contentLength.getValue());
            }
            return IOUtils.toBufferedInputStream(response.getEntity().getContent());
        } catch (IOException e) {
            AppLog.error(TAG_LOG, AppLog.getStackTrace(e));
            String errorMessage = "getting InputStream failure:" + e.getCause();
            throw new AMException(errorType, errorMessage, e);
        } finally {
            AuthHttpUtils.consumeEntity(response);
        }
    }

    /**
     * Only 304 counts as NOT_MODIFIED; every other code, including error codes, yields NEW_DATA,
     * so callers check the status separately.
     */
    public static ResultType getResultType(HttpResponse response) {
        int statusCode = response.getStatusLine().getStatusCode();
        return statusCode == HttpStatus.SC_NOT_MODIFIED ? ResultType.NOT_MODIFIED : ResultType.NEW_DATA;
    }

    /**
     * Passes false, so this query never takes the forced branch and always goes through the cache
     * or the database.
     */
    public static boolean isAmlEnabledForStore(String storeName) {
        return resolveAmlEnabled(storeName, false);
    }

    /**
     * The flag is read first, and if both it and isAmlForIntegrationEnabled are true, the result
     * is true without touching the cache. Otherwise a cached answer wins. On a cache miss, the
     * result is flag AND database support, and that result is stored. Example: flag off, store not
     * yet cached, gives false, and false is cached. A later call with the flag on but the second
     * argument false still returns that cached false.
     */
    public static boolean resolveAmlEnabled(String storeName, boolean isAmlForIntegrationEnabled){
        boolean isAmlIntegrationEnabledInLDConfig = FeatureFlags.getInstance().isEnabled(R.string.rfandroid_4368_aml_integration,  storeName);
        AppLog.debug(TAG_LOG,"LD flag for AML integration is " + isAmlIntegrationEnabledInLDConfig);
        boolean isAMLEnabled = true;
        if(isAmlIntegrationEnabledInLDConfig && isAmlForIntegrationEnabled) {
            AppLog.debug(TAG_LOG, "Forcing AML usage");
        } else if (amSupportCache.containsKey(storeName)) {
            isAMLEnabled = isAmlSupportedInMemory(storeName);
        } else {
            isAMLEnabled = isAmlIntegrationEnabledInLDConfig && isAmlSupportedInDb(storeName);
            amSupportCache.put(storeName, isAMLEnabled);
        }
        return isAMLEnabled;
    }

    /**
     * Always throws. The code is appended directly to the message, so the prefix with 404 becomes
     * "Responded with Http error status:404", which is the exact text mapProtocolError compares
     * against.
     */
    public static void throwProtocolError(String exceptionMessage, int responseCode) throws AuthManException {
        exceptionMessage += responseCode;
        throw AuthManException.protocolError(exceptionMessage);
    }

    /**
     * Logs the options and the request, consumes the response entity, then rethrows the same
     * AMException unchanged; it never returns normally.
     */
    public static void logAndRethrowBasic(AMParams.AMLoginOptions loginOptions, HttpGetRequest request, HttpResponse response, AMException e) throws AMException {
        logParams(loginOptions);
        logRequest(request);
        AuthHttpUtils.consumeEntity(response);
        throw e;
    }

    /**
     * Same as logAndRethrowBasic but for POST requests; logResponse prints the request's toString.
     */
    public static void logAndRethrowDetailed(AMParams.AMLoginOptions loginOptions, HttpPostRequest request, HttpResponse response, AMException e) throws AMException {
        logParams(loginOptions);
        logResponse(request);
        AuthHttpUtils.consumeEntity(response);
        throw e;
    }

    /**
     * A missing Content-Type header is logged as an empty string. The thrown message carries the
     * status code, not the content type, so a 200 with the wrong type becomes "Responded with
     * unexpected content type:200".
     */
    public static void checkContentType(HttpResponse response, String expectedMimeType, int responseCode) throws AuthManException {
        boolean responseContentTypeCorrect = AuthHttpUtils.responseContentTypeMatches(response, expectedMimeType);
        if (!responseContentTypeCorrect) {
            Header contentTypeResponseHeader = response.getFirstHeader("Content-Type");
            String receivedContentType = contentTypeResponseHeader != null ? contentTypeResponseHeader.getValue() : "";
            AppLog.error(TAG_LOG, "Received content type:" + receivedContentType + " expecting:" + expectedMimeType);
            String message = "Responded with unexpected content type:";

            AuthManUtils.throwProtocolError(message, responseCode);
        }
    }

    /**
     * Any code other than 200 fails, including 204 and 304. A 401 gets its own message, and since
     * throwProtocolError always throws, the generic prefix line is reached only for other codes.
     */
    public static void checkStatusCode(int statusCode) throws AuthManException {
        if (statusCode != HttpStatus.SC_OK) {
            if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                throwProtocolError("Responded with unauthorized:", statusCode);
            }

            throwProtocolError(AuthManUtils.httpErrorStatusPrefix, statusCode);
        }
    }

    /**
     * Returns null only for 200, and 401 maps to BAD_CREDENTIALS. For 500, the DPErrorId header
     * value, or "" when the header is absent, is passed to PNAError.fromKey. Every other status
     * throws through throwProtocolError, so the final return is reached on success only.
     */
    public static PNAError getPnaError(int statusCode, HttpResponse response) throws AuthManException {

        if (statusCode != HttpStatus.SC_OK) {

            if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                return PNAResponse.PNAError.BAD_CREDENTIALS;
            }
            // Error details come in the 'DPErrorId' header
            if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                Header dpErrorIdHeader = response.getFirstHeader("DPErrorId");
                String errorMessage = dpErrorIdHeader != null ? dpErrorIdHeader.getValue() : "";
                return PNAError.fromKey(errorMessage);

            }

             AuthManUtils.throwProtocolError(AuthManUtils.httpErrorStatusPrefix, statusCode);

        }
        return null;
    }


    /**
     * A NullPointerException, such as from a missing status line, is logged and rethrown as an
     * AMException with the given error type.
     */
    public static void checkResponse(HttpResponse response, String expectedMimeType, ErrorType errorType) throws AMException {
        // Status is checked before content type, so a non-200 response reports its status and its
        // content type is never examined.
        try {
            int responseCode = response.getStatusLine().getStatusCode();
            checkStatusCode(responseCode);
            checkContentType(response, expectedMimeType, responseCode);
        } catch (AuthManException authManException) {
            AppLog.error(TAG_LOG, AppLog.getStackTrace(authManException));
            throw new AMException(errorType, authManException);
        } catch (NullPointerException npe){
            AppLog.error(TAG_LOG, AppLog.getStackTrace(npe));
            throw new AMException(errorType, npe);
        }

    }

    /**
     * Accepts 304 as well as 200, and skips the content-type check when expectedMimeType is null.
     * getStatusLine is called outside the try, so a NullPointerException there is not wrapped.
     */
    public static void checkResponseStatus(HttpResponse response, String expectedMimeType, ErrorType errorType) throws AMException {
        int responseCode = response.getStatusLine().getStatusCode();
        try {
            checkStatusAllowingNotModified(responseCode);
            if (expectedMimeType != null) {
                checkContentType(response, expectedMimeType, responseCode);
            }
        } catch (AuthManException authManException) {
            AppLog.error(TAG_LOG, AppLog.getStackTrace(authManException));
            throw new AMException(errorType, authManException);
        }

    }

    /**
     * Same rule as checkStatusCode except that 304 is also accepted; 401 still gets the
     * unauthorized message.
     */
    public static void checkStatusAllowingNotModified(int statusCode) throws AuthManException {
        if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_NOT_MODIFIED) {
            if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                throwProtocolError("Responded with unauthorized:", statusCode);
            }

            throwProtocolError(AuthManUtils.httpErrorStatusPrefix, statusCode);
        }
    }

    /**
     * Same checks as checkResponse but a NullPointerException propagates unwrapped, and it hands
     * the status code back to the caller.
     */
    public static int checkStatusReturningCode(HttpResponse response, String expectedMimeType, ErrorType errorType) throws AMException {
        // Because checkStatusCode rejects everything but 200, a normal return always yields 200.
        int responseCode = response.getStatusLine().getStatusCode();
        try {
            checkStatusCode(responseCode);
            if (expectedMimeType != null) {
                checkContentType(response, expectedMimeType, responseCode);
            }
        } catch (AuthManException authManException) {
            AppLog.error(TAG_LOG, AppLog.getStackTrace(authManException));
            throw new AMException(errorType, authManException);
        }
        return responseCode;
    }

    public static boolean hasHeader(HttpResponse response, String headerName) {
        return response.getFirstHeader(headerName) != null;
    }

    /**
     * Synchronized on the AuthManUtils class, so it shares one lock with readUtf8String and
     * concurrent calls from any thread run one at a time.
     */
    public synchronized static void closeQuietly(Closeable inputStream) {
        IOUtils.closeQuietly(inputStream);
    }

    /**
     * Returns null, not an empty string, when reading fails. The stream is not closed here, so the
     * caller still owns it.
     */
    public synchronized static String readUtf8String(InputStream inputStream) {
        try {
            return IOUtils.toString(inputStream, "UTF-8");
        } catch (IOException analyticsException) {
            AppLog.error(TAG_LOG, AppLog.getStackTrace(analyticsException));
            return null;
        }
    }

    /**
     * Delegates with isAmlForIntegrationEnabled set to false, so AML is never forced and only the
     * flag, cache and database decide.
     */
    public static HttpResponse executeRequest(AuthHandler authHandler, AMLoginOptions amLoginOptions, HttpRequestBase request, ErrorType errorType, ErrorType errorTypeForAmlExceptions) throws AMException {
        return executeRequestWithOptions(authHandler, amLoginOptions, request, errorType, errorTypeForAmlExceptions, false);
    }

    /**
     * When AML is chosen, an AMException from the AML executor is retried through the legacy
     * executor, but only for hosts in alternativeRouteHosts; for other hosts it is rethrown. Any
     * other exception is wrapped as ERROR_AUTHMANLITE regardless of errorType. The AMException
     * catch must come first, or the broader catch would capture it. Failures from the retry or
     * from the legacy branch propagate as they are.
     */
    public static HttpResponse executeRequestWithOptions(AuthHandler authHandler, AMLoginOptions amLoginOptions, HttpRequestBase request, ErrorType errorType, ErrorType errorTypeForAmlExceptions, boolean isAmlForIntegrationEnabled) throws AMException {
        if (AuthManUtils.resolveAmlEnabled(amLoginOptions.getStoreId(), isAmlForIntegrationEnabled)) {
            AppLog.debug(TAG_LOG, "Using AML");
            try {
                return new AmlRequestExecutor(authHandler, amLoginOptions, request, errorType, errorTypeForAmlExceptions).execute();
            } catch (AMException amException) {
                if (alternativeRouteHosts.contains(request.getURI().getHost())) {
                   AppLog.info(TAG_LOG, "Request failed, retrying using alternative route");
                    return new ApacheAuthRequestCreator(authHandler, amLoginOptions, request, errorType, errorTypeForAmlExceptions).execute();
                }
               throw amException;
            } catch (Exception amException) {
               AppLog.error(TAG_LOG, "Exception happens during execute AML request " + AppLog.getStackTrace(amException));
               throw new AMException(ERROR_AUTHMANLITE, amException);
           }
        } else {
            AppLog.debug(TAG_LOG, "Using AM Legacy");
            return new ApacheAuthRequestCreator(authHandler, amLoginOptions, request, errorType, errorTypeForAmlExceptions).execute();
        }
    }

    /**
     * Always uses the IWS executor; no AML flag, cache or database check is made for these
     * requests.
     */
    public static Response executeIwsRequest(AuthHandler authHandler, AMLoginOptions amLoginOptions, Request request
            , ErrorType errorType, ErrorType errorTypeForAmlExceptions) throws AMException {
        AppLog.debug(TAG_LOG, "Using AML for IWS");
        return new IwsRequestExecutor(authHandler, amLoginOptions, request, errorType, errorTypeForAmlExceptions).execute();
    }

    /**
     * Chooses the route like executeRequest, but without the alternative-route retry, and it does
     * not wrap non-AMException failures from the AML executor.
     */
    public static HttpResponse executeSfRequest(AuthHandler authHandler, AMLoginOptions amLoginOptions, HttpRequestBase request
            , ErrorType errorType, ErrorType errorTypeForAmlExceptions) throws AMException {
        if (AuthManUtils.resolveAmlEnabled(amLoginOptions.getStoreId(), false)) {
            AppLog.debug(TAG_LOG, " createAndExecuteRequestSFRequest Using AML");
            return new AmlRequestExecutor(authHandler, amLoginOptions, request, errorType, errorTypeForAmlExceptions).execute();
        }

        AppLog.debug(TAG_LOG, " createAndExecuteRequestSFRequest Using AM Legacy");
        return new ApacheAuthRequestCreator(authHandler, amLoginOptions, request, errorType, errorTypeForAmlExceptions).execute();
    }

    public static void logRequest(HttpGetRequest request) {
        AppLog.info(TAG_LOG, request.toString());
    }

    public static void logResponse(HttpPostRequest request) {
        AppLog.info(TAG_LOG, request.toString());
    }

    public static void logParams(AMLoginOptions loginOptions) {
        AppLog.info(TAG_LOG, loginOptions.toString());
    }

    /**
     * A new repository is obtained on every call; this happens only on a cache miss in
     * resolveAmlEnabled. A store with no StoreInput counts as not supported.
     */
    static boolean isAmlSupportedInDb(String storeName) {
        boolean result = false;
        IStoreRepository storeRepository = DependencyFactory.createStoreRepository();
        StoreInput storeWrapper = storeRepository.getStoreInput(storeName);
        if (storeWrapper != null) {
            result = storeWrapper.getStore().isAmlSupported();
            AppLog.debug(TAG_LOG, "AML support from DB");
        } else {
            AppLog.debug(TAG_LOG, "StoreWrapper is null, AML not supported");
        }
        return result;
    }

    /**
     * An absent entry reads as false. In practice the caller has already checked containsKey
     * first.
     */
    static boolean isAmlSupportedInMemory(String storeName) {
        boolean result = false;
        Boolean isAmlSupportedInDb = amSupportCache.get(storeName);
        AppLog.debug(TAG_LOG, "AML support from in memory");
        if (isAmlSupportedInDb != null) {
            result = isAmlSupportedInDb;
        }
        return result;
    }

    /**
     * Copies each header into a ClonedHeader, with the list presized to the header count, so the
     * result is a list separate from the response.
     */
    public static ArrayList<ClonedHeader> getHeaders(HttpResponse response) {
        ArrayList<ClonedHeader> clonedHeaders = new ArrayList<ClonedHeader>(response.getAllHeaders().length);
        for (Header header: response.getAllHeaders()) {
            clonedHeaders.add(new ClonedHeader(header));
        }
        return clonedHeaders;
    }

    /**
     * Only an AMException with a non-null original exception is examined; anything else maps to
     * ERROR_AUTHMAN_UNKNOWN. The instanceof checks run in order and the first match wins, so if
     * one exception type extends another, its position in the chain decides the result.
     */
    public static ErrorType mapToErrorType(Exception exception) {
        if (exception instanceof AMException){
            final Exception originalException = ((AMException) exception).getOriginalException();
            if(originalException != null) {
                if (originalException instanceof AccessDeniedException) {
                    return ERROR_AUTHMAN_ACCESS_DENIED;
                } else if (originalException instanceof BadArgumentException) {
                    return ERROR_AUTHMAN_BAD_ARGUMENT;
                } else if (originalException instanceof CancelledByUserException) {
                    return ERROR_AUTHMAN_CANCELLED_BY_USER;
                } else if (originalException instanceof CredentialTypeNotSupportedException) {
                    return ERROR_AUTHMAN_CREDENTIAL_TYPE_NOT_SUPPORTED;
                } else if (originalException instanceof FormatException) {
                    return ERROR_AUTHMAN_FORMAT_EXCEPTION;
                } else if (originalException instanceof InteractionNotAllowedException) {
                    return ERROR_AUTHMAN_INTERACTION_NOT_ALLOWED;
                } else if (originalException instanceof NetworkException) {
                    return ERROR_AUTHMAN_NETWORK_EXCEPTION;
                } else if (originalException instanceof NoKeyManagerException) {
                    return ERROR_AUTHMAN_NO_KEY_MANAGER;
                } else if (originalException instanceof OperationAbortedException) {
                    return ERROR_AUTHMAN_OPERATION_ABORTED;
                } else if (originalException instanceof PrimaryAuthException) {
                    return ERROR_AUTHMAN_PRIMARY_AUTH;
                } else if (originalException instanceof SessionExpiredException) {
                    return ERROR_AUTHMAN_SESSION_EXPIRED;
                } else if (originalException instanceof ProtocolException) {
                    return mapProtocolError(originalException);
                }else if (originalException instanceof SSLFailureException) {
                    return ERROR_GATEWAY_DETECTION_AUTHMAN_EXCEPTION;
                } else if (originalException instanceof AMLException) {
                    return mapLoginCancelled(originalException);
                }
            }

        }
        return ERROR_AUTHMAN_UNKNOWN;
    }

    /**
     * An AMLException counts as a user cancellation only when its direct cause is
     * LoginCancelledByUser; any deeper nesting maps to unknown.
     */
    private static ErrorType mapLoginCancelled(Exception originalException) {
        if(originalException.getCause() instanceof  LoginCancelledByUser){
            return ERROR_AUTHMAN_CANCELLED_BY_USER;
        }else {
            return ERROR_AUTHMAN_UNKNOWN;
        }
    }

    /**
     * Compares the whole message, ignoring case, with the prefix plus 404. A 401 built with the
     * unauthorized text, or any other code, therefore maps to the generic protocol error.
     */
    private static ErrorType mapProtocolError(Exception protocolException) {
        if (protocolException.getMessage().equalsIgnoreCase(AuthManUtils.httpErrorStatusPrefix+404)){
            return ERROR_AUTHMAN_PROTOCOL_EXCEPTION_PAGE_NOT_FOUND;
        } else
            return ERROR_AUTHMAN_PROTOCOL_EXCEPTION;
    }

    /**
     * Returns the first header whose name matches ignoring case, or null if none matches. The cast
     * means every element must be a BasicHeader, or a ClassCastException is thrown.
     */
    public static ClonedHeader findHeader(List<ClonedHeader> clonedHeaders, String headerName) {

        for (ClonedHeader clonedHeader : clonedHeaders) {
            if (((BasicHeader) clonedHeader).getName().equalsIgnoreCase(headerName)) {
                return clonedHeader;
            }
        }

        return null;
    }
}
