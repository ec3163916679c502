/*
 * Bridges the app-side MAM client interface to the MAM services backend: each refresh, enroll or
 * unenroll call sends a request through MAMServices with the last known token and routes the reply
 * through handleMamServicesResponse. On success a results mapper turns the reply into
 * MamSdkResults. On an auth challenge, AuthSDK fetches a token, and a raw mapper stores it in
 * responseData and reissues the same request synchronously before the results mapper runs. The
 * showAuthPrompt and responseData fields are shared across all these flows. Gateway authentication
 * runs on the executor and reports only through the callback.
 */
package com.pelvaro.sdk.appcore.config;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.pelvaro.sdk.analytics.api.AnalyticsHelper;
import com.pelvaro.sdk.analytics.api.AnalyticsProvider;
import com.pelvaro.sdk.appcore.api.MamSdk;
import com.pelvaro.sdk.appcore.api.MamSdkArgs;
import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkResults;
import com.pelvaro.sdk.appcore.gateway2.GatewayErrorCode;
import com.pelvaro.sdk.appcore.dictionary.DictionaryRep;
import com.pelvaro.sdk.appcore.exception.MamSdkException;
import com.pelvaro.sdk.appcore.gateway.GatewayUtils;
import com.pelvaro.sdk.appcore.implementation.MamClientAuthActivity;
import com.pelvaro.sdk.appcore.implementation.DeviceIdentifier;
import com.pelvaro.sdk.appcore.implementation.SdkDictionaryImpl;
import com.pelvaro.sdk.appcore.model.IMamClient;
import com.pelvaro.sdk.appcore.model.IMdxDictionary;
import com.pelvaro.sdk.appcore.model.MamState;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.apputils.model.AppState;
import com.pelvaro.sdk.apputils.model.Resource;
import com.pelvaro.sdk.auth.api.AuthSDK;
import com.pelvaro.sdk.auth.exception.AuthenticationException;
import com.pelvaro.sdk.auth.model.AuthRequest;
import com.pelvaro.sdk.auth.model.AuthResult;
import com.pelvaro.sdk.config.api.ConfigAPI;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.api.AccountsDoc;
import com.pelvaro.sdk.mamservices.api.MAMServices;
import com.pelvaro.sdk.mamservices.api.MAMServicesCallback;
import com.pelvaro.sdk.mamservices.api.MAMServicesResponse;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide singleton; the static auth helpers reach its state through the instance field, so
 * getInstance must have run before any auth challenge is handled.
 */
public class CemMamClient implements IMamClient {

    private static final Logger logger = Logger.getLogger("CEMMamClient");
    /**
     * Set once by getInstance and read by the static auth-challenge helpers to update
     * showAuthPrompt.
     */
    private static CemMamClient instance;
    private final Context context;
    private final ExecutorService executor;
    private final MAMServices mamServices;
    private final SdkDictionaryImpl dictionary;
    private final MamSdkArgs args;
    /**
     * Gateway token passed into each credential authentication and replaced by the token in that
     * call's result.
     */
    private String gatewayAuthToken;
    private String aaacCookie;
    /**
     * Taken only from non-empty SDK args; stays null otherwise and is used as the enrollment and
     * STA ticket identifier.
     */
    private String deviceToken;
    /**
     * Last token carried in an auth response's data object; each onGetX mapper overwrites it, and
     * the next request of any kind is first sent with it.
     */
    private String responseData;
    /**
     * Whether the next auth challenge may show an interactive prompt; it is only honored while the
     * app is in the foreground.
     */
    private boolean showAuthPrompt;

    private CemMamClient(
        Context context, MamState state, MamSdkArgs sdkArgs) throws MamSdkException {
        executor = Executors.newCachedThreadPool();
        showAuthPrompt = true;
        // Args fall back to those loaded from the context when none are passed; MamSdkArgs.load
        // may still return null, which later code checks for.
        args = (sdkArgs == null) ? MamSdkArgs.load(context) : sdkArgs;
        // Keeps the application context so the singleton does not hold on to an Activity.
        this.context = (context instanceof Application) ? context : context.getApplicationContext();

        // Server FQDN precedence: a non-empty args value wins over the saved state value, which
        // wins over the empty default.
        String fqdn = "";
        if (state != null && state.cemServerFQDN != null) {
            fqdn = state.cemServerFQDN;
        }

        if (args != null) {
            if (args.deviceToken != null && (args.deviceToken).length() > 0) {
                deviceToken = args.deviceToken;
            }

            if (args.cemServerFQDN != null && args.cemServerFQDN.length() > 0) {
                fqdn = args.cemServerFQDN;
            }
        }

        // mamServices must be assigned before loadUserDictionary, which reads client properties
        // through it.
        mamServices = MAMServices.getInstance(context, fqdn);
        mamServices.getEnrollmentConfig().setDeviceToken(deviceToken);
        AmlUtils.configureFromServices(mamServices);

        AnalyticsHelper.setInstance(context, AnalyticsProvider.FIREBASE);
        // The dictionary is created before loadUserDictionary because readUserDictionary
        // dereferences it.
        dictionary = new SdkDictionaryImpl();
        loadUserDictionary(context);
    }

    /**
     * Only the first call's context, state and args take effect; later calls return the existing
     * instance and ignore their arguments.
     */
    public static synchronized IMamClient getInstance(
        Context context, MamState state, MamSdkArgs args) {
        logger.enter("getInstance");
        if (instance == null) {
            instance = new CemMamClient(context, state, args);
        }

        return instance;
    }

    /**
     * Builds the callback used after a token has been obtained: the raw mapper reissues the
     * request with the token and the results mapper converts that second reply.
     */
    private static MAMServicesCallback getAuthChallengeCallback(
        ResponseMapper<MAMServicesResponse> rawMapper,
        ResponseMapper<MamSdkResults> resultsMapper, MamSdkCallback callback) {
        logger.enter("getAuthChallengeMAMServicesCallback");
        return mamServicesResponse ->
            handleAuthChallengeResponse(rawMapper, resultsMapper, callback, mamServicesResponse);
    }

    /**
     * Builds the callback for the first attempt of a request; requestType is only used as a log
     * prefix.
     */
    private static MAMServicesCallback getMamServicesCallback(
        String requestType, ResponseMapper<MAMServicesResponse> rawMapper,
        ResponseMapper<MamSdkResults> resultsMapper, MamSdkCallback callback) {
        logger.enter("getMAMServicesCallback");
        return mamServicesResponse -> handleMamServicesResponse(
            requestType, resultsMapper, callback, rawMapper, mamServicesResponse);
    }

    private static void handleAuthChallengeResponse(
        ResponseMapper rawMapper, ResponseMapper resultsMapper,
        MamSdkCallback mamSdkCallback, MAMServicesResponse response) {
        // The raw mapper is an onGetX method that stores the token and reruns the request with a
        // null callback, so mappedResponse is the reply to that second request.
        MAMServicesResponse mappedResponse = (MAMServicesResponse) rawMapper.map(
            response);
        if (mappedResponse.getMamServicesException() == null) {
            logger.debug3("AuthChallengeMAMServicesCallback: Success");
            MamSdkResults results = (MamSdkResults) resultsMapper.map(mappedResponse);
            mamSdkCallback.onSuccess(results);
        } else {
            // Failure path wraps the services exception; the results mapper is not run.
            MamSdkResults mamSdkResults = new MamSdkResults();
            mamSdkResults.mamSdkException = new MamSdkException(
                mappedResponse.getMamServicesException());
            logger.warning("AuthChallengeMAMServicesCallback: Failed!", mamSdkResults.mamSdkException);
            mamSdkCallback.onFailure(mamSdkResults);
        }
    }

    /**
     * Refreshes policies and reports the outcome to the given auth activity.
     */
    public static void startAuthSdkAuth(final MamClientAuthActivity activity)
        throws MamSdkException {
        logger.enter("startAuthSdkAuth");
        MamSdk mamSdk = MamSdk.getInstance(activity, null);
        if (mamSdk != null) {
            mamSdk.refreshPolicies(
                activity, new Handler(Looper.myLooper()), new MamSdkCallback() {
                    @Override
                    public void onFailure(MamSdkResults mamSdkResults) {
                        logger.warning("startAuthSdkAuth: failure");
                        activity.handleResult(
                            49425,
                            1, null);
                    }

                    @Override
                    public void onSuccess(MamSdkResults mamSdkResults) {
                        logger.debug3("startAuthSdkAuth: success");
                        activity.handleResult(
                            49425, -1,
                            null);
                    }
                });
        }
    }

    /**
     * Converts an AuthSDK result into a MAMServicesResponse: a token becomes the data object with
     * no exception; a result without a token keeps its own exception; a null result gets a new
     * AuthenticationException.
     */
    private static void onAuthResult(MAMServicesCallback mamServicesCallback, AuthResult result) {
        String token = null;

        if (result != null) {
            if (result.getToken() != null) {
                logger.debug1("Auth success!");
                token = (result.getToken()).toString();
            } else {
                logger.warning("Failed to get result from auth attempt");
            }
        } else {
            logger.warning("Failed to get response from auth attempt");
        }

        MAMServicesResponse authResponse;
        if (token != null) {
            authResponse = new MAMServicesResponse(null);
            authResponse.setDataObject(token);
        } else if (result != null) {
            authResponse = new MAMServicesResponse(result.getException());
        } else {
            authResponse = new MAMServicesResponse(
                new AuthenticationException("Failed to obtain auth token"));
        }

        // After an auth attempt made in the foreground, later challenges run without a prompt
        // until enroll turns prompting back on.
        if (AppUtils.isAppInForeground()) {
            instance.showAuthPrompt = false;
        }

        mamServicesCallback.onComplete(authResponse);
    }

    /**
     * Starts an asynchronous token request built from the challenge header, store URL and service
     * URL; the prompt is shown only if the app is in the foreground and prompting is still
     * enabled.
     */
    private static void handleAuthChallenge(
        MAMServicesException exception, MAMServicesCallback mamServicesCallback) {
        logger.enter("handleAuthChallenge");

        boolean showPrompt = AppUtils.isAppInForeground() && instance.showAuthPrompt;
        AuthRequest request = AuthRequest.builder()
            .authChallengeHeaderString(exception.getAuthChallengeHeaderString())
            .storeURLString(exception.getStoreUrl().toString())
            .endpointURL(exception.getServiceUrl())
            .requestType(AuthRequest.RequestType.GET)
            .userID("")
            .showAuthPrompt(showPrompt)
            .build();

        try {
            AuthSDK.getTokenAsync(
                request, authResult -> onAuthResult(mamServicesCallback, authResult));
        } catch (AuthenticationException authException) {
            logger.warning("AuthException thrown", authException);
            instance.showAuthPrompt = false;
            mamServicesCallback.onComplete(new MAMServicesResponse(authException));
        }

    }

    /**
     * Three-way dispatch on the reply: no exception gives success; an exception carrying an auth
     * challenge header starts token acquisition and retries through the raw mapper; any other
     * exception is reported to the callback as a failure.
     */
    private static void handleMamServicesResponse(
        String requestType, ResponseMapper resultsMapper, MamSdkCallback mamSdkCallback,
        ResponseMapper rawMapper, MAMServicesResponse response) {
        if (response.getMamServicesException() == null) {
            logger.info(requestType + ": Success!");
            MamSdkResults results = (MamSdkResults) resultsMapper.map(response);
            mamSdkCallback.onSuccess(results);
        } else if (response.getMamServicesException().getAuthChallengeHeaderString() != null) {
            logger.warning(requestType + ": auth challenge");
            MAMServicesCallback authCallback = getAuthChallengeCallback(
                rawMapper, resultsMapper, mamSdkCallback);
            handleAuthChallenge(response.getMamServicesException(), authCallback);
        } else {
            logger.error(
                requestType + ": Unexpected Exception", response.getMamServicesException());
            MamSdkResults results = new MamSdkResults();
            results.mamSdkException = new MamSdkException(response.getMamServicesException());
            mamSdkCallback.onFailure(results);
        }
    }

    /**
     * Runs on the executor, so the callback is invoked on a worker thread and not on the caller's
     * handler.
     */
    private void authenticateGateway(
        String appCUrlString,
        String athenaAuth,
        URL citrixStoreURL,
        MamSdkCallback callback) {

        // The previous gateway token is passed in and then replaced with the one from the result,
        // which may be null after a failure.
        // The result is only scratch state for one call and is held in a local so it does not
        // outlive that call.
        MamSdkResults results = GatewayUtils.authenticateWithCredentials(
            appCUrlString, athenaAuth, citrixStoreURL.toString(), this.gatewayAuthToken);
        // Both fields are overwritten even on failure, so a failed call can leave the gateway
        // token and cookie null.
        this.gatewayAuthToken = results.gatewayAuthToken;
        this.aaacCookie = results.aaacCookie;
        logger.exit("authenticateToGateway");
        if (results.mamSdkException == null) {
            callback.onSuccess(results);
        } else {
            callback.onFailure(results);
        }
    }

    private Object readUserDictionary(Context context) {
        return this.dictionary.readDictionary(context,
            "MDXUserDictionary");
    }

    /**
     * Synchronous on-prem gateway authentication followed by callback dispatch on whether the
     * result holds an exception.
     */
    private void authenticateAndUpdateVpn(String citrixXToken, MamSdkCallback cb) {
        MamSdkResults results = authenticateToOnPremNetscaler(citrixXToken);

        if (results.mamSdkException == null) {
            logger.exit("authenticateToGateway: Successfully authenticated and updated vpn"
                + " configuration.");
            cb.onSuccess(results);
        } else {
            logger.critical("Failed to authenticate/update vpn configuration.",
                results.mamSdkException);
            cb.onFailure(results);
        }
    }

    /**
     * Results mapper for enrollment; the MAM client name is stamped only when the reply carries an
     * enrollment config.
     */
    private MamSdkResults onEnrollmentSuccess(
        MAMServicesResponse mamServicesResponse) {
        logger.enter("onEnrollmentSuccess");
        MamSdkResults ret = new MamSdkResults();
        if (mamServicesResponse.getEnrollmentConfig() != null) {
            ret.enrollmentConfig = mamServicesResponse.getEnrollmentConfig();
            ret.enrollmentConfig.setMamClientName(
                MamState.MAMClientType.MAM_SERVICES.name());
        }

        // Turns off prompting after a successful enrollment so later challenges authenticate
        // silently.
        showAuthPrompt = false;
        return ret;
    }

    /**
     * Reports a not-enrolled failure; checkEnrolled calls it on the executor, so the callback runs
     * on a worker thread.
     */
    private static void failNotEnrolled(String requestType, MamSdkCallback callback) {
        MamSdkResults ret = new MamSdkResults();
        ret.mamSdkException = new MamSdkException(
            new IllegalStateException(requestType + ": Not MAM enrolled"));
        logger.exit(requestType + ": not enrolled");
        callback.onFailure(ret);
    }

    /**
     * Raw mapper for policies: stores the token from the auth response and reissues the request
     * with a null callback, which returns the reply directly.
     */
    private MAMServicesResponse onGetPolicies(
        MAMServicesResponse mamServicesResponse) {
        logger.enter("onGetPolicies");

        responseData = (String) mamServicesResponse.getDataObject();

        MAMServicesResponse response;
        if (responseData != null) {
            response = mamServices.getPoliciesDoc(
                responseData,
                mamServices.getEnrollmentConfig().getDeviceId(),
                null,
                null);
        } else {
            // No token means the auth attempt failed; withAuthFailure makes sure the returned
            // response carries an exception.
            logger.warning("Failed auth attempt");
            response = withAuthFailure(mamServicesResponse);
        }

        return response;
    }

    private MAMServicesResponse onGetResources(
        MAMServicesResponse mamServicesResponse) {
        logger.enter("onGetResources");

        MAMServicesResponse response;
        responseData = (String) mamServicesResponse.getDataObject();
        if (responseData != null) {
            response = mamServices.getResourcesDoc(
                responseData,
                mamServices.getEnrollmentConfig().getDeviceId(),
                null);
        } else {
            logger.warning("Failed auth attempt");
            response = withAuthFailure(mamServicesResponse);
        }

        return response;
    }

    /**
     * Results mapper for policies; non-null policies are also saved through ConfigAPI for this
     * context.
     */
    private MamSdkResults onPoliciesSuccess(
        MAMServicesResponse mamServicesResponse) {
        logger.enter("onPoliciesSuccess");
        MamSdkResults results = new MamSdkResults();
        results.policies = mamServicesResponse.getPoliciesDoc();

        if (results.policies != null) {
            ConfigAPI.getInstance().putPolicies(
                this.context, results.policies);
        }

        return results;
    }

    /**
     * Picks from the resources document the resource whose id matches this app's resource id and
     * exposes its policies; with no match, policies stay unset.
     */
    private MamSdkResults onResourcesSuccess(
        MAMServicesResponse mamServicesResponse) {
        logger.enter("onResourcesSuccess");
        MamSdkResults results = new MamSdkResults();
        results.resources = mamServicesResponse.getResourcesDoc();
        AppState appState = mamServices.getAppState();
        Resource resource = results.resources.getResourceById(
            appState.getAppResourceId());

        if (resource != null) {
            results.policies = resource.getPolicies();
        }

        return results;
    }

    private MamSdkResults onUnenrollSuccess(
        MAMServicesResponse mamServicesResponse) {
        MamSdkResults results = new MamSdkResults();
        mamServices.getEnrollmentConfig().onUnenroll();
        results.enrollmentConfig = mamServices.getEnrollmentConfig();
        results.enrollmentConfig.setMamClientName(
            MamState.MAMClientType.MAM_SERVICES.name());
        return results;
    }

    /**
     * Keeps the response's own exception when it has one; otherwise creates a generic auth
     * failure, so callers always see an exception on this path.
     */
    private MAMServicesResponse withAuthFailure(
        MAMServicesResponse response) {

        return response.getMamServicesException() == null
            ? new MAMServicesResponse(
            new MAMServicesException(new AuthenticationException("Failed AuthChallenge")))
            : response;
    }

    /**
     * Copies the accounts document's properties into the enrollment config, then returns a
     * separate HashMap copy so callers changing it do not touch the config.
     */
    protected MamSdkResults onAccountsSuccess(
        MAMServicesResponse mamServicesResponse) {
        logger.enter("onAccountsSuccess");
        MamSdkResults ret = new MamSdkResults();

        AccountsDoc accountsDoc = mamServicesResponse.getAccountsDoc();
        if (accountsDoc != null) {
            accountsDoc.copyClientProperties(
                mamServices.getEnrollmentConfig().getClientProperties());
            ret.properties = new HashMap<>(
                (mamServices.getEnrollmentConfig()).getClientProperties());
        }

        return ret;
    }

    /**
     * Tries the on-prem gateway with the stored responseData token; an exception takes the
     * challenge-handling path, and otherwise the cookie document from the reply is processed.
     */
    MamSdkResults authenticateToOnPremNetscaler(String citrixXToken) {
        logger.enter("authenticateToOnPremNetscaler");
        MamSdkResults ret = null;
        MAMServicesResponse authResponse = null;
        try {
            authResponse = mamServices.authenticateToOnPremNetscaler(responseData, citrixXToken, null);
        } catch (MAMServicesException exception) {
            logger.exit("authenticateToOnPremNetscaler");
            ret = onAuthFailure(citrixXToken, exception);
        }
        if (ret == null) {
            ret = onAuthCookieReceived(citrixXToken, authResponse.getAAACCookieDoc());
        }
        return ret;
    }

    /**
     * The cookie must be present and non-empty; then GatewayUtils.authenticate produces the
     * returned results and the cookie stored on the client. A missing cookie yields a
     * missing-session-cookie error.
     */
    MamSdkResults onAuthCookieReceived(String citrixXToken, MAMServicesResponse.AAACCookieDoc cookieDoce) {
        MamSdkResults ret = new MamSdkResults();

        if (cookieDoce != null && cookieDoce.aaacCookie != null && !cookieDoce.aaacCookie.isEmpty()) {
            logger.enter("onSuccessAuthenticationToOnPremNetscaler: Update VPN config");
            MamSdkResults gatewayResults = GatewayUtils.authenticate(citrixXToken, cookieDoce.aaacCookie);
            this.aaacCookie = gatewayResults.aaacCookie;
            ret = gatewayResults;
            logger.exit("onSuccessAuthenticationToOnPremNetscaler");
        } else {
            logger.error("onSuccessAuthenticationToOnPremNetscaler: Failed to get authentication cookie.");
            ret.mamSdkException = new MamSdkException(
                    GatewayErrorCode.ERROR_RESPONSE_MISSING_SESSION_COOKIE.toString());
        }

        return ret;
    }

    /**
     * On an auth challenge it fetches a token from the challenge details and retries once with it;
     * any other exception, or a null token, becomes an error result.
     */
    MamSdkResults onAuthFailure(String citrixXToken, MAMServicesException exception) {
        MamSdkResults ret = new MamSdkResults();

        if (exception.getAuthChallengeHeaderString() != null) {
            logger.warning("authenticateToOnPremNetscalerOnFailure: auth challenge");
            String authToken = GatewayUtils.fetchAuthToken(exception.getServiceUrl(),
                    exception.getStoreUrl().toString(), exception.getAuthChallengeHeaderString());
            if (authToken != null) {
                MAMServicesResponse authResponse;
                try {
                    authResponse = mamServices.authenticateToOnPremNetscaler(authToken, citrixXToken, null);
                } catch (MAMServicesException authException) {
                    // retry authentication when the gateway reports a bad password
                    if (authException.getAuthChallengeHeaderString() != null
                            && authException.getAuthChallengeHeaderString().contains("badpassword")) {
                        logger.warning("authenticateToOnPremNetscalerOnFailure: Failed for bad password. Retry authentication.");
                        return onAuthFailure(citrixXToken, authException);
                    } else {
                        logger.error("authenticateToOnPremNetscalerOnFailure: Failed with exception", authException);
                        ret.mamSdkException = new MamSdkException(authException);
                        return ret;
                    }
                }
                ret = onAuthCookieReceived(citrixXToken, authResponse.getAAACCookieDoc());
            } else {
                logger.error("authenticateToOnPremNetscalerOnFailure: Failed to get auth token.");
                ret.mamSdkException = new MamSdkException(
                        GatewayErrorCode.ERROR_AUTHORIZATION_REQUIRED.toString());
            }
        } else {
            logger.error("authenticateToOnPremNetscalerOnFailure: Unexpected Exception", exception);
            ret.mamSdkException = new MamSdkException(exception);
        }

        return ret;
    }

    /**
     * Returns the stored user dictionary. When there is none and the SEND_LDAP_ATTRIBUTES property
     * exists, it builds one from those attributes and the identity bundle and saves it, but still
     * returns null for that call.
     */
    public Object loadUserDictionary(Context context) {
        Object ret = this.readUserDictionary(context);
        if (ret == null) {
            String ldap_attribs = this.getClientProperties().get("SEND_LDAP_ATTRIBUTES");
            if (ldap_attribs != null) {
                logger.info("Creating new MDXUserDictionary from LDAP Attributes = " + ldap_attribs);
                DictionaryRep hash = DictionaryRep.createUserDictionary(ldap_attribs, this.getFeatureFlagsIdentityBundle(context));
                if (!this.dictionary.saveDictionary(context, hash.toDictionaryObject())) {
                    logger.critical("Failed to save new MDXUserDictionary");
                }
            }
        }
        return ret;
    }

    /**
     * Returns true when the device is not enrolled (no device id), after queueing the failure
     * callback; callers must return at once when it is true.
     */
    public boolean checkEnrolled(String requestType, MamSdkCallback callback) {
        logger.enter(requestType);
        if (mamServices.getEnrollmentConfig().getDeviceId() == null) {
            this.executor.execute(() -> failNotEnrolled(requestType, callback));
            return true;
        }
        return false;
    }

    @Override
    public String authEventFilter(String event) {
        String retval;
        if (event != null && event.startsWith("AppLoggedOut")) {
            URL citrixStoreURL = this.mamServices.getEnrollmentConfig().getCitrixStoreURL();
            retval = (citrixStoreURL != null && event.endsWith(citrixStoreURL.toString())) ? "AppLoggedOut" : null;
        } else {
            retval = event;
        }

        return retval;
    }

    @Override
    public synchronized MamSdkResults authenticateToGateway(Context c, MamSdkCallback cb) {
        logger.enter("authenticateToGateway");
        if (cb == null) {
            MamSdkResults results = new MamSdkResults();
            results.mamSdkException = new MamSdkException(
                    "Only async version of authenticateToGateway is supported");
            return results;
        }

        String appCUrlString;
        // A non-empty gateway URL in the SDK args takes precedence over the URL from the
        // enrollment config.
        if (this.args != null && this.args.gatewayConfiguration != null && this.args.gatewayConfiguration.getGatewayUrl() != null && !this.args.gatewayConfiguration.getGatewayUrl().isEmpty()) {
            appCUrlString = this.args.gatewayConfiguration.getGatewayUrl();
        } else {
            appCUrlString = this.mamServices.getEnrollmentConfig().getAppcUrlString();
        }

        String athenaAuth = this.mamServices.getEnrollmentConfig().getAthenaAuthDomain();
        URL citrixStoreURL = this.mamServices.getEnrollmentConfig().getCitrixStoreURL();

        // The LDAP SSO property picks the on-prem VPN path; otherwise credentials go to the
        // gateway with the auth domain and store URL.
        if (this.isOnPremLdapSso()) {
            this.executor.submit(() -> {
                this.authenticateAndUpdateVpn(appCUrlString, cb);
            });
        } else {
            this.executor.submit(() -> {
                this.authenticateGateway(appCUrlString, athenaAuth, citrixStoreURL, cb);
            });
        }

        logger.exit("authenticateToGateway");
        return null;
    }

    public MamSdkResults onDeviceCheckSuccess(
        MAMServicesResponse response) {
        logger.enter("onDeviceCheckSuccess");
        return new MamSdkResults();
    }

    /**
     * True only when the property equals "ON", ignoring case; a missing property gives false.
     */
    public boolean isOnPremLdapSso() {
        String value = this.getClientProperties().getOrDefault("MWE.OnPrem.Gateway.LDAP.SSO", null);
        return "ON".equalsIgnoreCase(value);
    }

    /**
     * Raw mapper for accounts: stores the token and refetches the accounts document synchronously.
     */
    protected MAMServicesResponse onGetAccounts(
        MAMServicesResponse mamServicesResponse) {
        logger.enter("onGetAccounts");

        MAMServicesResponse response;
        responseData = (String) mamServicesResponse.getDataObject();
        if (responseData != null) {
            response = mamServices.getAccountsDoc(responseData, null);
        } else {
            logger.warning("Failed auth attempt");
            response = withAuthFailure(mamServicesResponse);
        }

        return response;
    }

    /**
     * Raw mapper for device check: stores the token and reruns the check for the enrolled device
     * id.
     */
    public MAMServicesResponse onGetDeviceCheck(MAMServicesResponse mamServicesResponse) {
        logger.enter("onGetDeviceCheck");

        MAMServicesResponse response;
        responseData = (String) mamServicesResponse.getDataObject();
        if (responseData != null) {
            response = mamServices.getDeviceCheck(responseData, mamServices.getEnrollmentConfig().getDeviceId(), null, null);
        } else {
            logger.warning("Failed auth attempt");
            response = withAuthFailure(mamServicesResponse);
        }

        return response;
    }

    @Override
    public void enroll(
        final Context context, Handler callbackHandler, String serverURL,
        final MamSdkCallback callback)
        throws MamSdkException {

        logger.enter("Enrollment");
        // Each enrollment allows a prompt again, undoing the silent mode set by earlier auth
        // attempts.
        showAuthPrompt = true;

        MAMServicesCallback serviceCallback = getMamServicesCallback(
            "Enrollment", this::onGetEnrollment, this::onEnrollmentSuccess, callback);

        // The first attempt uses serverURL when given and falls back to deviceToken.
        mamServices.enroll(
            context,
            responseData,
            serverURL == null ? deviceToken : serverURL,
            serviceCallback);
    }

    /**
     * Raw mapper for enrollment; the retry always uses deviceToken, even when the first attempt
     * used a server URL.
     */
    public MAMServicesResponse onGetEnrollment(MAMServicesResponse mamServicesResponse) {
        logger.enter("onGetEnrollment");
        responseData = (String) mamServicesResponse.getDataObject();

        MAMServicesResponse response;
        if (responseData != null) {
            response = mamServices.enroll(this.context, responseData, deviceToken, null);
        } else {
            logger.warning("Failed auth attempt");
            response = withAuthFailure(mamServicesResponse);
        }

        return response;
    }

    @Override
    public List<String> getAGFQDNList(Context context) {
        logger.warning("getAGFQDNList not implemented!");
        return new ArrayList<>();
    }

    @Override
    public Bundle getCert(Context context, boolean refresh) {
        logger.warning("getCert not implemented!");
        return new Bundle();
    }

    @Override
    public Map<String, String> getClientProperties() {
        return mamServices.getEnrollmentConfig().getClientProperties();
    }

    @Override
    public MamState.MAMClientType getClientType() {
        return MamState.MAMClientType.MAM_SERVICES;
    }

    @Override
    public IMdxDictionary getDictionaryAPIs() {
        return dictionary;
    }

    @Override
    public Bundle getFeatureFlagsIdentityBundle(Context context) {
        // Device identity bundle, extended with the identity values from the SDK args
        Bundle identityBundle = DeviceIdentifier.buildIdentityBundle(context);

        if (args != null) {
            identityBundle.putString("deviceId", args.ldUserKey);
            identityBundle.putString("userId", args.userName);
            identityBundle.putString("customerId", args.ldStoreId);
        }

        return identityBundle;
    }

    @Override
    public Bundle getTranslatedUrl(Context context, String url, boolean flag, boolean otherFlag) {
        logger.warning("getTranslatedUrl not implemented!");
        return new Bundle();
    }

    @Override
    public TunnelConfiguration getTunnelConfiguration(Context context)
        throws MamSdkException {
        return CemTunnelConfiguration.getInstance(context);
    }

    @Override
    public String getUserName(Context context) {
        String userName = null;
        Object dict_obj = this.readUserDictionary(context);
        if (dict_obj != null) {
            DictionaryRep dict_values = DictionaryRep.fromDictionaryObject(dict_obj);
            if (dict_values != null && dict_values.getBundle() != null) {
                userName = dict_values.getBundle().getString("samaccountname");
            }
        }
        return userName;
    }

    /**
     * Raw mapper for the STA ticket: stores the token and requests the ticket again with the
     * enrolled device id.
     */
    public MAMServicesResponse onGetSTATicket(
        MAMServicesResponse mamServicesResponse) {
        logger.enter("onGetSTATicket");

        MAMServicesResponse response;
        responseData = (String) mamServicesResponse.getDataObject();

        if (responseData != null) {
            response = mamServices.getSTATicket(
                responseData,
                mamServices.getEnrollmentConfig().getDeviceId(),
                null,
                null);
        } else {
            logger.warning("Failed auth attempt");
            response = withAuthFailure(mamServicesResponse);
        }

        return response;
    }

    @Override
    public boolean isManaging() {
        logger.enter("isPublishedApp");
        AppState appState = mamServices.getAppState();
        boolean retval = (appState.getAppResourceId() != null) && (appState.getAppResourceId().length() > 0);
        logger.exit("isPublishedApp", retval);
        return retval;
    }

    /**
     * Raw mapper for unenroll: stores the token and reissues the unenroll for the enrolled device
     * id.
     */
    public MAMServicesResponse onGetUnenroll(
        MAMServicesResponse mamServicesResponse) {
        logger.enter("onGetUnenroll");
        MAMServicesResponse response;
        responseData = (String) mamServicesResponse.getDataObject();

        if (responseData != null) {
            response = mamServices.unenroll(
                context,
                responseData,
                mamServices.getEnrollmentConfig().getDeviceId(),
                null);
        } else {
            logger.warning("Failed auth attempt");
            response = withAuthFailure(mamServicesResponse);
        }

        return response;
    }

    @Override
    public TunnelConfiguration loadTunnelConfiguration(Context context) {
        logger.enter("loadTunnelConfiguration");
        SecureStorageAPI storageAPI = SecureStorageAPI.getInstance();
        return storageAPI.getJsonObject(
            context,
            CemTunnelConfiguration.objectCreator,
            TunnelConfiguration.KEY_TUNNEL_CONFIGURATION,
            0);
    }

    @Override
    public void login(Context context, Messenger messenger) throws MamSdkException {
        logger.enter("login");
        if (AppUtils.isAppInForeground()) {
            MamClientAuthActivity.startActivityForAuthSdk(context, messenger);
        }
    }

    /**
     * Results mapper for the STA ticket; a missing ticket document leaves staTicket null while
     * still counting as success.
     */
    public MamSdkResults onSTATicketSuccess(
        MAMServicesResponse mamServicesResponse) {
        logger.enter("onSTATicketSuccess");
        MamSdkResults ret = new MamSdkResults();
        if (mamServicesResponse.getSTATicketDoc() != null) {
            ret.staTicket = mamServicesResponse.getSTATicketDoc().staTicket;
        } else {
            logger.warning("onSTATicketSuccess: but got null ticket");
        }

        return ret;
    }

    @Override
    public void refreshClientProperties(Context context, MamSdkCallback callback)
        throws MamSdkException {

        if (checkEnrolled("refreshClientProperties", callback)) {
            return;
        }

        MAMServicesCallback serviceCallback = getMamServicesCallback(
            "refreshClientProperties", this::onGetAccounts, this::onAccountsSuccess, callback);
        // Every refresh starts with the current responseData; if it is stale, the server's auth
        // challenge drives the token refresh and the retry.
        mamServices.getAccountsDoc(responseData, serviceCallback);
    }

    @Override
    public void refreshDeviceState(Context context, MamSdkCallback callback) {

        if (checkEnrolled("refreshDeviceState", callback)) {
            return;
        }

        MAMServicesCallback serviceCallback = getMamServicesCallback(
            "refreshDeviceState", this::onGetDeviceCheck, this::onDeviceCheckSuccess, callback);

        mamServices.getDeviceCheck(
            responseData,
            mamServices.getEnrollmentConfig().getDeviceId(),
            null,
            serviceCallback);
    }

    @Override
    public void refreshPolicies(Context context, MamSdkCallback callback) throws MamSdkException {

        if (checkEnrolled("refreshPolicies", callback)) {
            return;
        }

        MAMServicesCallback serviceCallback = getMamServicesCallback(
            "refreshPolicies", this::onGetPolicies, this::onPoliciesSuccess, callback);
        mamServices.getPoliciesDoc(
            responseData,
            mamServices.getEnrollmentConfig().getDeviceId(),
            null,
            serviceCallback);
    }

    @Override
    public void refreshResources(Context context, MamSdkCallback callback)
        throws MamSdkException {

        if (checkEnrolled("refreshResources", callback)) {
            return;
        }

        MAMServicesCallback serviceCallback = getMamServicesCallback(
            "refreshResources", this::onGetResources, this::onResourcesSuccess, callback);
        mamServices.getResourcesDoc(
            responseData, mamServices.getEnrollmentConfig().getDeviceId(), serviceCallback);
    }

    @Override
    public void refreshSTATicket(Context context, MamSdkCallback callback) {

        if (checkEnrolled("refreshSTATicket", callback)) {
            return;
        }

        MAMServicesCallback serviceCallback = getMamServicesCallback(
            "refreshSTATicket", this::onGetSTATicket, this::onSTATicketSuccess, callback);

        // Unlike the other requests, the first attempt sends a null token and deviceToken in place
        // of the device id; the retry in onGetSTATicket uses the stored token and device id.
        mamServices.getSTATicket(null, deviceToken, null, serviceCallback);
    }

    @Override
    public TunnelConfiguration refreshTunnelConfiguration(Context context)
        throws MamSdkException {
        logger.enter("refreshTunnelConfiguration");
        return CemTunnelConfiguration.getInstance(context).refreshTunnelConfiguration(context);
    }

    @Override
    public Bundle revokeCert(Context context, boolean preserveExisting, String token) {
        logger.warning("revokeCert not implemented!");
        return new Bundle();
    }

    @Override
    public void saveTunnelConfiguration(Context context, TunnelConfiguration tunnelConfiguration) {
        logger.enter("saveTunnelConfiguration");
        SecureStorageAPI storageAPI = SecureStorageAPI.getInstance();
        storageAPI.putJsonObject(
            context, TunnelConfiguration.KEY_TUNNEL_CONFIGURATION, tunnelConfiguration, 0);
    }

    @Override
    public boolean startSTATicketActivityForResult(Activity activity, final int request_code) {
        logger.enter("startSTATicketActivityForResult");
        boolean retval = false;

        if (AppUtils.isAppInForeground()) {
            retval = true;
            refreshSTATicket(activity, new MamSdkCallback() {
                @Override
                public void onFailure(MamSdkResults mamSdkResults) {
                    MamClientAuthActivity.startActivityForCemStaTicket(
                        activity, request_code,"");
                }

                @Override
                public void onSuccess(MamSdkResults mamSdkResults) {
                    MamClientAuthActivity.startActivityForCemStaTicket(
                        activity, request_code, mamSdkResults.staTicket);
                }
            });
        }

        logger.exit("startSTATicketActivityForResult", retval);
        return retval;
    }

    @Override
    public boolean syncState(Context context) {
        logger.enter("syncState");
        return this.mamServices.syncState(context);
    }

    @Override
    public void unenroll(Context context, Handler handler, MamSdkCallback callback) {

        if (checkEnrolled("Unenroll", callback)) {
            return;
        }

        MAMServicesCallback serviceCallback = getMamServicesCallback(
            "Unenroll", this::onGetUnenroll, this::onUnenrollSuccess, callback);

        mamServices.unenroll(
            context,
            responseData,
            mamServices.getEnrollmentConfig().getDeviceId(),
            serviceCallback);
    }

    /**
     * One mapper type serves two roles: raw mappers turn an auth response into a reissued
     * request's reply, and results mappers turn a reply into MamSdkResults.
     */
    public interface ResponseMapper<V> {
        V map(MAMServicesResponse response);
    }
}
