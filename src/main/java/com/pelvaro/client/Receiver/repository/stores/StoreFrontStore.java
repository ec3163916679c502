/*
 * Keeps the state of one store connection: the documents fetched for it (discovery, store
 * endpoints, identity-provider configuration and resource list), the URLs derived from them, the
 * signed-in user and a set of workflow flags. Most URI getters read the current document first and
 * then fall back to an explicit override, a cached URL string or a default. Setting a discovery,
 * store or IdP document also copies its endpoint URLs into a string cache through putUrl, so the
 * same getters can still answer from the cache when no document is loaded. Setting a resource
 * document picks the document-plugin link and pushes the new document to any current subscribers
 * of the document subject. Where an annotated service is present, its values take precedence over
 * the plain fields in several getters.
 */
package com.pelvaro.client.Receiver.repository.stores;

import android.text.TextUtils;

import app.credential.Credential;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.filters.FilterCollection;
import com.pelvaro.client.Receiver.repository.filters.IResourceFilter;
import com.pelvaro.client.Receiver.repository.stores.documents.AnnotatedService;
import com.pelvaro.client.Receiver.repository.stores.documents.CachedFileIndex;
import com.pelvaro.client.Receiver.repository.stores.documents.DiscoveryDocument;
import com.pelvaro.client.Receiver.repository.stores.documents.EndPointDocument;
import com.pelvaro.client.Receiver.repository.stores.documents.EventHubConfig;
import com.pelvaro.client.Receiver.repository.stores.documents.SFResourceDocument;
import com.pelvaro.client.Receiver.repository.stores.documents.ValueHolder;
import com.pelvaro.client.Receiver.repository.storage.SettingsStore;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.EspressoHelper;
import com.pelvaro.client.Receiver.util.UrlUtils;
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferences;
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper;

import io.reactivex.subjects.PublishSubject;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.featureflag.FeatureFlags;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class StoreFrontStore extends BaseStore {

    private static final String LOG_TAG = "CStoreFront";

    /**
     * Preference key for a semicolon-separated list of Android app ids; saveAndroidResourceList
     * only appends new ids to it and keeps the old ones.
     */
    private static final String ANDROID_RESOURCE_LIST = "android_resource_list";

    /**
     * Site URL that getSiteUrl returns when no override or store document supplies one, and the
     * value isDefaultStoreUrl compares the override against.
     */
    private static final String DEFAULT_URL = "https://www.pelvaro.com";

    private String domain;
    private String accountId;
    private String sessionToken;
    private String storeFrontVersion;
    private String webUrl;
    private String discoveryEndpoint;
    private String casServiceUrl;
    private String serviceSuffix;
    private Boolean useSecureConnection;
    private String displayAddress;
    private String appVersion;
    private String sessionHost;
    private String customerId;
    private String userLogin;
    private String serverName;
    /**
     * Set only by the annotated-service constructor; when present, its id, name, gateways and
     * several settings win over the matching fields in the getters below.
     */
    private AnnotatedService annotatedService;
    private Credential credentials;
    /**
     * Stays null rather than empty when a constructor gets no gateways, which lets getGateway fall
     * back to the discovery or annotated service's list.
     */
    private ArrayList<Gateway> gateways;
    private ArrayList<Beacon> beacons;
    private boolean debugMode = false;
    private boolean dirty;
    private boolean loggingEnabled = false;
    /**
     * Gateway supplied from outside through setGateway; getGateway prefers it when its host
     * matches one of the known gateways.
     */
    private Gateway receiverGateway = null;
    private boolean webUiReady = false;
    private boolean sessionActive = false;
    private boolean mandatoryStore = false;
    /**
     * Starts true; fetchCasToken and setCasTokenNeeded clear it once a token is loaded, the
     * feature is off or the store has no CAS service URI.
     */
    private boolean casTokenNeeded = true;
    private DiscoveryDocument discoveryDocument;
    private EndPointDocument storeDocument;
    private SFResourceDocument resourceDocument;
    /**
     * These flags are held in AtomicBoolean fields, so a value set on one thread is seen by
     * others; the accessors below use plain get and set.
     */
    private AtomicBoolean loginInProgress = new AtomicBoolean(false);
    private AtomicBoolean refreshing = new AtomicBoolean(false);
    private AtomicBoolean enumerating = new AtomicBoolean(false);
    private AtomicBoolean casValid = new AtomicBoolean(false);
    private final AtomicBoolean casTokenFetching = new AtomicBoolean(false);
    private boolean leaseEnabled = true;
    private boolean policyRefreshed = false;
    /**
     * Concurrent map, so it may be changed from several threads; like any ConcurrentHashMap it
     * rejects null keys and values.
     */
    private final Map<String, String> pendingInstalls = new ConcurrentHashMap<>();
    /**
     * These three overrides, when set, win over the URLs read from the store document in
     * getSiteUrl, getSiteUri and getRemoteUri.
     */
    private URL storeUrl = null;
    private URI storeUri = null;
    private URI alternateUri = null;
    private AtomicBoolean bypassCache = new AtomicBoolean(false);
    /**
     * Concurrent map of extra HTTP headers; a null key or value passed to putCustomHeader throws
     * NullPointerException.
     */
    private Map<String, String> customHeaders;
    /**
     * Hot subject: only observers subscribed at the time setResourceDocument runs receive the
     * document; later subscribers do not get earlier ones.
     */
    private PublishSubject<SFResourceDocument> documentSubject;
    private boolean cachedConfig;
    private String deviceId;
    private boolean mobileEnabled;
    private String sessionId;
    private EndPointDocument idpConfig;
    /**
     * Endpoint name to URL string; the getters use it as a fallback when the document that
     * normally supplies the URL is not loaded.
     */
    private final HashMap<String, String> urlMap;
    /**
     * Records each entry putUrl added or changed; this class only adds to it, and getChangedUrls
     * hands out the live map.
     */
    private final HashMap<String, String> changedUrls;
    private long lastSyncTime;
    private final Set<String> visitedEndpoints;
    /**
     * Null until the first resource document is set, then its isFull value.
     */
    private Boolean enumerationType;
    private ValueHolder casDocument;
    private CachedFileIndex sessionInfo;
    private boolean trustedHost;
    private IdpConfigurationWebViewType webViewType;
    private URL documentUrl;
    private String relayState;
    private boolean needsRefresh;



    /**
     * Filter set passed to filterResources by getFilteredResources.
     */
    private final FilterCollection resourceFilter;

    private boolean useDefaultUrl = true;

    @Override
    public void setGateway(Gateway gateway) {
        this.receiverGateway = gateway;
    }

    @Override
    public URL getServiceUrl() {
        return documentUrl;
    }

    @Override
    public List<Beacon> getBeacons() {
        return this.beacons;
    }

    @Override
    public List<Gateway> getGateways() {
        return this.gateways;
    }

    @Override
    public Gateway getGateway() {
        // Gateway list: the explicit one first, else the discovery service's, else the annotated
        // service's; it may still be null.
        List<Gateway> gatewayList = this.gateways;
        if (gatewayList == null) {
            if (this.discoveryDocument != null) {
                gatewayList = this.discoveryDocument.getService().getGateways();
            } else if (this.annotatedService != null) {
                gatewayList = this.annotatedService.getGateways();
            } else {
                gatewayList = null;
            }
        }
        // With no list at all, the receiver gateway is returned unchecked; with a list, it is
        // returned only when its host equals a listed host, ignoring case.
        if (this.receiverGateway != null) {
            if (gatewayList == null) {
                return this.receiverGateway;
            }
            // Prefer the receiver gateway when it is one of the known gateways
            for (Gateway current : gatewayList) {
                if (current.getUrl().getHost().equalsIgnoreCase(this.receiverGateway.getUrl().getHost())) {
                    AppLog.info(LOG_TAG, "Default gateway - receiver:" + this.receiverGateway);
                    return this.receiverGateway;
                }
            }
        }
        // Otherwise the first enabled gateway in list order is chosen, and null if none is enabled
        // or no list exists.
        if (gatewayList != null) {
            for (Gateway current : gatewayList) {
                if (current.isEnabled()) {
                    AppLog.info(LOG_TAG, "Default gateway from receiver URL:" + current);
                    return current;
                }
            }
        }
        return null;
    }

    @Override
    public String getKey() {

        String key = null;
        // Key precedence: discovery service id, then annotated service id, then the display name.
        if (discoveryDocument != null) {
            key = discoveryDocument.getService().getId();
        } else if (annotatedService != null) {
            key = annotatedService.getId();
        } else {
            key = getDisplayName();
        }
        return key;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    @Override
    public String getPath() {
        return this.accountId;
    }

    @Override
    public String getLocation() {
        return this.storeFrontVersion;
    }

    /**
     * Delegates to the three-argument constructor for the shared setup, then takes gateways and
     * beacons from the annotated service and clears the refresh flag.
     */
    public StoreFrontStore(AnnotatedService annotatedService, String id, boolean mobileEnabled) {
        //Annotated services constructor
        this (annotatedService.getDiscoveryUrlString(), annotatedService.getResolvedDiscoveryUrl(), id);
        // Logging is forced on when the UI test helper reports it is available.
        if (!loggingEnabled) {
            loggingEnabled = EspressoHelper.isEspressoAvailable();
        }
        this.annotatedService = annotatedService;
        applyService(annotatedService);
        this.serverName = "";
        this.mobileEnabled = mobileEnabled;
        this.needsRefresh = false;
    }

    /**
     * Resets every flag and creates the maps, subject and filter; the final fields must be
     * assigned here since they have no initializer.
     */
    public StoreFrontStore(String url, URL resolvedUrl, String id) {
        super(url, resolvedUrl, id);
        if (!loggingEnabled) {
            loggingEnabled = EspressoHelper.isEspressoAvailable();
        }
        this.webUiReady = false;
        this.sessionActive = false;
        this.casTokenNeeded = true;
        this.loginInProgress.set(false);
        this.refreshing.set(false);
        this.enumerating.set(false);
        this.useDefaultUrl = true;
        this.storeUrl = null;
        this.storeUri = null;
        this.alternateUri = null;
        this.bypassCache.set(false);
        this.customHeaders = new ConcurrentHashMap<>();
        this.documentSubject = PublishSubject.create();
        this.debugMode = false;
        this.urlMap = new HashMap<>();
        this.changedUrls = new HashMap<>();
        this.visitedEndpoints = new HashSet<>();
        this.trustedHost = true;
        this.webViewType = IdpConfigurationWebViewType.DEFAULT_TYPE;
        this.dirty = false;
        this.serverName = "";
        this.resourceFilter = new FilterCollection();
    }


    /**
     * Same setup as the three-argument constructor plus copies of the gateway and beacon lists.
     */
    public StoreFrontStore(String url, URL resolvedUrl, List<Gateway> gateways, List<Beacon> beacons, String id) {
        super(url, resolvedUrl, id);
        if (!loggingEnabled) {
            loggingEnabled = EspressoHelper.isEspressoAvailable();
        }
        // Null or empty lists leave the fields null, so getGateway looks to the documents instead.
        if (gateways != null && gateways.size() > 0) {
            this.gateways = new ArrayList<>(gateways);
        }
        if (beacons != null && beacons.size() > 0) {
            this.beacons = new ArrayList<>(beacons);
        }
        this.webUiReady = false;
        this.sessionActive = false;
        this.casTokenNeeded = true;
        this.loginInProgress.set(false);
        this.refreshing.set(false);
        this.enumerating.set(false);
        this.useDefaultUrl = true;
        this.storeUrl = null;
        this.storeUri = null;
        this.alternateUri = null;
        this.bypassCache.set(false);
        this.customHeaders = new ConcurrentHashMap<>();
        this.documentSubject = PublishSubject.create();
        this.debugMode = false;
        this.urlMap = new HashMap<>();
        this.changedUrls = new HashMap<>();
        this.visitedEndpoints = new HashSet<>();
        this.trustedHost = true;
        this.webViewType = IdpConfigurationWebViewType.DEFAULT_TYPE;
        this.dirty = false;
        this.serverName = "";
        this.resourceFilter = new FilterCollection();

    }

    private URL parentUrl(URL url) {
        int lastSlash = url.toString().lastIndexOf('/');
        String urlStr = url.toString().substring(0, lastSlash);
        URL parentUrl = null;
        try {
            parentUrl = new URL(urlStr);
        } catch (MalformedURLException e) {
            AppLog.error(LOG_TAG, AppLog.getStackTrace(e));
        }
        return parentUrl;
    }


    /**
     * With an IdP config loaded, its client configuration URL is used and the cache is not
     * consulted even when that URL is null; without one, the value setIdpConfig cached earlier is
     * used.
     */
    public URI getIdpClientConfigUri() {
        if (this.idpConfig != null) {
            URL clientConfigUrl = idpConfig.getIdpClientConfigurationUrl();
            return clientConfigUrl == null ? null : UrlUtils.toUri(clientConfigUrl.toExternalForm());
        } else {
            String existingUrl = getCachedUrl("IdpClientConfigurationUrl");
            if (existingUrl != null) {
                return UrlUtils.toUri(existingUrl);
            } else {
                return null;
            }
        }
    }

    /**
     * Reads the store document's session list URL; there is no cache fallback, so this is null
     * until a store document is set.
     */
    public URI getAlternateConfigUri() {
        if (this.storeDocument == null) {
            return null;
        }
        URL saasConfigUrl = storeDocument.getSessionListUrl();
        return saasConfigUrl == null ? null : UrlUtils.toUri(saasConfigUrl.toExternalForm());
    }

    public void setAlternateUri(URI alternateUri) {
        this.alternateUri = alternateUri;
    }

    /**
     * Copies the resource list URL into the alternateUri override, preferring the variant fetched
     * with true and falling back to false; it does nothing when the document has neither.
     */
    public void refreshAlternateUri() {
        if (hasStoreDocument()) {
            URL resourceListUrl = storeDocument.getResourceListUrl(true);
            if (resourceListUrl == null) {
                resourceListUrl = storeDocument.getResourceListUrl(false);
            }
            if (resourceListUrl != null) {
                this.alternateUri = UrlUtils.toUri(resourceListUrl.toString());
            }
        }
    }

    /**
     * The discovery document's address: "discovery" under the store's resolved URL, the base that
     * the service record's discovery address was cut to.
     */
    public URI getServiceUri() {
        URL url = getUrl();
        return url == null ? null : UrlUtils.toUri(url.toExternalForm().replaceAll("/*$", "") + "/discovery");
    }

    /**
     * Order: the discovery document's auth endpoint, then the string set through
     * setDiscoveryEndpoint, else null with an error logged.
     */
    public URI getEndpointUri() {
        if (this.discoveryDocument == null) {
            if (this.discoveryEndpoint != null) {
                return UrlUtils.toUri(this.discoveryEndpoint);
            } else {
                AppLog.error(LOG_TAG, "No Discovery Document to get EP URI:" + this.toString());
                return null;
            }
        }
        return UrlUtils.toUri(this.discoveryDocument.getAuthEndPointUrl().toExternalForm());
    }

    /**
     * Matches the resource id ignoring case and returns the first hit; null when no resource
     * document is loaded or nothing matches.
     */
    public Resource findResource(String resourceId) {
        List<Resource> resources = getResources();
        if (resources == null) {
            return null;
        }
        for (Resource current : resources) {
            if (current.getResourceId().equalsIgnoreCase(resourceId)) {
                return current;
            }
        }
        return null;
    }

    public void setCasServiceUrl(String url) {
        this.casServiceUrl = url;
    }

    /**
     * Without a store document the URL from setCasServiceUrl is used; with one, only the
     * document's CAS ticket URL counts.
     */
    public URI getCasServiceUri() {
        if (this.storeDocument == null) {
            String casUrl = this.casServiceUrl;
            return casUrl == null ? null : UrlUtils.toUri(casUrl);
        }
        URL casUrl = this.storeDocument.getCasTicketUrl();
        return casUrl == null ? null : UrlUtils.toUri(casUrl.toExternalForm());
    }

    public boolean hasCasServiceUri() {
        return getCasServiceUri() != null;
    }

    /**
     * Reads the stored id list, adds ids of the given resources that are not stored yet, and
     * writes the old string plus the new ids back.
     */
    private static void saveAndroidResourceList(List<SfResource> resources, SingleEmitter emitter) throws Exception {

        String resourcesForAndroidList = "";
        List<String> existing = new ArrayList<String>();
        MultiprocessPreferences prefs = MultiprocessPreferenceHelper.getPreferences(CitrixApplication.getApplication().getContext(), "android_resources");
        // A missing preference reads as the empty string, which leaves existing empty.
        String resourceString = prefs.getString(ANDROID_RESOURCE_LIST, "");
        if (!TextUtils.isEmpty(resourceString)) {
            existing.addAll(Arrays.asList(resourceString.split(";")));
        }
        if (resources != null && !resources.isEmpty()) {
            for (final SfResource res : resources) {
                // Uses the MAM app id and falls back to the bundle id when the app id is empty;
                // resources with neither are skipped.
                String id = res.getMamAppIdOrEmpty();
                if (TextUtils.isEmpty(id)) {
                    id = res.getMamBundleId();
                }
                // Ids are trimmed before comparing, so " x " and "x" count as the same id.
                if (id!= null && !TextUtils.isEmpty(id) && !existing.contains(id.trim())) {
                    resourcesForAndroidList += id.trim();
                    resourcesForAndroidList += ";";
                }
            }
        }

        AppLog.info(LOG_TAG, "Storing Android resource list : " + resourcesForAndroidList);
        // Example: stored "a;b;" and resources with ids "b" and "c" produce "c;", so "a;b;c;" is
        // written; when nothing is new, the preference is left untouched.
        if (!TextUtils.isEmpty(resourcesForAndroidList)) {
            prefs.putString(ANDROID_RESOURCE_LIST, resourceString + resourcesForAndroidList);
        }
    }

    /**
     * Runs the preference write on the IO scheduler so the caller's thread does not wait for it.
     */
    public void saveResourceListAsync(List<SfResource> resources) {
        Single.create(emitter -> saveAndroidResourceList(resources, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }

    public void setEnumerating(boolean enumerating) {
        this.enumerating.set(enumerating);
    }

    public boolean isEnumerating() {
        return this.enumerating.get();
    }

    public boolean isRefreshing() {
        return this.refreshing.get();
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing.set(refreshing);
    }

    public boolean hasResourceDocument() {
        return this.resourceDocument != null;
    }

    public List<Resource> getResourceList() {
        return getResources();
    }

    public PublishSubject<SFResourceDocument> getDocumentSubject() {
        return this.documentSubject;
    }

    /**
     * The document must not be null, since its resources are read right away.
     */
    public void setResourceDocument(SFResourceDocument resourceDocument) {
        this.resourceDocument = resourceDocument;
        // Only the first favourite, document-type resource that is a plugin sets the relay state
        // and document URL; hasRelayState and getServiceUrl read them.
        for (Resource r : resourceDocument.getResources()) {
            if (r instanceof SfResource) {
                SfResource sfr = (SfResource) r;
                if (sfr.isFavourite() && sfr.matchesType(Resource.ResourceType.DOCUMENT)) {
                    if (sfr.isShareFileUiPlugin()) {
                        setRelayState(sfr.getPluginId());
                        setDocumentUrl(sfr.getPluginUrl());
                        break;
                    }
                }
            }
        }
        AppLog.debug(LOG_TAG, "Set document EnumerationType");
        // Kept so getEnumerationType can report whether the last document was a full enumeration.
        this.enumerationType = resourceDocument.isFull();
        AppLog.info(LOG_TAG, resourceDocument.toString());
        resourceDocument.logResources();
        // Subjects drop items that have no observers, so the check only saves the call.
        if (this.documentSubject.hasObservers()) {
            this.documentSubject.onNext(this.resourceDocument);
        }
    }

    /**
     * Replaces both lists, including with null if the service returns null.
     */
    private void applyService(AnnotatedService annotatedService) {

        this.gateways = annotatedService.getGateways();
        this.beacons = annotatedService.getBeacons();
    }

    /**
     * Does nothing without a discovery document; otherwise takes gateways and beacons from its
     * service and caches each endpoint URL the document provides.
     */
    private void applyDiscoveryEndpoints() {

        if (!hasDiscoveryDocument()) {
            return;
        }
        applyService(this.discoveryDocument.getService());

        // Missing URLs are skipped, so values cached from an earlier document stay in urlMap.
        URL deviceRegistrationUrl = this.discoveryDocument.getDeviceRegistrationUrl();
        if (deviceRegistrationUrl != null) {
            setWebUrl(deviceRegistrationUrl.toString());
        }

        URL leasingServiceUrl = this.discoveryDocument.getLeasingServiceUrl();
        if (leasingServiceUrl != null) {
            putUrl("leaseService", leasingServiceUrl.toString());
        }

        URL leasingSyncServiceUrl = this.discoveryDocument.getLeasingSyncServiceUrl();
        if (leasingSyncServiceUrl != null) {
            putUrl("leaseSyncService", leasingSyncServiceUrl.toString());
        }

        URL webSaaSServicesEndpointUrl = this.discoveryDocument.getWebSaaSServicesEndpointUrl();
        if (webSaaSServicesEndpointUrl != null) {
            putUrl("WebSaaSServicesEndpoint", webSaaSServicesEndpointUrl.toString());
        }


    }

    /**
     * The field is assigned before the URI is read so getIdpClientConfigUri takes the new
     * document's URL, which is then cached for later use without the document.
     */
    public void setIdpConfig(EndPointDocument idpConfig) {
        this.idpConfig = idpConfig;
        URI idpClientConfigUri = getIdpClientConfigUri();
        if (idpClientConfigUri != null) {
            putUrl("IdpClientConfigurationUrl", idpClientConfigUri.toString());
        }
    }

    public EndPointDocument getIdpConfig() {
        return this.idpConfig;
    }

    /**
     * The document must be assigned first: the getters below read it, and their results are then
     * cached so the same getters still answer after the document is gone.
     */
    public void setStoreDocument(EndPointDocument storeDocument) {
        this.storeDocument = storeDocument;

        URI policyUri = getPolicyUri();
        if (policyUri != null) {
            putUrl("WebSaaSPolicyUrl", policyUri.toString());
        }
        URI trampolineUri = getTrampolineServiceUri();
        if (trampolineUri != null) {
            putUrl("TrampolineServiceUrl", trampolineUri.toString());
        }
        URI policySecureUri = getPolicySecureUri();
        if (policySecureUri != null) {
            putUrl("WebSaaSPolicySecureUrl", policySecureUri.toString());
        }

        URI policySecureCertUri = getPolicySecureCertUri();
        if (policySecureCertUri != null) {
            putUrl("WebSaaSPolicySecureCertUrl", policySecureCertUri.toString());
        }
    }

    public boolean hasStoreDocument() {
        return this.storeDocument != null;
    }

    public EndPointDocument getStoreDocument() {
        return this.storeDocument;
    }

    public void setStoreUrl(URL url) {
        this.storeUrl = url;
    }

    public void refreshStoreUrl() {
        // Copies the document's web UI URL into the storeUrl override; a null URL from the
        // document clears the override.
        if (hasStoreDocument() && this.useDefaultUrl) {
            this.storeUrl = this.storeDocument.getWebUiUrl();
        }
    }

    @Override
    public URL getSiteUrl() {
        // Order: the storeUrl override, then the default site URL when no store document exists,
        // then the document's web UI URL when useDefaultUrl is set.
        if (this.storeUrl != null) {
            return this.storeUrl;
        }

        if (this.storeDocument == null) {
            return UrlUtils.toUrl(DEFAULT_URL);
        }
        if (this.useDefaultUrl) {
           return this.storeDocument.getWebUiUrl();
        } else {
            return UrlUtils.toUrl(DEFAULT_URL);
        }
    }

    public String getUrlString() {
        return getSiteUrl().toString();
    }

    public void setStoreUri(URI storeUri) {
            this.storeUri = storeUri;
    }

    /**
     * Unlike refreshStoreUrl, a missing auth URL leaves the current storeUri untouched.
     */
    public void refreshStoreUri() {
        if (hasStoreDocument()) {
            URL siteUrl = this.storeDocument.getWebUiAuthUrl();
            if (siteUrl != null) {
                this.storeUri = UrlUtils.toUri(siteUrl.toExternalForm());
            }
        }
    }

    @Override
    public URI getSiteUri() {
        // The storeUri override wins; otherwise the store document's web UI auth URL, or null
        // without a document.
        if (this.storeUri != null) {
            return this.storeUri;
        }

        if (this.storeDocument == null) {
            return null;
        }
        URL siteUrl = this.storeDocument.getWebUiAuthUrl();
        return siteUrl == null ? null : UrlUtils.toUri(siteUrl.toExternalForm());
    }

    @Override
    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /**
     * Leaves the current name untouched when neither a discovery document nor an annotated service
     * exists.
     */
    public void refreshServerName() {

        if (hasDiscoveryDocument())
            this.serverName = this.discoveryDocument.getService().getName();
        else if (annotatedService != null)
            this.serverName = annotatedService.getName();
    }

    public String getQualifiedUserName() {

        String qualifiedName = "";
        if (!TextUtils.isEmpty(this.getDomain()) && !TextUtils.isEmpty(this.getSessionName())) {
            qualifiedName = this.getDomain() + "\\" + this.getSessionName();
        } else if (!TextUtils.isEmpty(this.getSessionName())) {
            qualifiedName = this.getSessionName();
        }
        return qualifiedName;
    }

    @Override
    public String getSessionLabel() {
        return credentials == null ? null : credentials.getUserName();
    }

    @Override
    public String getSessionName() {
        if (credentials == null) {
            return null;
        }
        String name = credentials.getUserName();
        if (name != null && !name.isEmpty()) {
            // Drop the "@realm" suffix and the "DOMAIN\" prefix
            int atIndex = name.indexOf('@');
            if (atIndex != -1) {
                name = name.substring(0, atIndex);
            }
            int slashIndex = name.lastIndexOf('\\');
            if (slashIndex != -1) {
                slashIndex++;
                name = name.substring(slashIndex, name.length());
            }
        }
        return name;
    }

    public void setEndpointUrl(String endpointUrl) {
        this.endpointUrl = endpointUrl;
    }

    /**
     * Same order as getEndpointUri but with the plain endpoint URL, and it falls back to an
     * address derived from the store URL instead of null.
     */
    public URI getSecondaryEndpointUri() {
        if (this.discoveryDocument == null) {
            if (this.endpointUrl != null) {
                return UrlUtils.toUri(this.endpointUrl);
            } else {
                AppLog.error(LOG_TAG, "No Discovery Document to get EP URI:" + this.toString());
                return UrlUtils.endpointsUrl(this.getUrl());
            }
        }
        return UrlUtils.toUri(this.discoveryDocument.getEndPointUrl().toExternalForm());
    }

    /**
     * The annotated service's resolved discovery URL wins over the base derived from the store
     * URL.
     */
    public URI getBaseUri() {
        if (this.annotatedService != null) {
            return UrlUtils.toUri(this.annotatedService.getResolvedDiscoveryUrl().toExternalForm());
        }
        return UrlUtils.baseUri(this.getUrl());
    }

    public void setDiscoveryEndpoint(String discoveryEndpoint) {
        this.discoveryEndpoint = discoveryEndpoint;
    }

    /**
     * This getter and the three policy getters below share one pattern: a loaded store document is
     * the only source, and without it the value setStoreDocument cached under the same key is
     * used.
     */
    public URI getTrampolineServiceUri() {
        if (this.storeDocument == null){
            String trampolineUrl = getCachedUrl("TrampolineServiceUrl");
            return trampolineUrl == null ? null : UrlUtils.toUri(trampolineUrl);
        }
        URL trampolineUrl = this.storeDocument.getTrampolineServiceUrl();
        return trampolineUrl == null ? null : UrlUtils.toUri(trampolineUrl.toExternalForm());
    }

    public URI getPolicyUri() {
        if (this.storeDocument == null){
            String policyUrl = getCachedUrl("WebSaaSPolicyUrl");
            return policyUrl == null ? null : UrlUtils.toUri(policyUrl);
        }
        URL policyUrl = this.storeDocument.getWebSaasPolicyUrl();
        return policyUrl == null ? null : UrlUtils.toUri(policyUrl.toExternalForm());
    }

    public URI getPolicySecureUri() {
        if (this.storeDocument == null){
            String policySecUrl = getCachedUrl("WebSaaSPolicySecureUrl");
            return policySecUrl == null ? null : UrlUtils.toUri(policySecUrl);
        }
        URL policySecUrl = this.storeDocument.getWebSaasPolicySecureUrl();
        return policySecUrl == null ? null : UrlUtils.toUri(policySecUrl.toExternalForm());
    }

    public URI getPolicySecureCertUri() {
        if (this.storeDocument == null){
            String certUrl = getCachedUrl("WebSaaSPolicySecureCertUrl");
            return certUrl == null ? null : UrlUtils.toUri(certUrl);
        }
        URL certUrl = this.storeDocument.getWebSaasPolicySecureCertUrl();
        return certUrl == null ? null : UrlUtils.toUri(certUrl.toExternalForm());
    }

    public Resource findAndroidResource(String id) {
        if (hasResourceDocument()) {
            Resource matchingResource = null;
            // The id must not be null; it is trimmed, and matching ignores case.
            String shortId = id.trim();
            for (Resource curr : resourceDocument.getResources()) {
                if (curr.supportsClientType(Resource.ClientType.ANDROID) && curr instanceof SfResource) {
                    String mamAppId = ((SfResource) curr).getMamAppIdOrEmpty();
                    String bundleId = ((SfResource) curr).getMamBundleId();
                    // Resources with an empty MAM app id never match here, even if their bundle id
                    // equals the given id.
                    if (!TextUtils.isEmpty(mamAppId)) {
                        if ((mamAppId.equalsIgnoreCase(shortId)) || shortId.equalsIgnoreCase(bundleId)) {
                            matchingResource = curr;
                            break;
                        }
                    }
                }
            }
            return matchingResource;
        }
        return null;
    }

    /**
     * Without a resource document a new empty list is returned; a null or empty filter adds no
     * search text.
     */
    public List<Resource> getFilteredResources(String filter, IResourceFilter.FilterType filterType) {
        if (hasResourceDocument() == false) {
            return new ArrayList<Resource>();
        } else {
            IResourceFilter.ResourceFilterBuilder builder = new IResourceFilter.ResourceFilterBuilder<>(this.resourceDocument.getResources());
            if (filter != null && !filter.isEmpty()) {
                builder.addSearchText(filter);
            }
            return filterResources(resourceFilter, builder, filterType);
        }
    }

    /**
     * Keeps only resources that are SfResource instances and support the Android client type, in
     * document order.
     */
    public List<SfResource> getAndroidResources() {
        List<SfResource> list = new ArrayList<>();
        if (hasResourceDocument()) {
            for (Resource res: resourceDocument.getResources()) {
                if (res!= null && res instanceof SfResource &&
                        res.supportsClientType(Resource.ClientType.ANDROID)) {
                    list.add((SfResource)res);
                }
            }
        }
        return list;
    }

    /**
     * Only a result equal to Boolean.TRUE counts as enabled.
     */
    protected boolean isFeatureEnabled(int featureKey, String title) {
        return FeatureFlags.getInstance().isFeatureEnabled(featureKey, title) == Boolean.TRUE;
    }

    public String getCasHost() {

        String casHost = null;
        if (hasResourceDocument()) {
            for (Resource resource : resourceDocument.getResources()) {
                if (resource.supportsClientType(Resource.ClientType.ANDROID) && resource instanceof SfResource) {
                    // Only the first Android SfResource is examined; if its launch URL is null or
                    // malformed, the error is logged and null is returned.
                    String launchString = String.valueOf(((SfResource) resource).getLaunchUrl());
                    try {
                        casHost = new URL(launchString).getHost();
                    } catch (MalformedURLException e) {
                        AppLog.error(LOG_TAG, AppLog.getStackTrace(e));
                    }
                    break;
                }
            }
        }
        return casHost;
    }

    /**
     * Returns whether a CAS token still has to be fetched; the flag is cleared when the feature is
     * off, the store has no CAS service URI, or stored settings are found and loaded into the
     * event hub config.
     */
    public boolean fetchCasToken(SettingsStore store) {

        if(isFeatureEnabled(com.pelvaro.Receiver.droid.ADDVALUEPART.R.string.rfandroid_analytics_ws, this.getTitle())) {
            try {
                if(hasCasServiceUri()) {

                    Hashtable casValue = store.getSettings(this.getFriendlyName());
                    // Empty settings leave casTokenNeeded as it was, so a fetch is still reported
                    // as needed.
                    if(casValue.size() != 0) {

                        EventHubConfig.getInstance().update(true, casValue);
                        this.casTokenNeeded = false;
                    }
                } else {
                    // Rows for a store without a CAS service are only counted and logged; nothing
                    // is deleted here.
                    int rowCount = store.countForStore(this.getFriendlyName());
                    if(rowCount != 0)
                        AppLog.info(LOG_TAG, "Unable to delete the row. Current store does not support CAS service");

                    this.casTokenNeeded = false;
                }

            } catch(Exception e) {

                // On any exception the flag keeps its previous value.
                AppLog.error(LOG_TAG, "Exception in haveToFetchCasToken : " + e.toString() + e.getCause());
            }
        } else {
            this.casTokenNeeded = false;
        }

        return this.casTokenNeeded;
    }


    /**
     * Returns null rather than an empty list when no resource document is loaded.
     */
    public List<Resource> getResources() {

        if (hasResourceDocument()) {
            return resourceDocument.getResources();
        }
        return null;
    }

    @Override
    public void setCacheEnabled(boolean cacheEnabled) {
        this.dirty = cacheEnabled;
    }

    @Override
    public boolean isSecureChannel() {
        return this.dirty;
    }

    public boolean isTrustedHost() {
        return trustedHost;
    }

    public void setTrustedHost(boolean trustedHost) {
        this.trustedHost = trustedHost;
    }

    public DiscoveryDocument getDiscoveryDocument() {
        return this.discoveryDocument;
    }

    public void setDiscoveryDocument(DiscoveryDocument document) {
        // Assigning before applyDiscoveryEndpoints lets it read the new document; a null document
        // clears the field but leaves cached URLs and gateways in place.
        this.discoveryDocument = document;
        applyDiscoveryEndpoints();
    }

    public boolean hasDiscoveryDocument() {
        return this.discoveryDocument != null;
    }

    @Override
    public String getWebUrl() {
        return this.webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    /**
     * The annotated service's prompt-login flag takes precedence, then the value set here, else
     * FALSE.
     */
    public Boolean getUseSecureConnection() {
        if (this.annotatedService != null) {
            return this.annotatedService.isPromptLoginEnabled();
        }
        if (useSecureConnection != null) {
            return useSecureConnection;
        }
        return Boolean.FALSE;
    }

    public void setUseSecureConnection(Boolean useSecureConnection) {
        this.useSecureConnection = useSecureConnection;
    }

    /**
     * The store's OIDC configuration (JSON) as its accounts document gives it; the annotated
     * service's value overrides the stored one, as for getUseSecureConnection.
     */
    public String getDisplayAddress() {
        if (this.annotatedService != null) {
            return this.annotatedService.getOidcConfiguration();
        }
        return displayAddress;
    }

    public void setDisplayAddress(String displayAddress) {
        this.displayAddress = displayAddress;
    }

    /**
     * Null when the key was never cached.
     */
    public String getCachedUrl(String key) {
        return urlMap.getOrDefault(key, null);
    }

    public void putUrl(String key, String value) {
        if (value != null && !value.isEmpty()) {
            // Example: putting "u1" under a new key adds it to both maps; putting "u1" again
            // changes nothing; putting "u2" updates both. Null or empty values are ignored.
            boolean dirty = (!urlMap.containsKey(key)) || (!value.equals(urlMap.get(key)));
            if (dirty) {
                changedUrls.put(key, value);
                urlMap.put(key, value);
            }
        }
    }
    /**
     * Clears the cache and drops null values from the new map; changedUrls is left as it was.
     */
    public void replaceUrlMap(HashMap<String, String> newMap) {
        urlMap.clear();
        for (Map.Entry<String,String> entry: newMap.entrySet()) {
            if (entry.getValue() != null)
                urlMap.put(entry.getKey(), entry.getValue());
        }
    }

    public HashMap<String, String> getChangedUrls() {
        return changedUrls;
    }

    public void setCachedConfig(boolean cachedConfig) {
        this.cachedConfig = cachedConfig;
    }

    public boolean isCachedConfig() {
        return cachedConfig;
    }

    /**
     * The annotated service's store GUID takes precedence over the version set here.
     */
    public String getAppVersion() {
        if (annotatedService !=null) return annotatedService.getStoreGuid();
        return this.appVersion;
    }

    public void setAppVersion(String version) {
        this.appVersion = version;
    }

    public String getServiceSuffix() {
        if (annotatedService !=null) return annotatedService.getAcrValues();
        return serviceSuffix;
    }

    public void setServiceSuffix(String suffix) {
        this.serviceSuffix = suffix;
    }

    public String getCustomerId() {
        if (annotatedService !=null) return annotatedService.getCustomerId();
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getSessionHost() {
        if (annotatedService !=null) return annotatedService.getCustomerId();
        return sessionHost;
    }

    public void setDeviceId(String id) {
        this.deviceId = id;
    }

    public void setStoreFrontVersion(String version) {
        this.storeFrontVersion = version;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
    public void setSessionHost(String sessionHost) {
        this.sessionHost = sessionHost;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return this.sessionId;
    }
    public void setWebViewType(IdpConfigurationWebViewType type) {
        this.webViewType = type;
    }

    public IdpConfigurationWebViewType getWebViewType() {
        return webViewType;
    }

    /**
     * Builds the gateway session URL from the trampoline URI's host, the session host and
     * getLocation; it returns null, with a log entry, when either the trampoline URI or the built
     * URL is missing.
     */
    public String getNetscalerSessionUrl() {
        URI trampolinUri = getTrampolineServiceUri();
        if (null != trampolinUri) {
            URI netscalerUrl = UrlUtils.netscalerSessionUrl(trampolinUri.getHost(), this.getSessionHost(), this.getLocation());
            if(null != netscalerUrl) {
                return netscalerUrl.toString();
            }

            AppLog.error(LOG_TAG, "Returning null NetscalerGetSessionUri as netscalerSessionUrl is returned null");
            return null;
        }
        AppLog.error(LOG_TAG, "Returning null NetscalerGetSessionUri as trampolineServiceUri is null");
        return null;
    }

    public void setDocumentUrl(URL url) {
        this.documentUrl = url;
    }

    /**
     * True only once both the document URL and a non-empty relay state are set, as
     * setResourceDocument does for a document plugin.
     */
    public boolean hasRelayState() {
        return (documentUrl != null && this.relayState != null && !this.relayState.isEmpty());
    }
    public void setRelayState(String state) {
        this.relayState = state;
    }

    @Override
    public void setAccountName(String accountName) {
        // Replaces any earlier credentials with a user name and no other fields.
        credentials = new Credential(accountName, null, null);
    }


    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    /**
     * True only when credentials exist and carry a user name.
     */
    public boolean hasCredentials() {
        return (credentials != null) && (credentials.getUserName() != null);
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public Set<String> getVisitedEndpoints() {
        return visitedEndpoints;
    }

    public void setUserLogin(String userLogin) {
        this.userLogin = userLogin;
    }

    @Override
    public String getUserLogin() {
        return userLogin;
    }

    public void setStoreName(String name) {
        this.storeName = name;
    }

    @Override
    public String getStoreName() {
        return storeName;
    }

    /** The XenMobile server host, which setStoreName keeps. */
    @Override
    public String getSharedSecret() {
        return storeName;
    }

    private String storeName;
    private String endpointUrl;

    public Boolean getEnumerationType() {
        return enumerationType;
    }

    public void setCasValid(boolean valid)
    {
        this.casValid.set(valid);
    }

    public boolean isCasValid() {
        return casValid.get();
    }

    /**
     * Without a CAS service URI the flag is always stored as false, whatever is passed.
     */
    public void setCasTokenNeeded(boolean casTokenNeeded) {
        if (hasCasServiceUri()) {
            this.casTokenNeeded = casTokenNeeded;
        } else {
            this.casTokenNeeded = false;
        }
    }

    /** True while a CAS token request for this store runs, so that no second one starts. */
    public boolean isCasTokenFetching() {
        return casTokenFetching.get();
    }

    public void setCasTokenFetching(boolean fetching) {
        casTokenFetching.set(fetching);
    }

    /** App installs the store page asked for (key to value) that wait for the page to be ready. */
    public Map<String, String> getPendingInstalls() {
        return pendingInstalls;
    }

    public void addPendingInstall(String key, String value) {
        pendingInstalls.put(key, value);
    }

    public void removePendingInstall(String key) {
        pendingInstalls.remove(key);
    }

    public void clearPendingInstalls() {
        pendingInstalls.clear();
    }

    /** False once the lease workflow could not be started for this store. */
    public boolean isLeaseEnabled() {
        return leaseEnabled;
    }

    public void setLeaseEnabled(boolean leaseEnabled) {
        this.leaseEnabled = leaseEnabled;
    }

    /** Whether the last WebSaaS policy refresh of this store succeeded. */
    public boolean isPolicyRefreshed() {
        return policyRefreshed;
    }

    public void setPolicyRefreshed(boolean policyRefreshed) {
        this.policyRefreshed = policyRefreshed;
    }

    public void setWebUiReady(boolean webUiReadyState) {
        this.webUiReady = webUiReadyState;
    }

    @Override
    public boolean isAnonymousAllowed() {
        return this.webUiReady;
    }

    public boolean isLoginInProgress() {
        return this.loginInProgress.get();
    }

    public void setLoginInProgress(boolean state) {
        this.loginInProgress.set(state);
    }

    public boolean isBypassCache() {
        return this.bypassCache.get();
    }

    public void setBypassCache(boolean value) {
        this.bypassCache.set(value);
    }


    public void setAggregate(boolean aggregate) {
        this.mobileEnabled = aggregate;
    }

    @Override
    public boolean isAggregated() {
        return mobileEnabled;
    }

    public void setPublicStore(boolean mandatory) {
        this.mandatoryStore = mandatory;
    }

    @Override
    public boolean isPublicStore() { return this.mandatoryStore; }

    public void setRequiresAuthentication(boolean challenge) {
        this.sessionActive = challenge;
    }

    @Override
    public boolean isRequiresAuth() {
        return sessionActive;
    }

    public void setRefreshRequired(boolean required) {
        this.needsRefresh = required;
    }

    public boolean isRefreshRequired() {
        return this.needsRefresh;
    }

    public void setFetchRequired(boolean fetchRequired) {
        this.fetchRequired = fetchRequired;
    }

    public boolean isFetchRequired() {
        return this.fetchRequired;
    }

    private boolean fetchRequired;

    @Override
    public void clearDocument() {
        this.resourceDocument = null;
    }


    /**
     * Starts with the store address without its scheme; the discovery service's name, then the
     * annotated service's name, replaces it when present.
     */
    @Override
    public String getDisplayName() {
        String name = UrlUtils.stripScheme(this.getAddress());
        if (hasDiscoveryDocument()) {
            name = this.discoveryDocument.getService().getName();
        } else if (this.annotatedService != null) {
            name = this.annotatedService.getName();
        }
        return name;
    };

    /**
     * Returns true unless all three overrides are set; with all three set, true only when storeUrl
     * equals the default site URL.
     */
    public boolean isDefaultStoreUrl() {
        return (this.storeUrl != null && this.storeUri != null && this.alternateUri != null) ?
                (this.storeUrl.equals(UrlUtils.toUrl(DEFAULT_URL))) : true;
    }


    @Override
    public Map<String, Store> getStoresByKey() {
        // Holds just this store, keyed by its display name.
        HashMap<String, Store> storesByName = new HashMap<String, Store>();
        storesByName.put(this.getDisplayName(), this);
        return storesByName;
    }

    @Override
    public String getFriendlyName() {
        // Order: discovery service id, then annotated service id, then the stored friendly name.
        if (hasDiscoveryDocument()) {
            return this.discoveryDocument.getService().getId();
        }
        if (this.annotatedService != null) {
            return this.annotatedService.getId();
        }
        return this.friendlyName;
    }


    @Override
    public String getSummary() {
        return this.relayState;
    }

    @Override
    public String getGroupName() {
        return this.deviceId;
    }

    /** The store's IdP configuration names a token service, which the auth library signs in to. */
    @Override
    public boolean isAmlSupported() {
        return this.idpConfig != null && this.idpConfig.getTokenServiceUrl() != null;
    }

    @Override
    public URL getLogonUrl() {
        URL url = null;
        // With an IdP config, its token service URL is returned even when null; the stored logon
        // URL is used only without a config.
        if (this.idpConfig != null) {
             url = this.idpConfig.getTokenServiceUrl();
        } else {
           url = this.logonUrl;
        }
       return url;
    }

    @Override
    public URL getFallbackUrl() {
        // Each call with a validation URL present recomputes the fallback as that URL's parent and
        // stores it; otherwise the last stored value is returned.
        if (this.idpConfig != null) {
           URL url = this.idpConfig.getTokenValidationServiceUrl();
           if (url != null) {
            this.fallbackUrl = parentUrl(url);
           }
        }
        return this.fallbackUrl;
    }

    public void putCustomHeader(String key, String value) {
        customHeaders.put(key, value);
    }

    public Map<String, String> getCustomHeaders() {
        return this.customHeaders;
    }

    public void clearCustomHeaders() {
        this.customHeaders.clear();
    }

    public void removeCustomHeader(String key) {
        customHeaders.remove(key);
    }

    @Override
    public Store.StoreType getStoreType() {
        return Store.StoreType.CITRIX_STOREFRONT;
    }

    @Override
    public URI getRemoteUri() {
        // Same source order as refreshAlternateUri, but computed on each call without storing the
        // result.
        if (this.alternateUri != null) {
            return this.alternateUri;
        }
        if (this.storeDocument == null) {
            return null;
        }
        URL saasConfigUrl = storeDocument.getResourceListUrl(true);
        if (saasConfigUrl == null) {
            saasConfigUrl = this.storeDocument.getResourceListUrl(false);
        }
        return saasConfigUrl == null ? null : UrlUtils.toUri(saasConfigUrl.toString());

    }

    public void setSessionInfo(CachedFileIndex sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    public CachedFileIndex getSessionInfo() {
        return this.sessionInfo;
    }
    
    public void setCasDocument(ValueHolder casDocument) {
        this.casDocument = casDocument;
    }

    public boolean hasCasDocument() {
        return this.casDocument != null;
    }

    public boolean hasSessionInfo() {
        return this.sessionInfo != null;
    }

    @Override
    public String toString() {
        // The documents and store flags are added only in debug mode; the output always ends with
        // "}".
        final StringBuilder sb = new StringBuilder(super.toString());
        sb.append("\n");
        if (debugMode) {
            if (this.annotatedService != null) {
                sb.append(this.annotatedService.toString());
                sb.append("\n");
            }
            if (hasDiscoveryDocument()) {
                sb.append(this.discoveryDocument.toString());
                sb.append("\n");
            }
            if (hasStoreDocument()) {
                sb.append(this.storeDocument.toString());
                sb.append("\n");
            }
            if (hasResourceDocument()) {
                sb.append(this.resourceDocument.toString());
                sb.append("\n");
            }
            sb.append(isPublicStore() ? "isMandatoryStore=True\n" : "isMandatoryStore=False\n");
            sb.append(isAnonymousAllowed() ? "isWebUIReady=True\n" : "isWebUIReady=False\n");
        }
        sb.append('}');
        return sb.toString();
    }


}
