/*
 * Gives the rest of the client one place to run authenticated requests and token operations. A
 * lazily created singleton builds a single AuthHandler around an AuthMan from AuthManFactory, and
 * every call shares that handler. Most request methods first set the UI and cancel flags on the
 * caller's login options, then hand the options, the request and the shared handler to a newly
 * created API helper (StoreFront, PNAgent, Gateway, WebInterface, Demo, the lease API from
 * ServiceLocator, or BodyWriter). Token, password and logon-status methods skip the helpers and
 * call the handler directly. Setting the flags must come before the helper call, because the
 * helper reads the same options object.
 */
package com.pelvaro.client.Receiver.repository.authMan;

import android.content.Context;

import app.api.BodyWriter;
import app.auth.AuthHandler;
import app.auth.AuthResponse;
import app.auth.CredentialCallback;
import app.auth2.AuthConfig;
import app.auth2.AuthManFactory;
import app.cookie.HttpGetRequest;
import app.cookie.HttpHeadRequest;
import app.cookie.HttpPostRequest;

import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.CitrixAGBasicPreference;
import com.pelvaro.auth.EnvironmentConfig;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.TokenData;
import com.pelvaro.auth.ui.DialogManagerImpl;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.authMan.api.AuthManApi;
import com.pelvaro.client.Receiver.repository.authMan.api.DemoApi;
import com.pelvaro.client.Receiver.repository.authMan.api.GatewayApi;
import com.pelvaro.client.Receiver.repository.authMan.api.NetscalerGatewayServiceApi;
import com.pelvaro.client.Receiver.repository.authMan.api.PNAgentApi;
import com.pelvaro.client.Receiver.repository.authMan.api.ResponseData;
import com.pelvaro.client.Receiver.repository.authMan.api.StoreFrontApi;
import com.pelvaro.client.Receiver.repository.authMan.api.WebInterfaceApi;
import com.pelvaro.client.Receiver.repository.stores.Beacon;
import com.pelvaro.client.Receiver.repository.stores.Gateway;

import okhttp3.Request;
import okhttp3.Response;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class AuthManProvider implements AuthManService {

    //---------Single Ton Implementation [START]----------//

    private static class InstanceHolder {
        /**
         * The JVM initialises InstanceHolder only when getInstance first reads this field, and it
         * does so once even under concurrent first calls, so the constructor runs exactly once, on
         * the first getInstance call.
         */
        protected static AuthManProvider instance = new AuthManProvider();
    }

    /**
     * Returns the same object on every call, so every caller shares one AuthHandler and whatever
     * token and logon state it keeps.
     */
    public static AuthManProvider getInstance() {
        return InstanceHolder.instance;
    }

    //---------Single Ton Implementation [END]-----------//

    private final AuthConfig authConfig;
    /**
     * Despite its name, this holds the AuthHandler wrapper, not the raw AuthMan. Every request and
     * token method in this class goes through this single object.
     */
    private final AuthHandler authMan;

    private final Context context;
    private final CredentialCallback dependencies;

    /**
     * The constructor reads the application context and the credential callback before the factory
     * call, because AuthManFactory.create takes both. The context comes from
     * CitrixApplication.getApplication(), so the application object has to be available by the
     * time getInstance is first called.
     */
    protected AuthManProvider() {
        this.authConfig = new AuthConfig(
                CitrixAGBasicPreference.PreferCitrixAGBasicWithPassword,
                DialogManagerImpl.fieldTypes, DialogManagerImpl.dialogTypes);

        context = CitrixApplication.getApplication().getContext();
        dependencies = ServiceLocator.getAuthService();

        AuthMan authMan = AuthManFactory.create(context, authConfig, dependencies);
        this.authMan = new AuthHandler(authMan);
        // This sets a process-wide flag that stays off for every later AuthMan call.
        EnvironmentConfig.setTestMode(false);

        // Auto-logon is switched off on the handler while it is still being built, so it is
        // already off before any request method here can use the handler.
        this.authMan.setAutoLogon(false);
    }

    // Sets both the UI and the cancel permission of a request
    private void setRequestFlags(AMParams.AMLoginOptions options, boolean enableUi) {
        // The method mutates the caller's options object in place, and the change outlives the
        // call. If one options instance is reused, the later call inherits whatever setting the
        // earlier method left. UI and cancel always get the same value here, so "UI allowed but
        // cancel denied" can never result.
        options.setAllowUi(enableUi);
        options.setAllowCancel(enableUi);
    }

    @Override
    public String fetchToken(AMParams.AMLoginOptions params, HttpGetRequest request) throws AMException {
        // Unlike most methods here, this one leaves the UI and cancel flags untouched, so the
        // gateway-service call sees whatever the caller already set on params.
        return new NetscalerGatewayServiceApi().getNGSSession(authMan, params, request);
    }

    @Override
    public PNAResponse fetchPnaResponse(AMParams.AMLoginOptions params, HttpGetRequest request) throws AMException {
        // Uses the same PNAgent call as fetchPnaHandshake. Only the request type differs: this one
        // sends a GET, the other a POST.
        setRequestFlags(params, true);
        return new PNAgentApi().getPNAICA(authMan, params, request);
    }

    @Override
    public InputStream fetchStream(AMParams.AMLoginOptions params, HttpGetRequest request) throws AMException {
        // Flags are forced to false, so this certificate download runs with neither UI nor cancel
        // allowed. The image, SaaS app URL, CAS ticket, lease service document, active session
        // list and demo registration methods do the same.
        setRequestFlags(params, false);
        return new StoreFrontApi().downloadWebSaaSPolicyCertificate(authMan, params, request);

    }

    @Override
    public AuthResponse fetchResult(AMParams.AMLoginOptions params, HttpHeadRequest request) throws AMException {
        setRequestFlags(params, true);
        // fetchResultForRequest and fetchResultForPost call this same executeAjaxRequest. This
        // variant takes a HEAD request, the other two take GET and POST.
        return new StoreFrontApi().executeAjaxRequest(authMan, params, request);
    }

    @Override
    public InputStream fetchResponseStream(AMParams.AMLoginOptions params, HttpPostRequest request) throws AMException {
        setRequestFlags(params, true);
        // The lease API is looked up from ServiceLocator on every call rather than created with
        // new, as the StoreFront helpers are.
        return ServiceLocator.getLeaseApi().postCallHomePayload(authMan, params, request);
    }

    @Override
    public WebInterfaceInfo fetchWebInterfaceInfo(AMParams.AMLoginOptions params, HttpGetRequest request) throws AMException {
        setRequestFlags(params, true);
        return new WebInterfaceApi().detectWIServer(authMan, params, request);
    }

    @Override
    public InputStream fetchRawStream(AMParams.AMLoginOptions params, HttpPostRequest request) throws AMException {
        setRequestFlags(params, true);
        return new StoreFrontApi().downloadSFWebUserName(authMan, params, request);
    }

    @Override
    public InputStream fetchHeaderStream(AMParams.AMLoginOptions params, HttpGetRequest request) throws AMException {
        setRequestFlags(params, true);
        return ServiceLocator.getLeaseApi().downloadLeasePropertiesDocument(authMan, params, request);
    }

    @Override
    public  SFWebCacheResponse fetchWebCacheResponse(AMParams.AMLoginOptions params, HttpGetRequest request) throws AMException {
        setRequestFlags(params, true);
        return new StoreFrontApi().downloadWebFile(authMan, params, request);
    }

    @Override
    public InputStream fetchDataStream(AMParams.AMLoginOptions params, HttpPostRequest request) throws AMException {
        setRequestFlags(params, true);
        return new StoreFrontApi().preRequestSharefileSecondaryTokenUsingPost(authMan, params, request);
    }

    @Override
    public boolean isAmlRequired(AMParams.AMLoginOptions params, HttpGetRequest request) throws AMException {
        // The flags stay as the caller set them, and the returned boolean is the reachability
        // result from isURLReachable, passed back unchanged.
        return new StoreFrontApi().isURLReachable(authMan, params, request);
    }

    @Override
    public InputStream fetchBodyStream(AMParams.AMLoginOptions params, HttpGetRequest request) throws AMException {
        setRequestFlags(params, false);
        return new StoreFrontApi().downloadImage(authMan, params, request);
    }

    @Override
    public ResponseData fetchResponseData(AMParams.AMLoginOptions params, HttpGetRequest request, boolean enableUi) throws AMException {
        // The options always get UI and cancel set to true, whatever enableUi is. The enableUi
        // argument is only forwarded as a separate argument to downloadAccountDocument.
        setRequestFlags(params, true);
        return new StoreFrontApi().downloadAccountDocument(authMan, params, request, enableUi);
    }

    @Override
    public PNAResponse fetchPnaResponseForDetails(AMParams.AMLoginOptions params, HttpPostRequest request) throws AMException {
        setRequestFlags(params, true);
        return new PNAgentApi().getPNAResourceDocument(authMan, params, request);
    }

    @Override
    public AuthResponse fetchResultForRequest(AMParams.AMLoginOptions params, HttpGetRequest request) throws AMException {
        setRequestFlags(params, true);
        return new StoreFrontApi().executeAjaxRequest(authMan, params, request);
    }

    @Override
    public String fetchStringResponse(AMParams.AMLoginOptions params, HttpGetRequest request) throws AMException {
        setRequestFlags(params, true);
        return new GatewayApi().getGatewayDiscoveryDocument(authMan, params, request);
    }

    @Override
    public AMParams.AMStoreConfig parseStoreParams(String host) throws AMException {
        // Needs no login options and no handler. It only turns a host string into a default store
        // configuration through AuthManApi.
        return new AuthManApi().getDefaultStoreConfig(host);
    }

    @Override
    public AuthResponse fetchResultForPost(AMParams.AMLoginOptions params, HttpPostRequest request) throws AMException {
        setRequestFlags(params, true);
        return new StoreFrontApi().executeAjaxRequest(authMan, params, request);
    }

    @Override
    public InputStream fetchSecondaryStream(AMParams.AMLoginOptions params, HttpGetRequest request) throws AMException {
        setRequestFlags(params, true);
        return new StoreFrontApi().downloadAuthEndPointDocument(authMan, params, request);
    }

    @Override
    public ErrorType mapErrorType(Exception error) {
        // Delegates to the static mapping in AuthManUtils. The shared handler plays no part in it.
        return AuthManUtils.mapToErrorType(error);
    }

    @Override
    public InputStream fetchSecondaryStreamResponse(AMParams.AMLoginOptions params, HttpPostRequest request) throws AMException {
        setRequestFlags(params, true);
        return new StoreFrontApi().updateSFResourceSubscription(authMan, params, request);
    }

    @Override
    public ResponseData fetchResponseDataSimple(AMParams.AMLoginOptions params, HttpGetRequest request) throws AMException {
        setRequestFlags(params, true);
        return new StoreFrontApi().downloadDiscoveryDocument(authMan, params, request);
    }

    @Override
    public SFWebCacheResponse fetchWebCacheResponseForResponse(AMParams.AMLoginOptions params, HttpPostRequest request) throws AMException {
        setRequestFlags(params, true);
        return new StoreFrontApi().authenticateWeb(authMan, params, request);
    }

    public InputStream fetchSecureDocument(AMParams.AMLoginOptions params, HttpPostRequest request) throws AMException {
        setRequestFlags(params, true);
        // Sets both flags to true first, then runs the POST through a new BodyWriter with the
        // shared handler.
        return new BodyWriter().execute(authMan, params, request);
    }

    public void resetAuthSession() {
        // Resets the single shared handler. Because every caller uses the same instance, this
        // affects every later request and token call made through this class.
        authMan.reset();
    }

    @Override
    public TokenData loadTokenData(String storeId) throws AuthManException {
        // The token-store methods from here on throw AuthManException, which is the handler's own
        // exception, rather than AMException, and pass the store id straight through.
        return authMan.getTokenData(storeId);
    }

    @Override
    public void clearToken() throws AuthManException {
        authMan.flushTokens();
    }

    @Override
    public void saveTokenData(TokenData tokenData) throws AuthManException {
        authMan.storeToken(tokenData);
    }

    @Override
    public String fetchCredentialSecret(String storeId, String refreshToken) throws AuthManException {
        return authMan.getSessionCookie(storeId, refreshToken);
    }

    @Override
    public AuthMan.StringSupplier logonWithOptions(String storeId, Boolean refreshTrigger, Boolean
            enableUi) throws AuthManException {
        // refreshTrigger and enableUi are boxed Booleans passed on unchanged, so a null value
        // reaches createTokenRequest as null.
        return authMan.createTokenRequest(storeId, refreshTrigger, enableUi);
    }

    @Override
    public AuthMan.LogonStatus getLogonStatus(String storeId) {
        return authMan.getPrimaryLogonStatus(storeId);
    }

    @Override
    public AuthMan.LogonStatus getLogonStatusForStore(String gatewayAddress) {
        // Although the name mentions a store, the lookup is keyed by the gateway address and asks
        // for gateway logon status, not primary logon status.
        return authMan.getGatewayLogonStatus(gatewayAddress);
    }

    @Override
    public String getStoredValue(String storeId) throws AuthManException {
        return authMan.getStoredPassword(storeId);
    }

    @Override
    public InputStream fetchStreamFromResponse(AMParams.AMLoginOptions params, HttpPostRequest request) throws AMException {
        setRequestFlags(params, false);
        return new StoreFrontApi().getSFSaaSAppUrl(authMan, params, request);
    }

    @Override
    public InputStream fetchStreamFromRequest(AMParams.AMLoginOptions params, HttpGetRequest request) throws AMException {
        setRequestFlags(params, true);
        return new StoreFrontApi().downloadEndPointDocument(authMan, params, request);
    }

    @Override
    public AMParams.AMStoreConfig resolveStoreParams(AMParams.AMStoreConfig params,
                                                     Gateway currentGateway, List<Gateway> gateways, List<Beacon> farmBeacons, boolean autoSelect,
                                                     URL storeUrl, URL farmUrl) throws AMException {
        // Every argument, including the gateway and beacon lists and the autoSelect choice, is
        // forwarded unchanged. Store resolution is done by AuthManApi, not by the handler.
        return new AuthManApi().getUpdatedStoreConfig(params, currentGateway, gateways, farmBeacons, autoSelect,
                storeUrl, farmUrl);
    }

    @Override
    public InputStream fetchLegacyStream(AMParams.AMLoginOptions params, HttpGetRequest request) throws AMException {
        setRequestFlags(params, true);
        return new StoreFrontApi().getStoreUserName(authMan, params, request);
    }

    @Override
    public SFWebCacheResponse fetchWebCacheResponseWithRefresh(AMParams.AMLoginOptions params,
                                                               HttpGetRequest request, boolean refreshCache) throws AMException {
        setRequestFlags(params, true);
        // refreshCache is passed through to the download. The login options are still forced to UI
        // and cancel allowed.
        return new StoreFrontApi().downloadWebHtmlorManifest(authMan, params, request, refreshCache);
    }

    @Override
    public Response executeIwsRequest(AMParams.AMLoginOptions params, Request request) throws AMException {
        // Takes a raw OkHttp Request rather than one of the app.cookie request types. The flags
        // are left as given, and AuthManUtils receives the handler together with two fixed
        // ErrorType values, ERROR_UNKNOWN and NONE.
        return AuthManUtils.executeIwsRequest(authMan, params, request, ErrorType.ERROR_UNKNOWN, ErrorType.NONE);
    }

    @Override
    public InputStream fetchIwsStream(AMParams.AMLoginOptions params, HttpPostRequest request) throws AMException {
        setRequestFlags(params, false);
        return new StoreFrontApi().getCasTicket(authMan, params, request);
    }

    @Override
    public Gateway detectGateway(AMParams.AMLoginOptions params, URL url) throws AMException {
        setRequestFlags(params, true);
        // Gateway detection starts from a bare URL instead of a prepared request object, and it
        // still sets both flags to true first.
        return new GatewayApi().detectGateway(authMan, params, url);
    }

    @Override
    public InputStream fetchQueryStream(AMParams.AMLoginOptions params, HttpGetRequest request) throws AMException {
        setRequestFlags(params, true);
        return new StoreFrontApi().downloadResourceDocument(authMan, params, request);
    }

    @Override
    public InputStream fetchRedirectStream(AMParams.AMLoginOptions params, HttpGetRequest request) throws AMException {
        setRequestFlags(params, false);
        return ServiceLocator.getLeaseApi().downloadLeaseServiceDocument(authMan, params, request);
    }

    @Override
    public InputStream fetchHandshakeStream(AMParams.AMLoginOptions params, HttpPostRequest request) throws AMException {
        setRequestFlags(params, true);
        return new StoreFrontApi().downloadICA(authMan, params, request);
    }

    @Override
    public PNAResponse fetchPnaHandshake(AMParams.AMLoginOptions params, HttpPostRequest request) throws AMException {
        setRequestFlags(params, true);
        return new PNAgentApi().getPNAICA(authMan, params, request);
    }

    @Override
    public InputStream fetchBeaconStream(AMParams.AMLoginOptions params, HttpPostRequest request) throws AMException {
        setRequestFlags(params, false);
        return new StoreFrontApi().getSFActiveSessionList(authMan, params, request);
    }

    @Override
    public InputStream fetchCookieStream(AMParams.AMLoginOptions params, HttpPostRequest request) throws AMException {
        setRequestFlags(params, false);
        return new DemoApi().registerDemoAccount(authMan, params, request);
    }

    @Override
    public InputStream fetchAuthStream(AMParams.AMLoginOptions params, HttpPostRequest request) throws AMException {
        setRequestFlags(params, true);
        return new StoreFrontApi().downloadSFWebConfig(authMan, params, request);
    }

    @Override
    public InputStream fetchSessionStream(AMParams.AMLoginOptions params, HttpGetRequest request) throws AMException {
        setRequestFlags(params, true);
        return new StoreFrontApi().downloadIdpClientConfiguration(authMan, params, request);
    }

    @Override
    public InputStream fetchProxyStream(AMParams.AMLoginOptions params, HttpGetRequest request) throws AMException {
        setRequestFlags(params, true);
        return new PNAgentApi().downloadConfig(authMan, params, request);
    }

    @Override
    public InputStream fetchStreamWithFlag(AMParams.AMLoginOptions params, HttpGetRequest request, Boolean flag) throws AMException {
        setRequestFlags(params, true);
        // The extra Boolean goes straight to the policy-document download, and a null reaches it
        // as null.
        return new NetscalerGatewayServiceApi().downloadWebSaaSPolicyDocument(authMan, params, request, flag);
    }
}
