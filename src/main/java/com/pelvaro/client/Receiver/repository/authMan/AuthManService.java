/*
 * Declares the operations that callers use for authenticated requests and for stored token data.
 * Most members take AMLoginOptions together with a prebuilt GET, POST or HEAD request wrapper, and
 * they throw the receiver-side AMException. They return raw InputStreams, strings or parsed types
 * such as PNAResponse, AuthResponse, SFWebCacheResponse and ResponseData. A second group covers
 * token data, credential secrets and logon, and it throws the auth library's AuthManException
 * instead. One member works on OkHttp Request and Response objects directly.
 */
package com.pelvaro.client.Receiver.repository.authMan;

import com.pelvaro.auth.AuthMan.LogonStatus;
import com.pelvaro.auth.AuthMan.StringSupplier;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.TokenData;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.AMParams.AMLoginOptions;
import com.pelvaro.client.Receiver.params.AMParams.AMStoreConfig;
import com.pelvaro.client.Receiver.repository.authMan.api.ResponseData;
import com.pelvaro.client.Receiver.repository.stores.Beacon;
import com.pelvaro.client.Receiver.repository.stores.Gateway;

import app.auth.AuthResponse;
import app.cookie.HttpGetRequest;
import app.cookie.HttpHeadRequest;
import app.cookie.HttpPostRequest;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

public interface AuthManService {
    /**
     * Sets the pattern for nearly every member below: login options plus a request wrapper in, and
     * failures reported as AMException rather than as the underlying HTTP or auth exception.
     */
    String fetchToken(AMLoginOptions loginOptions, HttpGetRequest request) throws AMException;
    PNAResponse fetchPnaResponse(AMLoginOptions loginOptions, HttpGetRequest request) throws AMException;
    InputStream fetchStream(AMLoginOptions loginOptions, HttpGetRequest request) throws AMException;
    AuthResponse fetchResult(AMLoginOptions loginOptions, HttpHeadRequest request) throws AMException;
    InputStream fetchResponseStream(AMLoginOptions loginOptions, HttpPostRequest request) throws AMException;
    WebInterfaceInfo fetchWebInterfaceInfo(AMLoginOptions loginOptions, HttpGetRequest request) throws AMException;
    InputStream fetchRawStream(AMLoginOptions loginOptions, HttpPostRequest request) throws AMException;
    InputStream fetchHeaderStream(AMLoginOptions loginOptions, HttpGetRequest request) throws AMException;
    SFWebCacheResponse fetchWebCacheResponse(AMLoginOptions loginOptions, HttpGetRequest request) throws AMException;
    InputStream fetchDataStream(AMLoginOptions loginOptions, HttpPostRequest request) throws AMException;
    boolean isAmlRequired(AMLoginOptions loginOptions, HttpGetRequest request) throws AMException;
    InputStream fetchBodyStream(AMLoginOptions loginOptions, HttpGetRequest request) throws AMException;
    /**
     * This variant adds a quiet flag beside the usual options-and-request pair;
     * fetchResponseDataSimple further down takes the same inputs without it.
     */
    ResponseData fetchResponseData(AMLoginOptions loginOptions, HttpGetRequest request, boolean quiet) throws AMException;
    PNAResponse fetchPnaResponseForDetails(AMLoginOptions loginOptions, HttpPostRequest request) throws AMException;
    AuthResponse fetchResultForRequest(AMLoginOptions loginOptions, HttpGetRequest request) throws AMException;
    String fetchStringResponse(AMLoginOptions loginOptions, HttpGetRequest request) throws AMException;
    /**
     * Takes only a store URL string, with no login options or request, so it can be called before
     * any options exist for that store.
     */
    AMParams.AMStoreConfig parseStoreParams(String storeUrl) throws AMException;
    AuthResponse fetchResultForPost(AMLoginOptions loginOptions, HttpPostRequest request) throws AMException;
    InputStream fetchSecondaryStream(AMLoginOptions loginOptions, HttpGetRequest request) throws AMException;
    /**
     * Declares no checked exception, so it can be called inside a catch block for AMException
     * without another try around it.
     */
    ErrorType mapErrorType(Exception exception);
    InputStream fetchSecondaryStreamResponse(AMLoginOptions loginOptions, HttpPostRequest request) throws AMException;
    ResponseData fetchResponseDataSimple(AMLoginOptions loginOptions, HttpGetRequest request) throws AMException;
    SFWebCacheResponse fetchWebCacheResponseForResponse(AMLoginOptions loginOptions, HttpPostRequest request) throws AMException;

    /**
     * The token-data, credential and logon members from here on throw AuthManException rather than
     * AMException, so code that uses both groups must handle both exception types.
     */
    TokenData loadTokenData(String storeName) throws AuthManException;
    void clearToken() throws AuthManException;
    void saveTokenData(TokenData newValueToStore) throws AuthManException;

    String fetchCredentialSecret(String urlString, String action) throws AuthManException;
    /**
     * The flags are boxed Booleans, so null is a possible third value beside true and false, and
     * implementations have to cope with it.
     */
    StringSupplier logonWithOptions(String labelToDisplay, Boolean fStoreToken, Boolean fShowUserInterface) throws AuthManException;
    /**
     * Unlike the logon members around it, this and the store-name variant declare no checked
     * exception, so a status query cannot fail with one.
     */
    LogonStatus getLogonStatus(String urlString);
    LogonStatus getLogonStatusForStore(String storeName);
    String getStoredValue(String key) throws AuthManException;
    InputStream fetchStreamFromResponse(AMLoginOptions loginOptions, HttpPostRequest request) throws AMException;
    InputStream fetchStreamFromRequest(AMLoginOptions loginOptions, HttpGetRequest request) throws AMException;

    /**
     * Takes an AMStoreConfig and returns one, alongside a candidate gateway, the gateways and
     * beacons the caller already holds, an app-store flag and two URLs.
     */
    AMStoreConfig resolveStoreParams(AMStoreConfig storeParams, Gateway gateway, List<Gateway> existingGateways,
                                     List<Beacon> existingBeacons, boolean isFromAppStore, URL redirectUrl,
                                     URL connectorConfigUrl)
            throws AMException;
    InputStream fetchLegacyStream(AMLoginOptions loginOptions, HttpGetRequest request) throws AMException;
    /**
     * This is the refresh-aware counterpart of fetchWebCacheResponse, with a forceRefresh flag
     * added to the usual pair.
     */
    SFWebCacheResponse fetchWebCacheResponseWithRefresh(AMLoginOptions loginOptions, HttpGetRequest request,
                                                        boolean forceRefresh) throws AMException;
    /**
     * Works on OkHttp's Request and Response rather than the app.cookie wrappers; under OkHttp's
     * contract, the caller must close the returned Response.
     */
    Response executeIwsRequest(AMLoginOptions loginOptions, Request request) throws AMException;
    InputStream fetchIwsStream(AMLoginOptions loginOptions, HttpPostRequest request) throws AMException;
    /**
     * Takes login options and a URL alone, without a prebuilt request, and returns a Gateway.
     */
    Gateway detectGateway(AMLoginOptions loginOptions, URL gatewayUrl) throws AMException;
    InputStream fetchQueryStream(AMLoginOptions loginOptions, HttpGetRequest request) throws AMException;
    InputStream fetchRedirectStream(AMLoginOptions loginOptions, HttpGetRequest request) throws AMException;
    InputStream fetchHandshakeStream(AMLoginOptions loginOptions, HttpPostRequest request) throws AMException;
    PNAResponse fetchPnaHandshake(AMLoginOptions loginOptions, HttpPostRequest request) throws AMException;
    InputStream fetchBeaconStream(AMLoginOptions loginOptions, HttpPostRequest request) throws AMException;
    InputStream fetchCookieStream(AMLoginOptions loginOptions, HttpPostRequest request) throws AMException;
    InputStream fetchAuthStream(AMLoginOptions loginOptions, HttpPostRequest request) throws AMException;
    InputStream fetchSessionStream(AMLoginOptions loginOptions, HttpGetRequest request) throws AMException;
    InputStream fetchProxyStream(AMLoginOptions loginOptions, HttpGetRequest request) throws AMException;
    /**
     * followRedirects is a boxed Boolean, so null can reach implementations as well as true and
     * false.
     */
    InputStream fetchStreamWithFlag(AMLoginOptions loginOptions, HttpGetRequest request,
                                Boolean followRedirects) throws AMException;
}
