/*
 * Implements the MAMServices client as a process-wide singleton that calls a management server
 * through OkHttp, parses the returned documents and keeps enrollment, device and app state in step
 * with each response. getInstance builds the instance from persisted state and derives the base
 * URLs. Later requests depend on documents fetched earlier: discovery yields the endpoints URL,
 * endpoints yield per-service URLs, and accounts yield the register and deregister URLs. Each
 * public request runs its private Sync method on the caller's thread when the callback is null, or
 * submits an Async wrapper to a thread pool and returns null. Every response passes through
 * handleResponse before it is parsed.
 */
package com.pelvaro.sdk.mamservices.implementation;

import android.app.Application;
import android.content.Context;
import android.os.ConditionVariable;

import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.apputils.api.SignatureUtils;
import com.pelvaro.sdk.apputils.model.AppState;
import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.apputils.model.Resource;
import com.pelvaro.sdk.config.api.ConfigAPI;
import com.pelvaro.sdk.core.api.CoreSdk;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.api.AccountsDoc;
import com.pelvaro.sdk.mamservices.api.DiscoveryDoc;
import com.pelvaro.sdk.mamservices.api.EndpointsDoc;
import com.pelvaro.sdk.mamservices.api.EnrollmentProgress;
import com.pelvaro.sdk.mamservices.api.MAMServices;
import com.pelvaro.sdk.mamservices.api.MAMServicesCallback;
import com.pelvaro.sdk.mamservices.api.MAMServicesResponse;
import com.pelvaro.sdk.mamservices.api.ResourcesDoc;
import com.pelvaro.sdk.mamservices.api.ServerInfoDoc;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;
import com.pelvaro.sdk.mamservices.implementation.services.GenericServiceClient;
import com.pelvaro.sdk.mamservices.implementation.services.UserAgentFactory;
import com.pelvaro.sdk.mamservices.implementation.services.XmlDocument;
import com.pelvaro.sdk.mamservices.implementation.services.XmlDocumentReader;
import com.pelvaro.sdk.mamservices.implementation.services.account.AccountsDocParser;
import com.pelvaro.sdk.mamservices.implementation.services.device.DevicePropertiesDoc;
import com.pelvaro.sdk.mamservices.implementation.services.device.DeviceTokenService;
import com.pelvaro.sdk.mamservices.implementation.services.discovery.DiscoveryDocParser;
import com.pelvaro.sdk.mamservices.implementation.services.endpoints.EndpointService;
import com.pelvaro.sdk.mamservices.implementation.services.endpoints.EndpointsDocParser;
import com.pelvaro.sdk.mamservices.implementation.services.resources.ResourcesDocParser;
import com.pelvaro.sdk.mamservices.implementation.services.serverinfo.ServerInfoParser;
import com.pelvaro.sdk.mamservices.model.EnrollmentConfig;
import com.pelvaro.sdk.mamservices.model.MamServicesState;
import com.pelvaro.sdk.mamservices.model.NetworkServicesClient;
import com.pelvaro.sdk.mamservices.model.NetworkServicesRequest;
import com.pelvaro.sdk.mamservices.model.OnPremGatewayAuthenticationResponse;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;
import com.pelvaro.sdk.securestorage.api.SecureStorageProvider;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.xpath.XPathExpressionException;

import lombok.NonNull;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

/**
 * Only pendingRequests is read and written under a lock. The other instance fields, including
 * state, appState and enrollmentConfig, are used directly by whichever caller or pool thread runs
 * a request, and the parse methods write into them as a side effect of reading a response.
 */
public class MAMServicesImpl implements MAMServices {


    /**
     * Static, so every instance and the static helpers such as serverAddress and logVersion log
     * under the same name.
     */
    private final static Logger logger = Logger.getLogger("MAMServices");
    /**
     * The singleton returned by getInstance. It is assigned by getInstance and setInstance and
     * cleared by discardInstance, all static synchronized, so those three serialize on the class
     * object.
     */
    private static MAMServices instance;
    /**
     * Passed to the endpoint or service client on each send, so a client swapped in through
     * setNetworkServicesClient is used from the next request on. getOkHttpClient and
     * setOkHttpClient dereference it, so it must not be set to null.
     */
    public NetworkServicesClient networkServicesClient;

    /**
     * Package name of this application
     */
    private String packageName;
    /**
     * Application context.
     */
    private Context context;
    /**
     * Enrollment configuration settings.
     */
    private EnrollmentConfig enrollmentConfig = new EnrollmentConfig();
    /**
     * Cached thread pool.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Created in getInstance before initialize runs, because initialize asks it for a device token
     * when enrollmentConfig has none. registerDeviceSync and unregisterDeviceSync also send
     * through it.
     */
    private DeviceTokenService deviceTokenService;
    /**
     * MAMServices state.
     */
    private MamServicesState state = new MamServicesState();
    /**
     * Applicaton state.
     */
    private AppState appState = new AppState();

    /**
     * EndpointService for Generic Service
     */
    private final GenericServiceClient genericService = new GenericServiceClient("GenericService");

    /**
     * EndpointService for Resources Service
     */
    private final EndpointService resourcesEndpoint = new EndpointService("ListResourcesWithAutoProvision") {
        @Override
        public URL resolveUrl(MAMServices services, NetworkServicesRequest request) {
            URL url;
            try {
                URL endPointUrl = getEndpointUrl(services, request);
                if (endPointUrl.getPath().endsWith("/"))
                    url = new URL(endPointUrl + "?group=core&group=launch&group=keywords&group=sub&group=fta");
                else
                    url = new URL(endPointUrl + "/?group=core&group=launch&group=keywords&group=sub&group=fta");
            } catch (MalformedURLException e) {
                // The MalformedURLException is wrapped so the caller sees the same unchecked
                // MAMServicesException type as for HTTP failures; the Async wrappers turn it into
                // an error response.
                logger.critical("MalformedURLException thrown getting Resource ServiceEndpoint request=" + request);
                throw new MAMServicesException(e);
            }
            logger.exit("Resources:getCompleteUrl", serviceName, url);
            return url;
        }
    };

    /**
     * EndpointService for Policy Service
     */
    private final EndpointService policyEndpoint = new EndpointService("PolicyServiceV1") {
        // Adds the app resource ID as one encoded path segment. URLEncoder produces form encoding,
        // where a space becomes a plus, so plus signs are rewritten to %20 for use in a path; a
        // literal plus in the ID is already encoded as %2B and is unaffected. Example: the ID my
        // app/1 becomes .../my%20app%2F1.
        @Override
        public URL resolveUrl(MAMServices services, NetworkServicesRequest request) {
            URL url;
            try {
                url = new URL(getEndpointUrl(services, request) + "/" +
                        URLEncoder.encode(request.getAppId(), "UTF-8").replace("+", "%20"));
            } catch (MalformedURLException | UnsupportedEncodingException e) {
                // Every Java runtime supports UTF-8, but encode(String, String) declares
                // UnsupportedEncodingException, so it is wrapped along with malformed URLs.
                logger.critical("Exception thrown getting Policy ServiceEndpoint request=" + request);
                throw new MAMServicesException(e);
            }
            logger.exit("getCompleteUrl", serviceName, url);
            return url;
        }
    };

    /**
     * EndpointService for StaTicket Service
     */
    private final EndpointService staTicketEndpoint = new EndpointService("STATicketServiceV1");

    /**
     * EndpointService for DeviceCheck Service
     */
    private final EndpointService deviceCheckEndpoint = new EndpointService("DeviceRegistrationServiceV1") {
        @Override
        public URL resolveUrl(MAMServices services, NetworkServicesRequest request) {
            URL url;
            try {
                url = new URL(getEndpointUrl(services, request) + "/Check");
            } catch (MalformedURLException e) {
                logger.critical("MalformedURLException thrown getting DeviceChecl ServiceEndpoint request=" + request);
                throw new MAMServicesException(e);
            }
            logger.exit("getCompleteUrl", serviceName, url);
            return url;
        }
    };


    /**
     * EndpointService for Sharefile Token Service
     */
    private final EndpointService shareFileTokenEndpoint = new EndpointService("ShareFileTokenServiceV1");

    /**
     * EndpointService for Sharefile Connector Service
     */
    private final EndpointService shareFileConnectorEndpoint = new EndpointService("ShareFileConnectorServiceV1");


    /**
     * Guards pendingRequests. getOrStartPendingRequest and removePendingRequest both synchronize
     * on it, so lookup-and-insert and removal are atomic with respect to each other.
     */
    private Object lock = new Object();
    /**
     * Two worker threads run PendingRequest tasks, kept apart from the cached executor whose
     * threads block waiting on those tasks. At most two resource fetches run through this pool at
     * once.
     */
    private ExecutorService fixedExecutor = Executors.newFixedThreadPool(2);
    /**
     * Maps a request key to the in-flight PendingRequest for it. An entry lives from submission
     * until its task finishes, so callers arriving in that window share one network call. HashMap
     * accepts a null key, so a null key is coalesced like any other.
     */
    private HashMap<String, PendingRequest> pendingRequests = new HashMap<String, PendingRequest>();
    /**
     * Written by the one-off callbacks in enrollSync and unenrollSync and read after their
     * ConditionVariable opens. It is an instance field, so it holds whichever of those results
     * arrived last.
     */
    MAMServicesResponse lastResponse = null;

    /// Private constructor
    private MAMServicesImpl() {
    }

    /**
     * Release this instance of MAMServices to support a different user.
     *
     * @param context Application context, used to delete the saved state.
     */
    public synchronized static void discardInstance(Context context) {
        // Clearing the static reference makes the next getInstance build a new object. The three
        // deletes then remove the persisted enrollment config, services state and app state, so
        // that new object does not reload the previous user's data. An old instance still
        // referenced elsewhere keeps its in-memory state.
        instance = null;
        EnrollmentConfig.delete(context);
        MamServicesState.delete(context);
        SecureStorageAPI.getInstance().deleteData(context, "AppState", 0);
    }

    /**
     * Go through the resource publication list and save selected information.
     *
     * @param publishedApps List of publisehd application
     * @param acquired_msec Time list of publications was acquired
     * @return true if the resource of this app was found
     */
    private boolean findAppResource(List<Resource> publishedApps, long acquired_msec) {

        // Matches on both the bundle ID property and the signing hash, so a resource that names
        // this package but carries a different signature hash is skipped.
        String pkgName = packageName;
        boolean found = false;
        int hash = SignatureUtils.getSignatureHashForPackage(context, pkgName);

        for (Resource res : publishedApps) {
            // A resource without the property yields null, which pkgName.equals never matches, so
            // such entries are passed over.
            String bundleId = res.properties.get("MamBundleID");
            logger.debug1("Checking resource " + bundleId);

            // found the app resource id?
            if (pkgName.equals(bundleId) &&
                    hash == SignatureUtils.getSignatureHashFromResource(res)) {
                // A differing earlier ID is replaced, not rejected; having one already changes
                // only the log level.
                if (appState.getAppResourceId() != null && appState.getAppResourceId().length() > 0) {
                    logger.warning("Replacing app resource id, from=" + appState.getAppResourceId() + " to=" + res.id);
                } else {
                    logger.info("Setting app resource id = " + res.id);
                }
                found = true;
                logger.debug1("Found app resource id for " + pkgName + " = " + res.id);
                appState.setAppResourceId(res.id);

                // The subscription state comes from the resource's subStatus text through
                // AppState.AppSubscriptionState.fromString.
                appState.setAppSubscriptionState(AppState.AppSubscriptionState.fromString(res.subStatus));

                appState.setAppResource(res);

                // save the policies for later use
                Policies policies = res.getPolicies();
                // Stamps the policies with the time the resource list was fetched rather than the
                // current time, so needsPolicyRefresh later compares like with like. Example: a
                // list fetched at 1000 ms stamps 1000, and a later list fetched at 2000 ms then
                // counts as newer.
                policies.setAcquired(acquired_msec);
                // Used only for the log line. getExpiration is passed to Date as epoch
                // milliseconds, and the Locale.US pattern gives a fixed date layout in logs.
                DateFormat simple = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
                Date dt = new Date(policies.getExpiration());
                logger.info("Policies initialized: expiration=" + simple.format(dt) + ", " + policies.toString());
                // Policies are saved before the app state, and both go through ConfigAPI; the
                // boolean results of these puts are not checked here.
                ConfigAPI.getInstance().putPolicies(context, policies);
                ConfigAPI.getInstance().putAppState(context, appState);
                // Stops at the first matching resource, so with duplicates the earliest in list
                // order wins.
                break;
            }
        }
        return found;
    }//findAppResource

    /**
     * Log the version of this library.
     */
    public static void logVersion() {
        // Static and called from getInstance each time a new instance is built, so the library
        // version appears once per instance creation in the log.
        logger.info("MAMServicesSDK Version: release: Release_21.11.0: 1");
    }

    /**
     * Request a Sharefile token from the server.
     *
     * @param sharefileDeviceId sharefileDeviceId Sharefile Device Id
     * @throws MAMServicesException on error
     */
    private MAMServicesResponse getSharefileTokenSync(String secondaryToken, String sharefileDeviceId) {
        // Builds a request carrying the token, user agent, auth domain and enrolled device ID from
        // enrollmentConfig, plus the second device ID the caller supplies. The endpoint resolves
        // its own URL from the service tag it was built with.
        Logger log = logger;
        log.enter("getSharefileToken");
        NetworkServicesRequest request = NetworkServicesRequest.builder()
                .secondaryToken(secondaryToken)
                .userAgent(state.userAgent)
                .athenaAuthDomain(enrollmentConfig.getAthenaAuthDomain())
                .deviceId(enrollmentConfig.getDeviceId())
                .sharefileDeviceId(sharefileDeviceId)
                .build();
        // Whatever sendRequest returns, including null, goes straight to the parse method, whose
        // handleResponse call raises MAMServicesException for a null response, a 401 or any other
        // non-2xx status before the body is read.
        Response response =shareFileTokenEndpoint.sendRequest(this,networkServicesClient,request);
        MAMServicesResponse services = parseSharefileTokenResponse(request,response);
        log.exit("getSharefileToken",services);
        return services;
    }//getSharefileTokenSync

    /**
     * Request the Sharefile connector data from the server.
     *
     * @param deviceId      DeviceId (optional)
     * @param appResourceId App Resource Id
     * @throws MAMServicesException on error
     */
    private MAMServicesResponse getSharefileConnectorSync(String secondaryToken,String deviceId, String appResourceId) {
        Logger log = logger;
        log.enter("getSharefileConnector");
        // Resolved before anything is sent, so a missing app resource ID fails with
        // MAMServicesException without any network traffic.
        String appId = resolveAppResourceId(appResourceId);
        NetworkServicesRequest request = NetworkServicesRequest.builder()
                .secondaryToken(secondaryToken)
                .userAgent(state.userAgent)
                .athenaAuthDomain(enrollmentConfig.getAthenaAuthDomain())
                .deviceId(deviceId != null ? deviceId : enrollmentConfig.getDeviceId())
                .appId(appId)
                .build();
        Response response = shareFileConnectorEndpoint.sendRequest(this,networkServicesClient,request);
        MAMServicesResponse services = parseSharefileConnectorResponse(request,response);
        log.exit("getSharefileConnector",deviceId,appId,services);
        return services;
    }//getSharefileConnectorSync

    /**
     * Async wrappers such as this one run on the cached executor and report every
     * MAMServicesException, including auth challenges, through onComplete as an error response
     * instead of throwing. Auth challenges skip the error log. Other runtime exceptions are not
     * caught, and a task submitted with submit keeps them in its discarded Future, so onComplete
     * is then not called.
     */
    private void getSharefileTokenAsync(MAMServicesCallback responder, String secondaryToken,  String sharefileDeviceId) {
        try {
            MAMServicesResponse result = getSharefileTokenSync(secondaryToken,sharefileDeviceId);
            responder.onComplete(result);
        } catch (MAMServicesException ex) {
            if (!ex.isAuthChallengeException()) {
                logger.error("MAMServicesException thrown getting SharefileToken", ex);
            }
            MAMServicesResponse response = new MAMServicesResponse(ex);
            responder.onComplete(response);
        }
    }//getSharefileTokenAsync

    private void getSharefileConnectorAsync(MAMServicesCallback responder, String secondaryToken, String deviceId, String appResourceId) {
        try {
            MAMServicesResponse result = getSharefileConnectorSync(secondaryToken, deviceId, appResourceId);
            responder.onComplete(result);

        } catch (MAMServicesException ex) {
            if (!ex.isAuthChallengeException()) {
                logger.error("MAMServicesException thrown getting SharefileConnector", ex);
            }
            MAMServicesResponse response = new MAMServicesResponse(ex);
            responder.onComplete(response);
        }
    }//getSharefileConnectorAsync


    /**
     * Run a device check against the server and record the time of the check.
     *
     * @param secondaryToken
     * @param deviceToken    Device Token (optional)
     * @param deviceId       Device ID (optional, defaults to the one in EnrollmentConfig)
     * @throws MAMServicesException on error
     */
    private MAMServicesResponse getDeviceCheckSync(String secondaryToken, String deviceToken, String deviceId) {
        // Optional device ID and device token fall back to the values in enrollmentConfig only
        // when null; an empty string is not replaced but sent as given.
        Logger   log         = logger;
        log.enter("getDeviceCheck", deviceId);
        // Create the request object with any optional items
        NetworkServicesRequest request = NetworkServicesRequest.builder()
                .secondaryToken(secondaryToken)
                .userAgent(state.userAgent)
                .athenaAuthDomain(enrollmentConfig.getAthenaAuthDomain())
                .deviceId((deviceId == null ? enrollmentConfig.getDeviceId() : deviceId))
                .deviceToken((deviceToken == null ? enrollmentConfig.getDeviceToken() : deviceToken))
                .build();
        // The endpoint appends /Check to the registration service URL, and
        // parseDeviceCheckResponse records the check time only when the status is a success.
        Response response = deviceCheckEndpoint.sendRequest(this,networkServicesClient,request);
        MAMServicesResponse services = parseDeviceCheckResponse(request,response);
        log.exit("getDeviceCheck",deviceId,services);
        return services;
    }
    //getDeviceCheckSync



    /**
     * Get the list of published resources and push it to the SecureStorage provider.
     *
     * @param secondaryToken
     * @throws MAMServicesException on error
     */
    private MAMServicesResponse getResourcesDocSync(String secondaryToken) throws MAMServicesException {
        // Runs on the caller's thread for a null callback and on a fixedExecutor thread inside
        // PendingRequest otherwise, so both paths share the parsing, the persisting in
        // parseResourcesResponse and the push below.
        Logger log = logger;
        log.enter("getResourcesDoc");
        NetworkServicesRequest request = NetworkServicesRequest.builder()
                .secondaryToken(secondaryToken)
                .userAgent(state.userAgent)
                .athenaAuthDomain(enrollmentConfig.getAthenaAuthDomain())
                .build();
        Response response = resourcesEndpoint.sendRequest(this, networkServicesClient,request);
        MAMServicesResponse services = parseResourcesResponse(request,response);
        // The parsed list is pushed to the secure storage provider after parseResourcesResponse
        // has saved it to enrollmentConfig. A failed push is only logged, and the response is
        // still returned as a success.
        if( (services.getResourcesDoc() != null) &&
                !SecureStorageProvider.pushResourceList(context, services.getResourcesDoc().resources) ) {
            log.critical("Failed to push ResourceList to SecureStorage Provider");
        }

        log.exit("getResourcesDoc",services);
        return services;
    }//getResourcesDocSync


    /**
     * Request an STA ticket from the server.
     *
     * @param deviceToken   Device token (optional)
     * @param appResourceId App's Resource ID
     * @throws MAMServicesException on error
     */
    private MAMServicesResponse getSTATicketSync(String secondaryToken, String deviceToken, String appResourceId) {
        // Sent as a POST with a text/xml content type. The device token falls back to the enrolled
        // one when null, and the app ID is resolved first, so a missing resource ID fails before
        // sending.
        Logger log = logger;
        log.enter("getSTATicket");
        String appId = resolveAppResourceId(appResourceId);
        NetworkServicesRequest request = NetworkServicesRequest.builder()
                .secondaryToken(secondaryToken)
                .userAgent(state.userAgent)
                .athenaAuthDomain(enrollmentConfig.getAthenaAuthDomain())
                .contentType("text/xml")
                .appId(appId)
                .deviceToken(deviceToken == null ? enrollmentConfig.getDeviceToken() : deviceToken)
                .requestType(NetworkServicesRequest.RequestType.POST)
                .build();
        Response response = staTicketEndpoint.sendRequest(this, networkServicesClient, request);
        MAMServicesResponse services = parseSTATicketResponse(request,response);
        log.exit("getSTATicket",deviceToken,appId,services);
        return services;
    }//getSTATicketSync


    /**
     * Base method to resolve the App Resource ID.
     *
     * @param appId App Id parameter
     * @return Application Resource ID
     * @throws MAMServicesException on error
     */
    private String resolveAppResourceId(String appId) {
        // Precedence: a null or empty argument takes the stored app resource ID; a non-empty
        // argument that differs from a non-empty stored ID is overridden by the stored one;
        // otherwise the argument stands. Examples: (null, stored 42) gives 42, (7, stored 42)
        // gives 42 with a critical log, (7, stored null) gives 7, and (null, stored null) throws.
        if (appId == null || appId.length() == 0)
            appId = appState.getAppResourceId();
        else if (appState.getAppResourceId() != null && appState.getAppResourceId().length() > 0 && !appId.equals(appState.getAppResourceId())) {
            logger.critical("Invalid app resource id used, expected=" + appState.getAppResourceId() + ", got=" + appId);
            appId = appState.getAppResourceId();
        }
        // Reached with an empty value only when both the argument and the stored ID are null or
        // empty.
        if (appId == null || appId.length() == 0) {
            logger.error("Required argument appId cannot be null or empty");
            throw new MAMServicesException("Missing app resource ID");
        }
        return appId;
    }
    //resolveAppResourceId

    /**
     * Request the policies of this app from the server.
     *
     * @param deviceId      Device ID (optional, defaults to the one in EnrollmentConfig)
     * @param appResourceId App's Resource ID (optional)
     * @throws MAMServicesException on error
     */
    private MAMServicesResponse getPoliciesDocSync(String secondaryToken, String deviceId, String appResourceId) {
        // The app resource ID becomes the last path segment through policyEndpoint's resolveUrl;
        // the device ID defaults to the enrolled one when null.
        Logger  log   = logger;
        log.enter("getPoliciesDoc", deviceId, appResourceId);

        String appId = resolveAppResourceId(appResourceId);
        NetworkServicesRequest request = NetworkServicesRequest.builder()
                .secondaryToken(secondaryToken)
                .userAgent(state.userAgent)
                .athenaAuthDomain(enrollmentConfig.getAthenaAuthDomain())
                .deviceId((deviceId == null ? enrollmentConfig.getDeviceId() : deviceId))
                .appId(appId)
                .build();

        // The parsed policies are returned to the caller. Unlike findAppResource and
        // applyAppResource, this path does not pass them to ConfigAPI.putPolicies.
        Response response = policyEndpoint.sendRequest(this,networkServicesClient,request);
        MAMServicesResponse services = parsePoliciesResponse(request,response);
        log.exit("getPoliciesDoc",deviceId,appId,services);
        return services;
    }

    // getPoliciesDocSync

    /**
     * Get the discovery document of the server.
     *
     * @param secondaryToken String used to authenticate with the server, if needed
     * @throws MAMServicesException on error
     */
    private MAMServicesResponse getDiscoveryDocSync(String secondaryToken) {
        // Uses state.discoveryUrl, which initialize sets from the server FQDN on port 443, and
        // requests the discovery media type. createDiscoveryDoc then stores the endpoints URL that
        // getEndpointsDocSync needs, so discovery has to succeed before endpoints can be fetched.
        Logger log = logger;
        log.enter("getDiscoveryDoc");
        NetworkServicesRequest request = NetworkServicesRequest.builder()
                .url(state.discoveryUrl)
                .userAgent(state.userAgent)
                .athenaAuthDomain(enrollmentConfig.getAthenaAuthDomain())
                .secondaryToken(secondaryToken)
                .accept("application/vnd.citrix.discovery+xml")
                .build();
        Response response = genericService.sendRequest(this, networkServicesClient,request);
        MAMServicesResponse services = createDiscoveryDoc(request,response);
        log.exit("getDiscoveryDoc",services);
        return services;
    }//getDiscoveryDocSync

    /**
     * Get the endpoints document of the server.
     *
     * @param secondaryToken String used to authenticate with the server, if needed
     * @throws MAMServicesException on error
     */
    private MAMServicesResponse getEndpointsDocSync(String secondaryToken) {
        // The URL comes from enrollmentConfig, set by a prior discovery parse or by a loaded saved
        // config. The parse step hands the endpoints to enrollmentConfig, whose getEndpoints map
        // getServiceEndpointURL reads by tag.
        Logger log = logger;
        log.enter("getEndpointsDoc");
        NetworkServicesRequest request = NetworkServicesRequest.builder()
                .url(enrollmentConfig.getEndPointServicesUrl())
                .userAgent(state.userAgent)
                .athenaAuthDomain(enrollmentConfig.getAthenaAuthDomain())
                .secondaryToken(secondaryToken)
                .accept("application/vnd.citrix.endpoints+xml")
                .build();
        Response response = genericService.sendRequest(this, networkServicesClient, request);
        MAMServicesResponse services = parseEndpointsResponse(request, response);
        log.exit("getEndpointsDoc",services);
        return services;
    }//getEndpointsDocSync

    /**
     * Get the server information document.
     *
     * @param secondaryToken
     * @throws MAMServicesException on error
     */
    private MAMServicesResponse getServerInfoDocSync(String secondaryToken) {
        // The only request here built without the auth domain. It uses state.serverInfoUrl from
        // initialize, and parsing the reply sets the workspace accounts URL that
        // getWorkspaceAccountsDocSync needs.
        Logger log = logger;
        log.enter("getServerInfoDoc");
        NetworkServicesRequest request = NetworkServicesRequest.builder()
                .url(state.serverInfoUrl)
                .userAgent(state.userAgent)
                .secondaryToken(secondaryToken)
                .build();
        Response response = genericService.sendRequest(this, networkServicesClient, request);
        MAMServicesResponse services = parseServerInfoResponse(request, response);
        log.exit("getServerInfoDoc",services);
        return services;
    }//getServerInfoDocSync

    /**
     * Get the Workspace accounts document.
     *
     * @param secondaryToken
     * @throws MAMServicesException on error
     */
    private MAMServicesResponse getWorkspaceAccountsDocSync(String secondaryToken) {
        // In this class state.workspaceAccountsUrl is set only by parseServerInfoResponse or
        // restored with a saved MamServicesState, so in a fresh state the server info document
        // must be fetched first; otherwise the URL given to the builder is null.
        Logger log = logger;
        log.enter("getWorkspaceAccountsDoc");
        NetworkServicesRequest request = NetworkServicesRequest.builder()
                .url(state.workspaceAccountsUrl)
                .userAgent(state.userAgent)
                .athenaAuthDomain(enrollmentConfig.getAthenaAuthDomain())
                .secondaryToken(secondaryToken)
                .build();
        Response response = genericService.sendRequest(this, networkServicesClient, request);
        MAMServicesResponse services = parseWorkspaceAccountsResponse(request, response);
        log.exit("getWorkspaceAccountsDoc",services);
        return services;
    }//getWorkspaceAccountsDocSync

    /**
     * Get the accounts document.
     *
     * @param secondaryToken
     * @throws MAMServicesException on error
     */
    private MAMServicesResponse getAccountsDocSync(String secondaryToken) {
        // Uses the accounts URL from initialize, on port 8443 unless the port property overrides
        // it. Parsing the reply stores FIPS mode and the register and deregister URLs that
        // registerDeviceSync and unregisterDeviceSync read.
        Logger log = logger;
        log.enter("getAccountsDoc");
        NetworkServicesRequest request = NetworkServicesRequest.builder()
                .url(state.accountsUrl)
                .userAgent(state.userAgent)
                .athenaAuthDomain(enrollmentConfig.getAthenaAuthDomain())
                .secondaryToken(secondaryToken)
                .build();
        Response response = genericService.sendRequest(this, networkServicesClient, request);
        MAMServicesResponse services = createAccountsDoc(request,response);
        log.exit("getAccountsDoc",services);
        return services;
    }//getAccountsDocSync


    /**
     * Base method to authenticate a user to an On-Prem Citrix gateway (NetScaler).
     *
     * @param secondaryToken String used to authenticate with the server, if needed
     * @throws MAMServicesException on error
     */
    private MAMServicesResponse authenticateToOnPremNetscalerSync(String secondaryToken, final String onPremNetscalerGatewayUrl) {
        MAMServicesResponse services;
        Logger log = logger;
        log.enter("authenticateToOnPremNetscaler");
        String postBody = "{\"gatewayUrl\":\"" + onPremNetscalerGatewayUrl + "\"}";
        NetworkServicesRequest request = NetworkServicesRequest.builder()
                .requestType(NetworkServicesRequest.RequestType.POST)
                .url(buildNetscalerAuthUrl())
                .userAgent(state.userAgent)
                .secondaryToken(secondaryToken)
                .athenaAuthDomain(enrollmentConfig.getAthenaAuthDomain())
                .requestBody(RequestBody.create(MediaType.parse("application/json"),postBody))
                .build();
        Response response = genericService.sendRequest(this, networkServicesClient, request);
        services = parseAaacCookieResponse(request,response);
        log.exit("authenticateToOnPremNetscaler",services);
        return services;
    }//authenticateToOnPremNetscalerSync


    /**
     * The server name is read from the saved enrollment config, not from memory. If nothing is
     * saved, a MAMServicesException is thrown. Port 8443 is fixed.
     */
    private URL buildNetscalerAuthUrl() {
        String serverFQDN;

        try {
            EnrollmentConfig enrollmentConfig = EnrollmentConfig.load(context);
            if (enrollmentConfig == null) {
                throw new MAMServicesException("Missing enrollment config");
            }
            logger.info("CEM Server FQDN:" + enrollmentConfig.getServerFQDN());
            serverFQDN = enrollmentConfig.getServerFQDN();
            return new URL("https://" + serverAddress(serverFQDN, 8443) + "/api/endpoint-management/mdm/gatewayService/authenticate");
        } catch (MalformedURLException ex) {
            logger.error("Malformed URL:", ex);
            throw new MAMServicesException(ex);
        }
    }

    /**
     * The server's address for a service on the given port; the "mamservices.port" setting points
     * every service at one port instead (a run on this machine).
     */
    private static String serverAddress(String serverFQDN, int port) {
        // Integer.getInteger reads the system property and falls back to the given port when the
        // property is unset or not an integer. 443 is the HTTPS default, so it is left out of the
        // address. Examples with host h: no property and port 8443 give h:8443; no property and
        // 443 give h; property 443 gives h for every caller; property 9000 gives h:9000 for every
        // caller.
        int portSetting = Integer.getInteger("mamservices.port", port);
        return portSetting == 443 ? serverFQDN : serverFQDN + ":" + portSetting;
    }

    /**
     * Initialize the device token and the service URLs for this server.
     */
    private void initialize(final Context context, final String serverFQDN) {
        Logger log = logger;
        log.enter("initialize",serverFQDN);
        // Recorded before any URL is built. parseRegisterDeviceResponse later copies this value
        // into the enrollment config.
        state.serverFQDN = serverFQDN;
        try {
            // A device token is created only when none is stored, so a loaded enrollment config
            // keeps its token. createDeviceToken is the call here that can throw
            // NoSuchAlgorithmException, which is caught below.
            if (enrollmentConfig.getDeviceToken() == null || enrollmentConfig.getDeviceToken().length() == 0) {
                String mamDeviceToken = deviceTokenService.createDeviceToken(context, serverFQDN);
                enrollmentConfig.setDeviceToken(mamDeviceToken);
            }

            state.discoveryUrl = new URL("https://" + serverAddress(serverFQDN, 443) + "/Citrix/Store/discovery");
            state.accountsUrl = new URL("https://" + serverAddress(serverFQDN, 8443) + "/Citrix/Roaming/accounts");
            state.serverInfoUrl = new URL("https://" + serverAddress(serverFQDN, 443) + "/zdm/cxf/public/getserverinfo");
        } catch (NoSuchAlgorithmException | MalformedURLException e) {
            // Either failure aborts initialize, so getInstance never assigns instance, and the
            // next getInstance call starts again from scratch.
            logger.critical("Exception thrown initializing MAM Services", e);
            throw new MAMServicesException(e);
        }
        // Passing this logs the services state through this class's toString.
        log.exit("initialize", serverFQDN, this);
    }

    //initialize

    /**
     * Get the discovery document and report the result to the callback.
     */
    private void getDiscoveryDocAsync(MAMServicesCallback responder, String secondaryToken) {
        try {
            logger.exit("getDiscoveryDoc async: complete");
            MAMServicesResponse response = getDiscoveryDocSync(secondaryToken);
            responder.onComplete(response);
        } catch (MAMServicesException ex) {
            if (!ex.isAuthChallengeException()) {
                logger.error("MAMServicesException thrown getting Discovery", ex);
            }
            MAMServicesResponse response = new MAMServicesResponse(ex);
            responder.onComplete(response);
        }
    }//getDiscoveryDocAsync

    /**
     * Get the endpoints document and report the result to the callback.
     */
    private void getEndpointsDocAsync(MAMServicesCallback responder, String secondaryToken) {
        try {
            logger.exit("getEndpointsDoc async: complete");
            MAMServicesResponse response = getEndpointsDocSync(secondaryToken);
            responder.onComplete(response);
        } catch (MAMServicesException ex) {
            if (!ex.isAuthChallengeException()) {
                logger.error("MAMServicesException thrown getting Endpoints", ex);
            }
            MAMServicesResponse response = new MAMServicesResponse(ex);
            responder.onComplete(response);
        }
    }

    //getEndpointsDocAsync

    /**
     * Get the Workspace accounts document and report the result to the callback.
     *
     * @param secondaryToken
     */
    private void getWorkspaceAccountsDocAsync(MAMServicesCallback responder, String secondaryToken) {
        try {
            logger.exit("getWorkspaceAccountsDoc async: complete");
            MAMServicesResponse response = getWorkspaceAccountsDocSync(secondaryToken);
            responder.onComplete(response );
        } catch (MAMServicesException ex) {
            if (!ex.isAuthChallengeException()) {
                logger.error("MAMServicesException thrown getting Workspace Accounts", ex);
            }
            MAMServicesResponse response = new MAMServicesResponse(ex);
            responder.onComplete(response);
        }
    }

    //getWorkspaceAccountsDocAsync

    private void getAccountsDocAsync(MAMServicesCallback responder, String secondaryToken) {
        try {
            logger.exit("getAccountsDoc async: complete");
            MAMServicesResponse response = getAccountsDocSync(secondaryToken);
            responder.onComplete(response);
        } catch (MAMServicesException ex) {
            if (!ex.isAuthChallengeException()) {
                logger.error("MAMServicesException thrown getting Accounts", ex);
            }
            MAMServicesResponse response = new MAMServicesResponse(ex);
            responder.onComplete(response);
        }
    }

    //getAccountsDocAsync

    /**
     * Get the policies of this app and report the result to the callback.
     *
     * @param secondaryToken
     * @param deviceId       Device ID (optional)
     * @param appId          App's Resource ID (optional)
     */
    private void getPoliciesDocAsync(MAMServicesCallback responder, String secondaryToken, String deviceId, String appId) {
        try {
            logger.exit("getPoliciesDoc async: complete");
            MAMServicesResponse response = getPoliciesDocSync(secondaryToken, deviceId, appId);
            responder.onComplete(response);
        } catch (MAMServicesException ex) {
            if (!ex.isAuthChallengeException()) {
                logger.error("MAMServicesException thrown getting Policies", ex);
            }
            MAMServicesResponse response = new MAMServicesResponse(ex);
            responder.onComplete(response);
        }
    }

    //getPoliciesDocAsync

    private void getServerInfoDocAsync(String secondaryToken, MAMServicesCallback callback) {
        // Same outcome as the other wrappers, but onComplete is called in one place after the try,
        // with either the document or the error. The token comes before the callback in this
        // wrapper's parameter list, unlike the others.
        MAMServicesResponse response;
        try {
            logger.exit("getServerInfoDoc async: complete");
            response = getServerInfoDocSync(secondaryToken);
        } catch (MAMServicesException ex) {
            if (!ex.isAuthChallengeException()) {
                logger.error("MAMServicesException thrown from getServerInfoDoc", ex);
            }
            response = new MAMServicesResponse(ex);
        }
        callback.onComplete(response);
    }

    //getServerInfoDocAsync

    /**
     * Get an STA ticket and report the result to the callback.
     *
     * @param deviceToken   Device token (optional)
     * @param appResourceId App's Resource ID (optional)
     */
    private void getSTATicketAsync(MAMServicesCallback responder, String secondaryToken, String deviceToken, String appResourceId) {
        try {
            MAMServicesResponse result = getSTATicketSync(secondaryToken, deviceToken, appResourceId);
            responder.onComplete(result);
        } catch (MAMServicesException ex) {
            if (!ex.isAuthChallengeException()) {
                logger.error("MAMServicesException thrown getting STATicket", ex);
            }
            MAMServicesResponse response = new MAMServicesResponse(ex);
            responder.onComplete(response);
        }
    }

    //getSTATicketAsync

    /**
     * Run a device check and report the result to the callback.
     *
     * @param deviceToken Device Token
     * @param deviceId    Device ID (optional)
     */
    private void getDeviceCheckAsync(MAMServicesCallback responder, String secondaryToken, String deviceToken, String deviceId) {
        // Non-challenge failures are logged at critical level here, where most wrappers use error.
        try {
            MAMServicesResponse result = getDeviceCheckSync(secondaryToken, deviceToken, deviceId);
            responder.onComplete(result);
        } catch (MAMServicesException ex) {
            if (!ex.isAuthChallengeException()) {
                logger.critical("MAMServicesException thrown getting DeviceCheck", ex);
            }
            MAMServicesResponse response = new MAMServicesResponse(ex);
            responder.onComplete(response);
        }
    }

    /**
     * Wraps registerDeviceSync for the executor; registerDevice passes the caller's device token
     * through unchanged.
     */
    private void registerDeviceAsync(MAMServicesCallback responder, String secondaryToken, String deviceToken) {
        try {
            MAMServicesResponse result = registerDeviceSync(secondaryToken, deviceToken);
            responder.onComplete(result);
        } catch (MAMServicesException ex) {
            if (!ex.isAuthChallengeException()) {
                logger.error("MAMServicesException thrown registering device", ex);
            }
            MAMServicesResponse response = new MAMServicesResponse(ex);
            responder.onComplete(response);
        }
    }

    /**
     * Wraps unregisterDeviceSync for the executor; the third argument becomes the device ID on the
     * deregistration request.
     */
    private void unregisterDeviceAsync(MAMServicesCallback responder, String secondaryToken, String deviceId) {
        try {
            MAMServicesResponse result = unregisterDeviceSync(secondaryToken, deviceId);
            responder.onComplete(result);
        } catch (MAMServicesException ex) {
            if (!ex.isAuthChallengeException()) {
                logger.critical("MAMServicesException thrown unregistering device", ex);
            }
            MAMServicesResponse response = new MAMServicesResponse(ex);
            responder.onComplete(response);
        }
    }

    // concurrent requests with the same key share one pending request
    private void getResourcesDocAsync(MAMServicesCallback responder, String secondaryToken) {
        // The key passed is the secondary token, so requests with equal tokens coalesce. This
        // executor thread blocks on the shared request, which runs on fixedExecutor, and every
        // waiter receives the same MAMServicesResponse object, whether it holds a success or an
        // error.
        responder.onComplete(awaitPendingRequest(secondaryToken));
    }


    /**
     * Called by the finishing task itself before it opens its condition variable, so a caller
     * arriving after removal starts a new fetch rather than reusing a finished one.
     */
    private void removePendingRequest(PendingRequest request) {
        synchronized (lock) {
            pendingRequests.remove(request.appId);
        }
    }

    /**
     * Lookup, creation, insertion and submission happen under one lock, so two callers cannot both
     * start a task for the same in-flight entry. Example: callers A and B with key t arrive
     * together; A inserts and submits, B finds A's entry, and both wait on it.
     */
    private PendingRequest getOrStartPendingRequest(String appId) {
        synchronized (lock) {
            PendingRequest result = pendingRequests.get(appId);
            if (result == null) {
                // The inner-class instance is tied to this MAMServicesImpl, so its run calls this
                // instance's getResourcesDocSync and removePendingRequest.
                result = this.new PendingRequest(appId);
                pendingRequests.put(appId, result);
                fixedExecutor.submit(result);
            }
            return result;
        }
    }

    /**
     * block has no timeout. PendingRequest.run catches every Exception and then opens done, so the
     * wait ends once the task has run.
     */
    private MAMServicesResponse awaitPendingRequest(String appId) {
        final PendingRequest appResourceRequest = getOrStartPendingRequest(appId);
        appResourceRequest.done.block();
        return appResourceRequest.response;
    }


    /**
     * Close this stream quietly (no exceptions)
     *
     * @param stream Stream to close
     */
    private static void closeQuietly(Closeable stream) {
        // Null-tolerant, so callers can close a body or stream that was never obtained. An
        // IOException on close is logged at debug level and swallowed, so cleanup in a finally
        // block cannot replace an exception already being thrown.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ex) {
                logger.debug1("Exception thrown closing stream", ex);
            }// try/catch close stream
        }
    }

    /**
     * Get an instance of this class.
     *
     * @param context           the application context
     * @param environmentConfig the server FQDN
     * @return the instance
     * @throws MAMServicesException on error
     */
    public static synchronized MAMServices getInstance(Context context, String environmentConfig) throws MAMServicesException {
        // Only the first call with no instance uses the context and environmentConfig. Later calls
        // return the existing instance and ignore both arguments, even a different server FQDN.
        if (instance == null) {
            // make sure we have the application context
            if (!(context instanceof Application) && context.getApplicationContext() != null) {
                // The application context replaces the given one unless that one is already the
                // Application, so the long-lived singleton holds no Activity or Service.
                context = context.getApplicationContext();
            }

            // CoreSdk is initialized before any state is loaded.
            CoreSdk.initialize(context);

            logger.info("MAMServices.getInstance() creating new instance");
            MAMServicesImpl newInstance = new MAMServicesImpl();
            logVersion();

            // Each new instance starts with its own OkHttpClient wrapped in a
            // NetworkServicesClient; setOkHttpClient or setNetworkServicesClient can replace it
            // afterwards.
            NetworkServicesClient networkServicesClient = new NetworkServicesClient(new OkHttpClient());
            newInstance.networkServicesClient = networkServicesClient;

            newInstance.context = context;
            newInstance.packageName = context.getPackageName();
            // Runs while enrollmentConfig is still the default object from the field initializer,
            // so what it mainly restores is the persisted MamServicesState. The enrollment config
            // loaded below then replaces that default object.
            newInstance.syncState(context);

            // load the saved state of our app
            AppState appState = ConfigAPI.getInstance().getAppState(context);
            // When no app state is saved, the new AppState from the field initializer is kept.
            if (appState != null) {
                newInstance.appState = appState;
            }

            // look for a previously enrolled account and environment
            EnrollmentConfig enrollmentConfig = EnrollmentConfig.load(context);
            if (enrollmentConfig != null) {
                logger.detail("Loaded EnrollmentConfig = " + enrollmentConfig.toString());
                newInstance.enrollmentConfig = enrollmentConfig;
                // A mismatch between the requested server and the enrolled one is only logged, and
                // only when an enrolled server is recorded; the loaded config is kept either way.
                // environmentConfig must be non-null, since equals is called on it.
                if (!environmentConfig.equals(enrollmentConfig.getServerFQDN())) {
                    String enrolledServer = enrollmentConfig.getServerFQDN();
                    if (enrolledServer != null && enrolledServer.length() > 0)
                        logger.warning("MAMServices initialized with different server than enrolled with:" + environmentConfig + " vs " + enrollmentConfig.getServerFQDN());
                }

                // tell SecureStorageProvider we have resource info.
                SecureStorageProvider.pushResourceList(context, enrollmentConfig.getResources());

                // Without a stored app resource ID, the saved list is searched for this package.
                // With one, setAppResourceFromList only refreshes the saved policies when the list
                // is newer than them.
                if (newInstance.appState.getAppResourceId() == null || newInstance.appState.getAppResourceId().length() == 0) {
                    // do a quick check for our app's resource id
                    if (newInstance.searchAppResource(newInstance.enrollmentConfig.getResources(),
                            newInstance.enrollmentConfig.getResourcesAcquiredTime())) {
                        logger.info("Found app resource id in list of published apps");
                    }
                } else {
                    newInstance.setAppResourceFromList(newInstance.enrollmentConfig.getResources(), newInstance.enrollmentConfig.getResourcesAcquiredTime());
                }
            }//previous enrollment config found?

            // Created and initialized with the requested server before initialize, which calls
            // createDeviceToken on it.
            newInstance.deviceTokenService = new DeviceTokenService(context, "DeviceRegistrationServiceV1");
            newInstance.deviceTokenService.initialize(environmentConfig);

            // An app that is not published is logged, but instance creation continues.
            if (!AppUtils.isPublishedApp(context, newInstance.packageName, newInstance.enrollmentConfig.getResources())) {
                logger.critical("This app is not a published app, pkgname = " + newInstance.packageName);
            }
            // A user agent restored by syncState is kept; one is built only when missing.
            if (newInstance.state.userAgent == null) {
                newInstance.state.userAgent = UserAgentFactory.buildUserAgent(true);
            }

            // instance is assigned only after initialize succeeds, so a failure leaves no
            // half-built singleton behind.
            newInstance.initialize(context, environmentConfig);
            instance = newInstance;
        }//instance null?
        return instance;
    }

    //getInstance

    /**
     * Replace the shared MAMServices instance.
     *
     * @param mamService MAMServices instance
     */
    public static synchronized void setInstance(MAMServices mamService) {
        // Replaces the singleton without touching persisted data. While it is non-null,
        // getInstance returns it unchanged, so a different MAMServices implementation can be
        // supplied this way.
        instance = mamService;
    }

    /**
     * Parses the on-prem gateway authentication reply. Status handling comes first; then the body
     * is read as text and parsed as JSON by OnPremGatewayAuthenticationResponse. An empty body
     * returns a document whose cookie field is unset, and JSON or read errors become
     * MAMServicesException.
     */
    MAMServicesResponse parseAaacCookieResponse(NetworkServicesRequest request, Response response) {
        Logger log = logger;
        log.enter("createAAACCookieDoc", request, response);

        handleResponse(request,response);

        ResponseBody body = response.body();
        if (body == null) {
            log.critical("Invalid response from getAAACCookieFromServer request.");
            throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusNoResponse);
        }
        MAMServicesResponse.AAACCookieDoc responseDoc = new MAMServicesResponse.AAACCookieDoc();

        try {
            byte[] bytes = body.bytes();
            if (bytes != null && bytes.length > 0) {
                // new String(bytes) decodes with the platform default charset.
                OnPremGatewayAuthenticationResponse onPremGatewayAuthenticationResponse = new OnPremGatewayAuthenticationResponse(new String(bytes));
                responseDoc.aaacCookie = onPremGatewayAuthenticationResponse.getAaacCookie();
            }
            log.exit("createAAACCookieDoc", responseDoc);
            return wrapResponse(responseDoc);
        } catch (IOException | JSONException ex) {
            log.critical("Exception thrown from get createAAACCookieDoc.", ex);
            throw new MAMServicesException(ex);
        } finally {
            // The body is closed in finally on every path, including the exception paths.
            closeQuietly(body);
        }
    }

    /**
     * Besides returning the server info document, this fills enrollmentConfig with client
     * properties, the appc URL string, the auth domain and the store URL. It also derives
     * state.workspaceAccountsUrl from the workspace FQDN, which getWorkspaceAccountsDocSync needs.
     */
    public MAMServicesResponse parseServerInfoResponse(NetworkServicesRequest request, Response response) {
        Logger log = logger;
        log.enter("createServerInfoDoc", request, response);

        handleResponse(request, response);

        ResponseBody body = response.body();
        if (body == null) {
            log.error("No response to getServerInfo request = " + request);
            throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusNoResponse);
        }

        InputStream stream = body.byteStream();
        try {
            ServerInfoDoc doc = ServerInfoParser.parse(stream);
            // This runs before the store URL setter, which derives the store URL from the
            // enrollment config's client properties, so the store URL is computed after this copy.
            doc.copyClientProperties(enrollmentConfig.getClientProperties());
            enrollmentConfig.setAppcUrlString(doc.getStringValue("appc_url"));
            enrollmentConfig.setAthenaAuthDomain(doc.getClientPropertyValue("athena.auth.domain"));
            enrollmentConfig.setCitrixStoreURLFromClientProperties();
            state.workspaceAccountsUrl = new URL("https://" + enrollmentConfig.getWorkspaceFQDN() + "/Citrix/Roaming/accounts");
            log.exit("createServerInfoDoc", doc);
            return wrapResponse(doc);
        } catch (Exception ex) {
            logger.error("Exception thrown from getServerInfo request = " + request, ex);
            throw new MAMServicesException(ex);
        } finally {
            closeQuietly(stream);
            closeQuietly(body);
        }
    }

    /**
     * Create the {@link DiscoveryDoc} from the response.
     *
     * @param request  Request used to get the Discovery Document
     * @param response Response with the Discovery Document
     * @return Document from the response
     * @throws MAMServicesException on error
     */
    public MAMServicesResponse createDiscoveryDoc(NetworkServicesRequest request, Response response) {
        // Parses the discovery XML and stores its endpoint service URL in enrollmentConfig.
        // Because new URL runs inside the try, a missing or malformed URL in the document fails
        // the whole call.
        Logger log = logger;
        log.enter("createDiscoveryDoc", request, response);

        handleResponse(request, response);

        ResponseBody body = response.body();
        if (body == null) {
            log.error("No response to getDiscovery request = " + request);
            throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusNoResponse);
        }

        InputStream stream = body.byteStream();
        try {
            DiscoveryDoc doc = DiscoveryDocParser.parse(stream);
            enrollmentConfig.setEndPointServicesUrl(new URL(doc.endPointServiceUrl));
            log.exit("createDiscoveryDoc", doc);
            return wrapResponse(doc);
        } catch (Exception ex) {
            logger.error("Exception thrown from getDiscovery request = " + request, ex);
            throw new MAMServicesException(ex);
        } finally {
            // The stream is closed before the body it came from; closing both does no harm,
            // because closeQuietly swallows any IOException.
            closeQuietly(stream);
            closeQuietly(body);
        }
    }
    //createDiscoveryDoc

    public MAMServicesResponse parseEndpointsResponse(NetworkServicesRequest request, Response response) {
        // Hands the parsed endpoints to enrollmentConfig.copyEndpoints; getServiceEndpointURL
        // later looks tags up in enrollmentConfig.getEndpoints().
        Logger log = logger;
        log.enter("createEndpointsDoc", request, response);

        handleResponse(request, response);

        ResponseBody body = response.body();
        if (body == null) {
            log.error("No response to getEndpoints request " + request);
            throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusNoResponse);
        }

        InputStream stream = body.byteStream();
        try {
            EndpointsDoc doc = EndpointsDocParser.parse(stream);
            enrollmentConfig.copyEndpoints(doc);
            log.exit("createEndpointsDoc", doc);
            return wrapResponse(doc);
        } catch (Exception ex) {
            logger.error("Exception thrown from getEndpoints request = " + request, ex);
            throw new MAMServicesException(ex);
        } finally {
            closeQuietly(stream);
            closeQuietly(body);
        }
    }

    /**
     * Only the OIDC settings are copied into enrollmentConfig, and only when the document has an
     * OIDC section; otherwise the previously stored values stay.
     */
    public MAMServicesResponse parseWorkspaceAccountsResponse(NetworkServicesRequest request, Response response) {
        Logger log = logger;
        log.enter("createWorkspaceAccountsDoc", request, response);

        handleResponse(request, response);

        ResponseBody body = response.body();
        if (body == null) {
            log.error("No response to get Workspace Accounts request = " + request);
            throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusNoResponse);
        }

        InputStream stream = body.byteStream();
        try {
            AccountsDoc doc = AccountsDocParser.parse(stream);
            AccountsDoc.OidcConfiguration oidcConfig = doc.getOidcConfiguration();
            if (oidcConfig != null) {
                enrollmentConfig.setOidcDiscoveryEndpoint(oidcConfig.getOidcDiscoveryEndpoint());
                enrollmentConfig.setOidcAthenaClientId(oidcConfig.getOidcAthenaClientId());
            }
            log.exit("createWorkspaceAccountsDoc", doc);
            return wrapResponse(doc);
        } catch (Exception ex) {
            logger.error("Exception thrown from get Workspace Accounts request = " + request, ex);
            throw new MAMServicesException(ex);
        } finally {
            closeQuietly(stream);
            closeQuietly(body);
        }
    }

    /**
     * Reads the device properties XML and fills the enrollment identity: the client name, the
     * server FQDN from state, the device name from the body, the device ID from the response
     * header and the device token that was sent in the request. A body without a device name, or a
     * response without the header, fails with the unexpected-response status.
     */
    public MAMServicesResponse parseRegisterDeviceResponse(NetworkServicesRequest request, Response response) {

        Logger log = logger;
        log.enter("createRegisteredDeviceDoc", request, response);

        handleResponse(request, response);

        ResponseBody body = response.body();
        if (body == null) {
            log.error("No response to register device request = " + request);
            throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusNoResponse);
        }

        InputStream stream = body.byteStream();
        // The XML is read inside the try block, so the finally block closes the stream even when
        // read fails.
        try {
            XmlDocument xdoc = XmlDocumentReader.read(stream);
            DevicePropertiesDoc doc = DevicePropertiesDoc.parse(xdoc.getDocument());

            // These setters run before the null check, so enrollmentConfig holds the new values
            // even when the check below throws.
            enrollmentConfig.setMamClientName("MAMServices");
            enrollmentConfig.setServerFQDN(state.serverFQDN);
            enrollmentConfig.setDeviceName(doc.getDeviceName());
            enrollmentConfig.setDeviceId(response.header("X-Citrix-Device-ID"));
            enrollmentConfig.setDeviceToken(request.getDeviceToken());

            if (enrollmentConfig.getDeviceName() == null ||
                    enrollmentConfig.getDeviceId() == null) {
                log.error("Unexpected response to Device Registration request = " + request);
                throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusErrorDeviceRegistrationUnexpectedResponse);
            }
            log.exit("createRegisteredDeviceDoc", enrollmentConfig);
            return wrapResponse(enrollmentConfig);
        } catch (XPathExpressionException ex) {
            logger.critical("XPathExpressionException from DevicePropertiesDoc request = " + request, ex);
            throw new MAMServicesException(ex);
        } finally {
            closeQuietly(stream);
            closeQuietly(body);
        }
    }

    /**
     * Unlike the other parse methods, the body is closed unread. On success the enrollment config
     * is cleared through onUnenroll, the device state becomes UNKNOWN, and the app state is reset
     * to unsubscribed with no resource ID; then both are persisted.
     */
    public MAMServicesResponse parseUnregisterResponse(NetworkServicesRequest request, Response response) {

        Logger log = logger;
        log.enter("createUnregisterResponse", request,response);

        handleResponse(request, response);
        closeQuietly(response.body());

        if (!response.isSuccessful()) {
            log.critical("Unexpected response to unregister device request = " + request);
            throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusErrorDeviceDeRegisterUnexpectedResponse);
        }

        // clear the enrollment config
        enrollmentConfig.onUnenroll();

        // no longer enrolled
        state.deviceState = MAMServices.DeviceState.UNKNOWN;

        // we are no longer active in any way (no longer subscribed)
        appState.setApplicationState(AppState.ApplicationState.UNKNOWN);
        // With the resource ID cleared, a later getInstance searches the saved list for this
        // package again instead of only refreshing policies.
        appState.setAppSubscriptionState(AppState.AppSubscriptionState.notSubscribed);
        appState.setAppResourceId(null);
        ConfigAPI.getInstance().putAppState(context, appState);

        // A failed save is only logged; the in-memory config is already cleared, and the call
        // still returns success.
        if (!enrollmentConfig.save(context)) {
            log.critical("Failed to save EnrollmentConfig after unregistering device");
        }

        log.exit("createUnregisterResponse",response);
        return wrapResponse(enrollmentConfig);
    }//createUnregisterResponse

    /**
     * Stamps the list with the current time, copies it into enrollmentConfig, saves the config and
     * then looks for this app's resource. A failed save or a missing app resource is logged, but
     * the document is still returned.
     */
    public MAMServicesResponse parseResourcesResponse(NetworkServicesRequest request, Response response) throws MAMServicesException {
        Logger log = logger;

        log.enter("createResourcesDoc", request, response);
        handleResponse(request,response);
        ResponseBody body = response.body();
        if (body == null) {
            log.error("No response to get Resources request = " + request);
            throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusNoResponse);
        }

        InputStream stream = null;
        try {
            stream = body.byteStream();
            ResourcesDoc doc = ResourcesDocParser.parse(stream);

            // save details of the list
            doc.setAcquired(System.currentTimeMillis());

            // save the resources list for the enrollment config
            enrollmentConfig.copyResources(doc);
            // Saved before the app resource search, so the list is persisted even if no resource
            // matches this package. The acquired time stamped above is the one findAppResource
            // copies into the policies.
            if (!enrollmentConfig.save(context)) {
                log.critical("Failed to save EnrollmentConfig after parsing resources");
            }
            // find the resource for this application
            if (!searchAppResource(doc.resources, doc.getAcquired())) {
                log.warning("Failed to copy app resource info");
            }
            log.exit("createResourcesDoc: " + doc.toString());
            return wrapResponse(doc);
        } catch (Exception ex) {
            // Any exception from parsing, copying or saving is logged at critical level and
            // rethrown wrapped.
            logger.critical("Exception thrown from get Resources request = " + request, ex);
            throw new MAMServicesException(ex);
        } finally {
            closeQuietly(stream);
            closeQuietly(body);
        }

    }//createResourcesDoc


    /**
     * Copies client properties into the enrollment config, sets FIPS mode and the store URL, and
     * stores the register and deregister URLs built by getDeviceRegistrationUrl with the /Register
     * and /DeRegister suffixes; registerDeviceSync and unregisterDeviceSync read these.
     */
    public MAMServicesResponse createAccountsDoc(NetworkServicesRequest request, Response response) {
        Logger log = logger;
        log.enter("createAccountsDoc", request, response);
        handleResponse(request, response);
        ResponseBody body = response.body();
        if (body == null) {
            log.error("No response to get Accounts request = " + request);
            throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusNoResponse);
        }

        InputStream stream = body.byteStream();
        try {
            AccountsDoc doc = AccountsDocParser.parse(stream);
            doc.copyClientProperties(enrollmentConfig.getClientProperties());
            // Only the text true, in any case, enables FIPS mode; null or any other value disables
            // it. The result is kept in both state and enrollmentConfig.
            state.enableFipsMode = "true".equalsIgnoreCase(doc.getEnableFipsMode());
            enrollmentConfig.setEnableFIPSMode(state.enableFipsMode);
            enrollmentConfig.setCitrixStoreURLFromClientProperties();
            enrollmentConfig.setDeviceRegistrationUrl(doc.getDeviceRegistrationUrl("/Register"));
            enrollmentConfig.setDeviceDeregistrationUrl(doc.getDeviceRegistrationUrl("/DeRegister"));
            log.exit("createAccountsDoc", doc);
            return wrapResponse(doc);
        } catch (Exception ex) {
            logger.error("Exception thrown from get Accounts request = " + request, ex);
            throw new MAMServicesException(ex);
        } finally {
            closeQuietly(stream);
            closeQuietly(body);
        }
    }//createAccountsDoc


    /**
     * The body is discarded unread. The check time is updated only after handleResponse has
     * accepted the status, so a failed check leaves getLastDeviceCheckTime unchanged. The response
     * wraps null along with the current app and device state.
     */
    public MAMServicesResponse parseDeviceCheckResponse(NetworkServicesRequest request, Response response) {
        handleResponse(request, response);
        closeQuietly(response.body());
        state.lastDeviceCheckTime = System.currentTimeMillis();
        return wrapResponse(null);
    }

    /**
     * The ticket is the raw response body as a string; an empty body leaves the ticket field unset
     * rather than holding an empty string.
     */
    public MAMServicesResponse parseSTATicketResponse(NetworkServicesRequest request, Response response) {
        Logger log = logger;
        log.enter("createSTATicket", request, response);

        handleResponse(request, response);

        ResponseBody body = response.body();
        if (body == null) {
            log.error("No response to get STATicketDoc request = " + request);
            throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusNoResponse);
        }
        MAMServicesResponse.STATicketDoc staTicket = new MAMServicesResponse.STATicketDoc();

        try {
            byte[] bytes = body.bytes();
            if (bytes != null && bytes.length > 0) {
                staTicket.staTicket = new String(bytes);
            }
            log.exit("createSTATicket", staTicket);
            return wrapResponse(staTicket);
        } catch (IOException ex) {
            logger.critical("IOException thrown from get STATicketDoc request = " + request, ex);
            throw new MAMServicesException(ex);
        } finally {
            closeQuietly(body);
        }
    }


    /**
     * The connector data is passed on as raw bytes without parsing; body.bytes reads the whole
     * body into memory.
     */
    public MAMServicesResponse parseSharefileConnectorResponse(NetworkServicesRequest request, Response response) {
        Logger log = logger;
        log.enter("createSharefileConnectorDoc", request, response);
        handleResponse(request, response);
        ResponseBody body = response.body();
        if (body == null) {
            log.error("No response to get SharefileConnector request = " + request);
            throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusNoResponse);
        }
        MAMServicesResponse.SharefileConnectorDoc connector = new MAMServicesResponse.SharefileConnectorDoc();

        try {
            connector.blob = body.bytes();

            log.exit("createSharefileConnectorDoc", connector);
            return wrapResponse(connector);
        } catch (IOException ex) {
            logger.error("IOException thrown from get SharefileConnector request = " + request, ex);
            throw new MAMServicesException(ex);
        } finally {
            closeQuietly(body);
        }
    }


    /**
     * As with the connector parse, the token response body is kept as a raw byte blob.
     */
    public MAMServicesResponse parseSharefileTokenResponse(NetworkServicesRequest request, Response response) {
        Logger log = logger;
        log.enter("createSharefileTokenDoc", request, response);

        handleResponse(request, response);

        ResponseBody body = response.body();
        if (body == null) {
            log.error("No response to get SharefileToken request = " + request);
            throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusNoResponse);
        }
        MAMServicesResponse.SharefileTokenDoc sharefileToken = new MAMServicesResponse.SharefileTokenDoc();

        try {
            sharefileToken.blob = body.bytes();
            log.exit("createSharefileTokenDoc", sharefileToken);
            return wrapResponse(sharefileToken);
        } catch (IOException ex) {
            logger.critical("IOException thrown from get SharefileToken request = " + request, ex);
            throw new MAMServicesException(ex);
        } finally {
            closeQuietly(body);
        }
    }


    /**
     * Parse the policies of this app from the server response.
     *
     * @param request    The request that received this response
     * @param okResponse Incoming okResponse from Server
     */

    public MAMServicesResponse parsePoliciesResponse(NetworkServicesRequest request, Response okResponse) {
        // Parses the policy bytes with Policies.parse and stamps them with the current time, not a
        // resource-list time. The whole body is logged at debug7 before parsing.
        Logger log = logger;
        log.enter("createPoliciesDoc", request, okResponse);

        handleResponse(request, okResponse);

        ResponseBody body = okResponse.body();
        if (body == null) {
            log.error("No response to get Policies request = " + request);
            throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusNoResponse);
        }

        try {
            byte[] bytes = body.bytes();

            log.debug7("createPoliciesDoc: length=" + bytes.length + ", bytes=" + new String(bytes));

            Policies policies = new Policies();
            policies.parse(bytes);
            policies.setAcquired(System.currentTimeMillis());

            DateFormat simple = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
            Date dt = new Date(policies.getExpiration());
            log.info("Policies refreshed: expiration=" + simple.format(dt) + ", " + policies.toString());

            log.exit("createPoliciesDoc", policies);
            return wrapResponse(policies);
        } catch (IOException ex) {
            logger.error("IOException thrown from get Policies request = " + request, ex);
            throw new MAMServicesException(ex);
        } finally {
            closeQuietly(body);
        }
    }


    /**
     * Common gate for every parse method. It throws for a null response, turns a 401 into an
     * auth-challenge exception and any other non-success into a status exception, closing the body
     * first in both cases. On success it records the device ID, device state and app state from
     * response headers.
     */
    public void handleResponse(NetworkServicesRequest request, Response response) {
        Logger log = logger;

        log.enter("handleResponse", request, response);

        if (response == null) {
            log.error("No response to request = " + request);
            throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusNoResponse);
        }

        // check the status of the call
        MAMServicesException.AsyncTaskStatus status = toAsyncTaskStatus(response);
        // The auth-challenge exception carries, in this order, the request URL, the enrolled store
        // URL, the service URL and the WWW-Authenticate header value.
        if (status == MAMServicesException.AsyncTaskStatus.StatusErrorUnAuthorizedTokenResponse) {
            log.warning("AuthChallenge received to request = " + request);
            // The body is closed before throwing, because no parse method reads it once this
            // exception escapes.
            closeQuietly(response.body());
            throw new MAMServicesException(status, request.getUrl(), enrollmentConfig.getCitrixStoreURL(),
                    request.getServiceUrl(), response.header("WWW-Authenticate"));
        }

        if (status != MAMServicesException.AsyncTaskStatus.StatusSuccess) {
            log.warning("Failed request = " + request + " with status = " + status);
            closeQuietly(response.body());
            throw new MAMServicesException(status);
        }

        // keep track of deviceId
        String deviceId = response.header("X-Citrix-Device-ID");
        // The enrolled device ID follows whatever the server last sent; a response without the
        // header leaves it unchanged.
        if (deviceId != null)
            enrollmentConfig.setDeviceId(deviceId);

        // watch for the DeviceState (a missing header counts as ok)
        String headerDeviceState = response.header("X-Citrix-Device-State");
        // A missing header or ok gives OK, wipe and lock give their own states, and any other
        // value gives UNKNOWN; matching ignores case. Example: WIPE gives WIPE, while an empty
        // string gives UNKNOWN.
        if (headerDeviceState == null || "ok".equalsIgnoreCase(headerDeviceState)) {
            state.deviceState = MAMServices.DeviceState.OK;
        } else if ("wipe".equalsIgnoreCase(headerDeviceState)) {
            log.warning("DeviceState from header = wipe");
            state.deviceState = MAMServices.DeviceState.WIPE;
        } else if ("lock".equalsIgnoreCase(headerDeviceState)) {
            log.warning("DeviceState from header = lock");
            state.deviceState = MAMServices.DeviceState.LOCK;
        } else {
            state.deviceState = MAMServices.DeviceState.UNKNOWN;
        }

        // watch for the AppState
        String headerAppState = response.header("X-Citrix-App-State");
        // Without the header, the app state is neither changed nor saved. enable or enabled give
        // ENABLED, disabled gives DISABLED and NotFound gives NOT_FOUND, ignoring case. Any other
        // value leaves the state as it was but still saves it.
        if (headerAppState != null) {
            if ("enable".equalsIgnoreCase(headerAppState) || "enabled".equalsIgnoreCase(headerAppState)) {
                // The warning is logged only on a change into ENABLED, so repeated enabled headers
                // produce no log.
                if (appState.getApplicationState() != AppState.ApplicationState.ENABLED) {
                    log.warning("AppState from header = enabled");
                }
                appState.setApplicationState(AppState.ApplicationState.ENABLED);
            } else if ("disabled".equalsIgnoreCase(headerAppState)) {
                log.warning("AppState from header = disabled");
                appState.setApplicationState(AppState.ApplicationState.DISABLED);
            } else if ("NotFound".equalsIgnoreCase(headerAppState)) {
                log.warning("AppState from header = NotFound");
                appState.setApplicationState(AppState.ApplicationState.NOT_FOUND);
            }
            ConfigAPI.getInstance().putAppState(context, appState);
        }
      log.exit("handleResponse");
    }   //handleResponse


    /**
     * Every successful result carries the app state and device state as they stand after
     * handleResponse, so callers see the header-driven changes made by that same response.
     */
    private MAMServicesResponse wrapResponse(Object obj) {
        MAMServicesResponse response = new MAMServicesResponse(obj);
        response.setAppState(appState);
        response.setDeviceState(state.deviceState);
        return response;
    }


    /**
     * isSuccessful covers codes 200 to 299. 400, 401, 403, 404, 405, 408 and 500 to 504 each map
     * to their own status, and anything else, such as 302, 409 or 429, becomes StatusErrorOther.
     * Only 401 leads to the auth-challenge path in handleResponse.
     */
    public MAMServicesException.AsyncTaskStatus toAsyncTaskStatus(Response okResponse) {
        Logger log = logger;
        log.enter("getOkResponseStatus");

        MAMServicesException.AsyncTaskStatus status;

        if (okResponse.isSuccessful()) {
            status = MAMServicesException.AsyncTaskStatus.StatusSuccess;
        } else {
            switch (okResponse.code()) {
                case 400:
                    status = MAMServicesException.AsyncTaskStatus.StatusErrorHttpBadRequest;
                    break;

                case 401:
                    status = MAMServicesException.AsyncTaskStatus.StatusErrorUnAuthorizedTokenResponse;
                    break;

                case 403:
                    status = MAMServicesException.AsyncTaskStatus.StatusErrorForbidden;
                    break;

                case 404:
                    status = MAMServicesException.AsyncTaskStatus.StatusDeliveryServicesErrorNotFound;
                    break;

                case 405:
                    status = MAMServicesException.AsyncTaskStatus.StatusErrorMethodNotAllowed;
                    break;

                case 408:
                    status = MAMServicesException.AsyncTaskStatus.StatusErrorHttpRequestTimeout;
                    break;

                case 500:
                    status = MAMServicesException.AsyncTaskStatus.StatusErrorInternalServerError;
                    break;

                case 501:
                    status = MAMServicesException.AsyncTaskStatus.StatusErrorNotImplemented;
                    break;

                case 502:
                    status = MAMServicesException.AsyncTaskStatus.StatusErrorBadGateway;
                    break;

                case 503:
                    status = MAMServicesException.AsyncTaskStatus.StatusErrorServiceUnavailable;
                    break;

                case 504:
                    status = MAMServicesException.AsyncTaskStatus.StatusErrorGatewayTimeout;
                    break;

                default:
                    status = MAMServicesException.AsyncTaskStatus.StatusErrorOther;
                    break;

            }
        }
        log.exit("getOkResponseStatus", status.name());
        return status;
    }//getOkResponseStatus


    /**
     * Only refreshes policies for the resource whose ID equals the stored app resource ID. Unlike
     * findAppResource, it does not check package name or signature, and it does nothing for a null
     * or empty list.
     */
    public void setAppResourceFromList(List<Resource> resourceList, long acquired_msec) {
        if (packageName == null)
            logger.warning("Failed to find app resource id for null package name");
        else if ((resourceList != null) && !resourceList.isEmpty()) {
            for (Resource res : resourceList) {
                if (applyAppResource(res, acquired_msec))
                    break;
            }
        }
    }

    /**
     * Returns true only when the ID matches and the list is newer than the saved policies. A match
     * whose list is not newer returns false, so the caller's loop goes on over the remaining
     * resources.
     */
    private boolean applyAppResource(Resource res, long acquired_msec) {
        // do we already have an application resource id match?
        String id = res.id;
        if (id == null || !id.equals(appState.getAppResourceId()))
            return false;
        // do we need to refresh the policy?
        if (!needsPolicyRefresh(acquired_msec))
            return false;

        // save the policies for later use
        Policies policies = res.getPolicies();
        policies.setAcquired(acquired_msec);
        DateFormat simple = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        Date dt = new Date(policies.getExpiration());
        logger.info("Policies updated: expiration=" + simple.format(dt) + ", " + policies.toString());
        // A failed save is logged, and true is still returned, so the loop stops anyway.
        if (!ConfigAPI.getInstance().putPolicies(context, policies))
            logger.warning("Failed to save new policies");
        return true;
    }

    /**
     * Refresh when nothing is saved or the saved policies were acquired strictly earlier. Example:
     * saved at 1000 and list at 2000 refreshes; saved at 2000 and list at 2000 does not; saved at
     * 3000 and list at 2000 does not.
     */
    private boolean needsPolicyRefresh(long acquired_msec) {
        Policies savedPolicies = ConfigAPI.getInstance().getPolicies(context);
        if (savedPolicies == null) {
            return true;
        }

        if (savedPolicies.getAcquired() < acquired_msec) {
            return true;
        }
        return false;
    }



    //
    // public methods
    //
    /**
     * Save any state and resources to permanent storage.
     *
     * @param context Application context.
     * @return true if success, false otherwise.
     */
    @Override
    public boolean pushState(Context context) {
        // Persists only MamServicesState; the enrollment config and app state are saved by their
        // own code paths.
        return state.save(context);
    }

    @Override
    public boolean syncState(Context context) {
        // Returns true only when a saved MamServicesState was found, in which case that object
        // replaces the in-memory state whole, including the user agent, URLs and device state.
        boolean result = false;
        MamServicesState other = MamServicesState.load(context);
        if (other != null) {
            result = true;
            state = other;
        }

        EnrollmentConfig other2 = EnrollmentConfig.load(context);
        if (other2 != null) {
            // Resources from the saved enrollment config are adopted only when their acquired time
            // is strictly newer than the in-memory list, and then the matching app resource may
            // refresh policies. No other field of the saved config is taken over here.
            if (other2.getResourcesAcquiredTime() > enrollmentConfig.getResourcesAcquiredTime()) {
                enrollmentConfig.setResources(other2.getResources());
                enrollmentConfig.setResourcesAcquiredTime(other2.getResourcesAcquiredTime());
                setAppResourceFromList(enrollmentConfig.getResources(), enrollmentConfig.getResourcesAcquiredTime());
            }
        }
        logger.exit("syncState", other);
        return result;
    }

    /**
     * MAMServices API: wait for asynchronous methods to be ready to run.
     *
     * @param timeout Timeout in milliseconds
     * @return always true
     */
    @Override
    public boolean waitForAsyncAvailability(long timeout) {
        // The timeout is ignored and nothing waits; requests are queued on the executor whenever
        // they are made.
        return true;
    }

    /**
     * The public request methods share this shape. A null callback runs the Sync method on the
     * calling thread, returns its response and lets MAMServicesException propagate. A callback
     * submits an Async wrapper to the cached executor and returns null, and the outcome arrives
     * only through onComplete. Here deviceId is used only for logging.
     */
    @Override
    public MAMServicesResponse getResourcesDoc(String secondaryToken, String deviceId, MAMServicesCallback callback)
            throws MAMServicesException {
        MAMServicesResponse services;
        if (callback == null) {
            services = getResourcesDocSync(secondaryToken);
        } else {
            Logger log = logger;
            log.enter("getResourcesDoc async", deviceId);
            services = null;
            // The async path goes through the pending-request map keyed by secondary token, so
            // simultaneous callback requests share one fetch; the synchronous path above does not.
            executor.submit(() -> getResourcesDocAsync(callback, secondaryToken));
            log.exit("getResourcesDoc async");
        }
        return services;
    }

    @Override
    public MAMServicesResponse registerDevice(String secondaryToken, String deviceToken, MAMServicesCallback callback)
            throws MAMServicesException {

        MAMServicesResponse services;
        if (callback == null) {
            services = registerDeviceSync(secondaryToken,deviceToken);
        } else {
            Logger log = logger;
            log.enter("registerDevice async", deviceToken);
            // A copy made only for the lambda, since deviceToken is already effectively final; the
            // async path sends it as the device token.
            final String deviceId2 = deviceToken;
            services = null;
            executor.submit(() -> registerDeviceAsync(callback,secondaryToken,deviceId2));
            log.exit("registerDevice async");
        }
        return services;
    }//registerDevice

    @Override
    public MAMServicesResponse unregisterDevice(String secondaryToken, String deviceId, MAMServicesCallback callback)
            throws MAMServicesException {

        MAMServicesResponse services;
        if (callback == null) {
            services = unregisterDeviceSync(secondaryToken,deviceId);
        } else {
            Logger log = logger;
            log.enter("unregisterDevice async", deviceId);
            final String deviceId2 = deviceId;
            services = null;
            executor.submit(() -> unregisterDeviceAsync(callback,secondaryToken,deviceId2));
            log.exit("unregisterDevice async");
        }
        return services;
    }//unregisterDevice

    @Override
    public MAMServicesResponse getEndpointsDoc(String secondaryToken, MAMServicesCallback callback)
            throws MAMServicesException {

        MAMServicesResponse services;
        if (callback == null) {
            services = getEndpointsDocSync(secondaryToken);
        } else {
            Logger log = logger;
            log.enter("getEndpointsDoc async");
            services = null;
            executor.submit(() -> getEndpointsDocAsync(callback,secondaryToken));
            log.exit("getEndpointsDoc async");
        }
        return services;
    }//getEndpointsDoc


    @Override
    public MAMServicesResponse getDeviceCheck(String secondaryToken, String deviceToken, String deviceId, MAMServicesCallback callback)
            throws MAMServicesException {

        MAMServicesResponse services;
        if (callback == null) {
            services = getDeviceCheckSync(secondaryToken,deviceToken,deviceId);
        } else {
            Logger log = logger;
            log.enter("getDeviceCheck async",deviceId);
            services = null;
            executor.submit(() -> getDeviceCheckAsync(callback,secondaryToken, deviceToken, deviceId));
            log.exit("getDeviceCheck async");
        }
        return services;
    }//getDeviceCheck


    @Override
    public MAMServicesResponse getSTATicket(String secondaryToken, String deviceToken, String appId, MAMServicesCallback callback)
            throws MAMServicesException {
        MAMServicesResponse doc;
        if (callback == null) {
            doc =  getSTATicketSync(secondaryToken,deviceToken,appId);
        } else {
            Logger log = logger;
            log.enter("getSTATicket async");
            doc = null;
            executor.submit(() -> getSTATicketAsync(callback,secondaryToken, deviceToken, appId));
            log.exit("getSTATicket async");
        }
        return doc;
    }//getSTATicket


    @Override
    public MAMServicesResponse getPoliciesDoc(String secondaryToken, String deviceId, String appId, MAMServicesCallback callback)
            throws MAMServicesException {

        MAMServicesResponse doc;
        if (callback == null) {
            doc = getPoliciesDocSync(secondaryToken, deviceId, appId);
        } else {
            Logger log = logger;
            log.enter("getPoliciesDoc async", deviceId, appId);
            doc = null;
            executor.submit(() -> getPoliciesDocAsync(callback, secondaryToken, deviceId, appId));
            log.exit("getPoliciesDoc async");
        }
        return doc;
    }//getPoliciesDoc


    @Override
    public MAMServicesResponse getSharefileToken(String secondaryToken, String sharefileDeviceId, MAMServicesCallback callback)
            throws MAMServicesException {

        MAMServicesResponse doc;
        if (callback == null) {
            doc =  getSharefileTokenSync(secondaryToken,sharefileDeviceId);
        } else {
            Logger log = logger;
            log.enter("getSharefileToken async");
            doc = null;
            executor.submit(() -> getSharefileTokenAsync(callback,secondaryToken, sharefileDeviceId));
            log.exit("getSharefileToken");
        }
        return doc;
    }


    @Override
    public MAMServicesResponse getSharefileConnector(String secondaryToken, String deviceId, String appId, MAMServicesCallback callback)
            throws MAMServicesException {

        MAMServicesResponse doc;
        if (callback == null) {
            doc =  getSharefileConnectorSync(secondaryToken,deviceId,appId);
        } else {
            Logger log = logger;
            log.enter("getSharefileConnector async");
            doc = null;
            executor.submit(() -> getSharefileConnectorAsync(callback,secondaryToken, deviceId, appId));
            log.exit("getSharefileConnector async");
        }
        return doc;
    }


    @Override
    public NetworkServicesClient getNetworkServicesClient() {
        return networkServicesClient;
    }

    @Override
    public void setNetworkServicesClient(NetworkServicesClient networkServicesClient) {
        this.networkServicesClient = networkServicesClient;
    }

    /**
     * Get the URL of the endpoint with this tag.
     *
     * @param tag String name of the endpoint
     * @return URL of the endpoint
     * @throws MAMServicesException on error
     */
    @Override
    public URL getServiceEndpointURL(String tag) throws MAMServicesException {
        Logger log = logger;
        log.enter("getServiceEndpointURL", tag);

        // Looks the tag up in enrollmentConfig's endpoint map. An unknown tag is reported as
        // service unavailable, not as not found.
        URL result = enrollmentConfig.getEndpoints().get(tag);
        if (result == null) {
            log.error("Endpoint " + tag + " does not exist in DiscoveryDoc");
            throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusErrorServiceUnavailable);
        }

        log.exit("getServiceEndpointURL", tag, result);
        return result;
    }

    @Override
    public MAMServicesResponse getAccountsDoc(String secondaryToken, MAMServicesCallback callback) {
        MAMServicesResponse services;
        if (callback == null) {
            services = getAccountsDocSync(secondaryToken);
        } else {
            Logger log = logger;
            log.enter("getAccountsDoc async");
            services = null;
            executor.submit(() -> getAccountsDocAsync(callback,secondaryToken));
            log.exit("getAccountsDoc async");
        }
        return services;
    }

    @Override
    public MAMServicesResponse getWorkspaceAccountsDoc(String secondaryToken, MAMServicesCallback callback) {

        MAMServicesResponse services;
        if (callback == null) {
            services = getWorkspaceAccountsDocSync(secondaryToken);
        } else {
            Logger log = logger;
            log.enter("getWorkspaceAccountsDoc async");
            services = null;
            executor.submit(() -> getWorkspaceAccountsDocAsync(callback,secondaryToken));
            log.exit("getWorkspaceAccountsDoc async");
        }
        return services;
    }

    @Override
    public MAMServicesResponse getDiscoveryDoc(String secondaryToken, MAMServicesCallback callback)
            throws MAMServicesException {
        MAMServicesResponse services;
        if (callback == null) {
            services = getDiscoveryDocSync(secondaryToken);
        } else {
            Logger log = logger;
            log.enter("getDiscoveryDoc async");
            services = null;
            executor.submit(() -> getDiscoveryDocAsync(callback,secondaryToken));
            log.exit("getDiscoveryDoc async");
        }
        return services;
    }//getDiscoveryDoc

    /**
     * Get the time of the last device check.
     */
    @Override
    public long getLastDeviceCheckTime() {
        return state.lastDeviceCheckTime;
    }

    /**
     * Get the Server FQDN
     */
    @Override
    public String getServerFQDN() {
        return state.serverFQDN;
    }


    /**
     * Get the User Agent
     */
    @Override
    public String getUserAgent() {
        return state.userAgent;
    }

    /**
     * Set the User Agent
     */
    @Override
    public void setUserAgent(String userAgent) {
        state.userAgent = userAgent;
    }

    @Override
    public OkHttpClient getOkHttpClient() {
        // Delegates to the wrapper, so this reflects whichever NetworkServicesClient is current.
        return networkServicesClient.getOkHttpClient();
    }

    @Override
    public void setOkHttpClient(OkHttpClient client) {
        logger.debug1("setOkHttpClient");
        // Changes the HTTP client inside the current wrapper; a wrapper set later through
        // setNetworkServicesClient does not receive this client.
        networkServicesClient.setOkHttpClient(client);
    }

    /**
     * Get the application state.
     *
     * @return AppState of this application
     */
    @Override
    public AppState getAppState() {
        // Returns the AppState object that handleResponse and the parse methods update.
        return appState;
    }


    @Override
    public EnrollmentConfig getEnrollmentConfig() {
        // The same config object that requests read and parse methods write, so changes a caller
        // makes to it affect later requests.
        return enrollmentConfig;
    }

    /**
     * SDK API: Get the current observed device state.
     *
     * @return The DeviceState value, see {@link DeviceState}
     */
    @Override
    public DeviceState getDeviceState() {
        // Reflects the device state header of the most recent accepted response, UNKNOWN after
        // unregistering, or whatever a loaded MamServicesState held.
        return state.deviceState;
    }


    @Override
    public MAMServicesResponse getServerInfoDoc(String secondaryToken, MAMServicesCallback callback) {
        MAMServicesResponse services;
        if (callback == null) {
            services = getServerInfoDocSync(secondaryToken);
        } else {
            Logger log = logger;
            log.enter("getServerInfoDoc async");
            services = null;
            executor.submit(() -> getServerInfoDocAsync(secondaryToken, callback));
            log.exit("getServerInfoDoc async");
        }
        return services;
    }


    @Override
    public MAMServicesResponse authenticateToOnPremNetscaler(String secondaryToken, final String onPremNetscalerGatewayUrl, MAMServicesCallback callback) {
        // Same dispatch as the other public methods, but without enter and exit logging here.
        if (callback == null) {
            return authenticateToOnPremNetscalerSync(secondaryToken, onPremNetscalerGatewayUrl);
        } else {
            executor.submit(() -> authenticateToOnPremNetscalerAsync(secondaryToken, onPremNetscalerGatewayUrl, callback));
            return null;
        }
    }

    /**
     * Any MAMServicesException, auth challenge included, becomes the callback's error response
     * without being logged.
     */
    private void authenticateToOnPremNetscalerAsync(String secondaryToken, final String onPremNetscalerGatewayUrl,  MAMServicesCallback callback) {
        logger.enter("authenticateToOnPremNetscaler async");
        MAMServicesResponse services;
        try {
            services = authenticateToOnPremNetscalerSync(secondaryToken,onPremNetscalerGatewayUrl);
        } catch (MAMServicesException e) {
            services = new MAMServicesResponse(e);
        }
        callback.onComplete(services);
        logger.exit("authenticateToOnPremNetscaler async");
    }//authenticateToOnPremNetscalerAsync


    @Override
    public MAMServicesResponse enroll(Context context, String config, String deviceToken, MAMServicesCallback callback)
            throws MAMServicesException {
        // The synchronous path is built on the asynchronous one: enrollSync calls back into this
        // method with its own callback.
        MAMServicesResponse result = null;

        if (callback == null) {
            result = enrollSync(context, config, deviceToken);
        } else {
            // The config string travels under the name token and becomes EnrollmentArgs.token in
            // enrollAsync.
            final String token = config;
            executor.submit(() -> enrollAsync(token, context, deviceToken, callback));
        }
        return result;
    }//enroll

    /**
     * Turns the callback API into a blocking call by opening a ConditionVariable in onComplete.
     * block has no timeout, so it returns only once something invokes that callback. Progress
     * updates are ignored.
     */
    private MAMServicesResponse enrollSync(Context context, String config, String deviceToken) {
        Logger log = logger;
        log.enter("enroll");
        final ConditionVariable done = new ConditionVariable();

        enroll(context, config, deviceToken, new MAMServicesCallback() {
            @Override
            public void onProgressUpdate(EnrollmentProgress progress) {
            }//progress

            @Override
            public void onComplete(MAMServicesResponse result) {
                // Runs on whatever thread completes the enrollment, then releases the blocked
                // caller.
                lastResponse = result;
                done.open();
            }
        });//MAMServiceCallback

        done.block();
        log.exit("enroll", lastResponse);
        return lastResponse;
    }


    private void enrollAsync(String config, Context context, String deviceToken, MAMServicesCallback callback) {
        Logger log = logger;
        log.enter("enroll async");

        EnrollmentArgs args = new EnrollmentArgs();
        args.token = config;
        args.context = context;
        args.deviceToken = deviceToken;
        args.callback = callback;
        // The enrollment work goes to EnrollmentAsyncTask with this instance and the bundled
        // arguments, the caller's callback among them; enrollAsync returns as soon as execute
        // does.
        new EnrollmentAsyncTask(this).execute(new EnrollmentArgs[]{args});
        log.exit("enroll async");
    }

    @Override
    public MAMServicesResponse unenroll(Context context, String secondaryToken, String deviceToken, MAMServicesCallback callback)
            throws MAMServicesException {

        // With a callback, the deviceToken argument is not used; unenrollAsync deregisters the
        // device ID stored in enrollmentConfig.
        MAMServicesResponse result = null;
        if (callback == null) {
            result = unenrollSync(context, secondaryToken, deviceToken);
        } else {
            executor.submit(() -> unenrollAsync(secondaryToken, context, callback));
        }
        return result;
    }//unenroll

    /**
     * Mirrors enrollSync: it re-enters unenroll with a one-off callback and blocks until that
     * callback stores the result in lastResponse.
     */
    private MAMServicesResponse unenrollSync(Context context, String secondaryToken, String deviceToken) {
        Logger log = logger;
        log.enter("unenroll");
        final ConditionVariable done = new ConditionVariable();

        unenroll(context, secondaryToken, deviceToken, new MAMServicesCallback() {
            @Override
            public void onProgressUpdate(EnrollmentProgress progress) {
            }//progress

            @Override
            public void onComplete(MAMServicesResponse result) {
                lastResponse = result;
                done.open();
            }
        });//MAMServiceCallback

        done.block();
        log.exit("unenroll", lastResponse);
        return lastResponse;
    }

    private void unenrollAsync(String secondaryToken, Context context, MAMServicesCallback callback) {
        logger.enter("unenroll async");
        MAMServicesResponse doc = null;
        try {

            // Deregisters the enrolled device ID. On success, parseUnregisterResponse has already
            // cleared and saved the enrollment config and app state.
            doc = unregisterDeviceSync(secondaryToken, enrollmentConfig.getDeviceId());

            // The services state is saved only after a successful deregistration, since a thrown
            // exception skips this line.
            state.save(context);


        } catch (MAMServicesException e) {
            // MAMServicesException failures are delivered as a response, so the callback still
            // fires and unenrollSync's wait ends.
            doc = new MAMServicesResponse(e);
        }
        callback.onComplete(doc);
        logger.exit("unenroll async");
    }//unenrollAsync


    /**
     * Register this device with the server.
     *
     * @param secondaryToken
     * @param deviceToken Device Token (optional)
     * @throws MAMServicesException on error
     */
    private MAMServicesResponse registerDeviceSync(String secondaryToken, String deviceToken) {
        // POSTs to the registration URL taken from the accounts document, requests the device
        // properties media type and sends the given device token, or the stored one when null. The
        // response parse fills in the enrolled device ID, name and token.
        Logger log = logger;
        log.enter("registerDevice", deviceToken);
        // Create the request object with any optional items
        NetworkServicesRequest request = NetworkServicesRequest.builder()
                .requestType(NetworkServicesRequest.RequestType.POST)
                .contentType("UTF-8")
                .url(enrollmentConfig.getDeviceRegistrationUrl())
                .userAgent(state.userAgent)
                .athenaAuthDomain(enrollmentConfig.getAthenaAuthDomain())
                .secondaryToken(secondaryToken)
                .deviceToken((deviceToken == null ? enrollmentConfig.getDeviceToken() : deviceToken))
                .accept("application/vnd.citrix.deviceproperties+xml")
                .build();
        // Sent through deviceTokenService rather than an EndpointService, using the URL set on the
        // request.
        Response response = deviceTokenService.sendRequest(this, networkServicesClient, request);
        MAMServicesResponse services = parseRegisterDeviceResponse(request,response);
        log.exit("registerDevice",services);
        return services;
    }

    /**
     * Unregister this device from the server.
     *
     * @param secondaryToken
     * @param deviceToken Device ID (optional, defaults to the one in EnrollmentConfig)
     * @throws MAMServicesException on error
     */
    private MAMServicesResponse unregisterDeviceSync(String secondaryToken, String deviceToken) {
        // Sends a GET to the deregistration URL from the accounts document; the argument, or the
        // enrolled device ID when it is null, fills the request's device ID.
        Logger log = logger;
        log.enter("unregisterDevice", deviceToken);
        // Create the request object with any optional items
        NetworkServicesRequest request = NetworkServicesRequest.builder()
                .requestType(NetworkServicesRequest.RequestType.GET)
                .accept("*/*")
                .url(enrollmentConfig.getDeviceDeregistrationUrl())
                .userAgent(state.userAgent)
                .athenaAuthDomain(enrollmentConfig.getAthenaAuthDomain())
                .secondaryToken(secondaryToken)
                .deviceId((deviceToken == null ? enrollmentConfig.getDeviceId() : deviceToken))
                .build();
        // Uses the service's separate deregister send method.
        Response response = deviceTokenService.sendDeregisterRequest(this, networkServicesClient, request);
        MAMServicesResponse services = parseUnregisterResponse(request,response);
        log.exit("unregisterDevice", services);
        return services;
    }

    /**
     * Guards findAppResource against a null package name and a null or empty list, and turns any
     * exception thrown while matching into a logged false, so callers such as getInstance and
     * parseResourcesResponse carry on.
     */
    protected boolean searchAppResource(List<Resource> resources, long acquired_msec) {
        boolean result = false;
        if (packageName == null)
            logger.warning("Failed to find app resource id for null package name");
        else if ((resources == null) || resources.isEmpty()) {
            logger.detail("Failed to find app resource id from missing or empty Resource list");
        } else {
            logger.detail("Searching " + resources.size() + " Resources for app resource id for " + packageName);

            // go through the publication list and save selected information
            try {
                result = findAppResource(resources, acquired_msec);
            } catch (Exception ex) {
                logger.warning("Exception copying app resource info", ex);
            }
            if (!result) {
                logger.detail("Failed to find app resource id in list of Resources");
            }
        }
        return result;
    }

    @Override
    @NonNull
    public String toString() {
        // Delegates to the state, so log lines such as the one in initialize print the services
        // state.
        return state.toString();
    }

    /**
     * A shared resources request; callers wait on {@link #done} for its response.
     */
    class PendingRequest implements Runnable {
        /**
         * Written once by run before done opens; waiters read it only after block returns.
         */
        MAMServicesResponse response = null;
        /**
         * Opened once and never closed, so a block call made after completion returns at once.
         */
        ConditionVariable done = new ConditionVariable();
        /**
         * The map key. getResourcesDocAsync supplies the secondary token, and run passes this
         * value to getResourcesDocSync as that token.
         */
        String appId;

        public PendingRequest(String appId) {
            this.appId = appId;
        }

        @Override
        public void run() {
            // Every Exception becomes an error response, so waiters receive a result rather than a
            // thrown exception; causes other than MAMServicesException are wrapped in one.
            try {
                response = getResourcesDocSync(appId);
            } catch (MAMServicesException ex) {
                response = new MAMServicesResponse(ex);
            } catch (Exception ex) {
                response = new MAMServicesResponse(new MAMServicesException(ex));
            }
            // Removal comes before opening, so by the time waiters wake, a new call with the same
            // key starts a fresh fetch.
            removePendingRequest(this);
            done.open();
        }
    }

}//MAMServicesImpl
