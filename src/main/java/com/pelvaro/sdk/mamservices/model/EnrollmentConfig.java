/*
 * Holds a device's enrollment settings and persists them as JSON in secure storage. These settings
 * are server and workspace names, device identity and token, OIDC values, service URLs, client
 * properties, named endpoints and resources. An instance comes from a JSON string, from the
 * builder, or from the no-argument constructor plus setters. load rebuilds one from stored bytes
 * through CREATOR and the JSON-string constructor, and save writes toJSONObject output under the
 * same key. copyEndpoints and copyResources merge server documents in, and onUnenroll clears
 * fields in memory only, so save must follow to persist the change.
 */
package com.pelvaro.sdk.mamservices.model;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.apputils.model.Resource;
import com.pelvaro.sdk.logging.api.Log;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.api.EndpointsDoc;
import com.pelvaro.sdk.mamservices.api.ResourcesDoc;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lombok.Builder;
import lombok.Setter;

import org.json.JSONException;
import org.json.JSONObject;

public class EnrollmentConfig implements ExtJsonObject.IObjectWriter {
    /**
     * Lets SecureStorageAPI.getJsonObject rebuild an instance from stored bytes; see fromBytes for
     * the decoding path.
     */
    public static final ExtJsonObject.IObjectCreator<EnrollmentConfig> CREATOR = (data -> fromBytes(data));

    private static final Logger logger = Logger.getLogger("EnrollmentConfig");

    /**
     * delete, load and save all address the stored entry by this key, so they must keep using the
     * same value.
     */
    public static final String KEY_ENROLLMENT_CONFIG = "enrollmentConfig";

    @Setter
    private String mamClientName;

    @Setter
    private String serverFQDN;

    /**
     * Boxed, so it can be null when built without a value; onUnenroll sets it to false rather than
     * null.
     */
    @Setter
    private Boolean enableFIPSMode;

    @Setter
    private String appcUrlString;

    @Setter
    private String deviceToken;

    @Setter
    private String deviceId;

    @Setter
    private String deviceName;

    @Setter
    private String athenaAuthDomain;

    @Setter
    private String workspaceFQDN;

    @Setter
    private String oidcAthenaClientId;

    @Setter
    private String oidcDiscoveryEndpoint;

    @Setter
    private URL citrixStoreURL;

    @Setter
    private URL endPointServicesUrl;

    @Setter
    private URL deviceRegistrationUrl;

    @Setter
    private URL deviceDeregistrationUrl;

    /**
     * Server-supplied key/value settings; setCitrixStoreURLFromClientProperties reads its
     * sfaas.store.url entry from here.
     */
    @Setter
    private HashMap<String, String> clientProperties;

    /**
     * Named service URLs, filled or merged by copyEndpoints.
     */
    @Setter
    private HashMap<String, URL> endpoints;

    /**
     * Replaced as a whole by copyResources, which also updates resourcesAcquiredTime.
     */
    @Setter
    private ArrayList<Resource> resources;

    /**
     * Set from ResourcesDoc.getAcquired in copyResources and kept across onUnenroll.
     */
    @Setter
    private long resourcesAcquiredTime;

    /**
     * Leaves every scalar field at its default and starts with empty collections.
     */
    public EnrollmentConfig() {
        initCollections();
    }

    /**
     * Reads each field from its JSON key; these keys must match the ones written by toJSONObject
     * for a save/load round trip. A parse exception is logged and not rethrown, so fields assigned
     * before the failure keep their values and the rest stay at defaults. A string that cannot be
     * parsed at all yields a config with null fields and empty collections.
     */
    public EnrollmentConfig(String jsonString) {
        try {
            ExtJsonObject jsonObject = new ExtJsonObject(jsonString);

            serverFQDN = jsonObject.optString("serverFQDN");
            deviceToken = jsonObject.optString("deviceToken");
            deviceId = jsonObject.optString("deviceId");
            deviceName = jsonObject.optString("deviceName");
            appcUrlString = jsonObject.optString("appcUrlString");
            athenaAuthDomain = jsonObject.optString("athenaAuthDomain");
            workspaceFQDN = jsonObject.optString("workspaceFQDN");
            oidcAthenaClientId = jsonObject.optString("oidcAthenaClientId");
            oidcDiscoveryEndpoint = jsonObject.optString("oidcDiscoveryEndpoint");
            mamClientName = jsonObject.optString("mamClientName");
            enableFIPSMode = jsonObject.optBoolean("enableFIPSMode");
            resourcesAcquiredTime = jsonObject.optLong("resourcesAcquiredTime");
            citrixStoreURL = jsonObject.optURL("citrixStoreURL");
            endPointServicesUrl = jsonObject.optURL("endPointServicesUrl");
            deviceRegistrationUrl = jsonObject.optURL("deviceRegistrationUrl");
            deviceDeregistrationUrl = jsonObject.optURL("deviceDeregistrationUrl");
            clientProperties = jsonObject.optHashMapStringString("clientProperties");
            endpoints  = jsonObject.optHashMapStringURL("endpoints");
            resources = jsonObject.optListOfResources("resources");
        } catch (JSONException | IOException ex) {
            logger.critical("Exception thrown parsing EnrollmentConfig JSON", ex);
        }

        // Runs after the try block so the collections are non-null even when parsing failed or the
        // opt readers returned null.
        initCollections();
    }

    /**
     * Called by EnrollmentConfigBuilder.build with arguments in exactly this order. Unlike the
     * other constructors it does not call initCollections. Collections that are not supplied stay
     * null until a getter, copyEndpoints, toString or onUnenroll creates them. Collections that
     * are passed in are stored by reference, so later changes made by the caller show up in this
     * config.
     */
    @Builder
    public EnrollmentConfig(String mamClientName,
                            String serverFQDN,
                            String appcUrlString,
                            String deviceToken,
                            String deviceId,
                            String deviceName,
                            String athenaAuthDomain,
                            String workspaceFQDN,
                            String oidcAthenaClientId,
                            String oidcDiscoveryEndpoint,
                            URL citrixStoreURL,
                            URL endPointServicesUrl,
                            URL deviceRegistrationUrl,
                            URL deviceDeregistrationUrl,
                            long resourcesAcquiredTime,
                            Boolean enableFIPSMode,
                            ArrayList<Resource> resources,
                            HashMap<String, URL> endpoints,
                            HashMap<String, String> clientProperties)
    {
        this.mamClientName = mamClientName;
        this.serverFQDN = serverFQDN;
        this.appcUrlString = appcUrlString;
        this.deviceToken = deviceToken;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.athenaAuthDomain = athenaAuthDomain;
        this.workspaceFQDN = workspaceFQDN;
        this.oidcAthenaClientId = oidcAthenaClientId;
        this.oidcDiscoveryEndpoint = oidcDiscoveryEndpoint;
        this.citrixStoreURL = citrixStoreURL;
        this.endPointServicesUrl = endPointServicesUrl;
        this.deviceRegistrationUrl = deviceRegistrationUrl;
        this.deviceDeregistrationUrl = deviceDeregistrationUrl;
        this.resourcesAcquiredTime = resourcesAcquiredTime;
        this.enableFIPSMode = enableFIPSMode;

        this.resources = resources;
        this.endpoints = endpoints;
        this.clientProperties = clientProperties;
    }

    /**
     * Decodes the bytes with the platform default charset and hands the text to the JSON-string
     * constructor, which logs parse errors rather than throwing them despite this throws clause.
     */
    private static EnrollmentConfig fromBytes(byte[] data) throws JSONException, IOException {
        return new EnrollmentConfig(new String(data));
    }

    /**
     * Merges endpoint URLs into the map. Document keys overwrite existing entries with the same
     * name, and keys absent from the document are kept; a null document leaves the map untouched.
     * Example: existing {a→u1, b→u2} plus a document with {b→u3, c→u4} gives {a→u1, b→u3, c→u4}.
     */
    public void copyEndpoints(EndpointsDoc endpointsDoc) {
        if (endpointsDoc != null) {

            if (endpoints == null) {
                endpoints = new HashMap<>();
            }

            for (Map.Entry<String, EndpointsDoc.Endpoint> endpointEntry : endpointsDoc.getEndpoints().entrySet()) {
                endpoints.put(endpointEntry.getKey(), endpointEntry.getValue().getEndpointUrl());
            }
        }
    }

    /**
     * Replaces the resource list with a new list holding the same Resource objects from the
     * document, then records the document's acquired time. If the document or its list is null,
     * both the list and the time stay as they were; an empty list in the document clears the
     * resources.
     */
    public void copyResources(ResourcesDoc resourcesDoc) {
        if (resourcesDoc != null && resourcesDoc.resources != null) {
            resources = new ArrayList<>();

            logger.debug1("Copying " + resourcesDoc.resources.size() + " resources to enrollmentConfig");
            for (Resource resource : resourcesDoc.resources) {
                resources.add(resource);

                logger.debug9("Copied resource = " + resource.toString());
            }

            // Updated only together with the list, so the time matches the list just copied.
            resourcesAcquiredTime = resourcesDoc.getAcquired();
        }
    }

    public String getAppcUrlString() {
        return appcUrlString;
    }

    public String getAthenaAuthDomain() {
        return athenaAuthDomain;
    }

    public URL getCitrixStoreURL() {
        return citrixStoreURL;
    }

    /**
     * Creates and stores an empty map when the field is null, then returns the field itself, so
     * edits by the caller change this config.
     */
    public Map<String, String> getClientProperties() {
        if (clientProperties == null) {
            clientProperties = new HashMap<>();
        }

        return clientProperties;
    }

    public URL getDeviceDeregistrationUrl() {
        return deviceDeregistrationUrl;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public URL getDeviceRegistrationUrl() {
        return deviceRegistrationUrl;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    /**
     * May return null when the config came from the builder or a setter without a value.
     */
    public Boolean getEnableFIPSMode() {
        return enableFIPSMode;
    }

    public URL getEndPointServicesUrl() {
        return endPointServicesUrl;
    }

    /**
     * Same lazy creation as getClientProperties; the returned map is the live field.
     */
    public Map<String, URL> getEndpoints() {
        if (endpoints == null) {
            endpoints = new HashMap<>();
        }

        return endpoints;
    }

    public String getMamClientName() {
        return mamClientName;
    }

    public String getOidcAthenaClientId() {
        return oidcAthenaClientId;
    }

    public String getOidcDiscoveryEndpoint() {
        return oidcDiscoveryEndpoint;
    }

    /**
     * Same lazy creation; callers receive the live list, not a copy.
     */
    public ArrayList<Resource> getResources() {
        if (resources == null) {
            resources = new ArrayList<>();
        }

        return resources;
    }

    public long getResourcesAcquiredTime() {
        return resourcesAcquiredTime;
    }

    public String getServerFQDN() {
        return serverFQDN;
    }

    public String getWorkspaceFQDN() {
        return workspaceFQDN;
    }


    /**
     * Creates only the collections that are null, so existing contents are never discarded. Called
     * by the no-argument and JSON constructors, by onUnenroll and by toString.
     */
    private void initCollections() {
        if (resources == null) {
            resources = new ArrayList<>();
        }

        if (endpoints == null) {
            endpoints = new HashMap<>();
        }

        if (clientProperties == null) {
            clientProperties = new HashMap<>();
        }
    }

    /**
     * Returns a fresh builder; see EnrollmentConfigBuilder.build for how its values reach the
     * constructor.
     */
    public static EnrollmentConfigBuilder builder() {
        return new EnrollmentConfigBuilder();
    }

    /**
     * Removes the stored entry under KEY_ENROLLMENT_CONFIG and leaves this in-memory instance
     * unchanged; the trailing argument is the same one that load and save pass.
     */
    public static boolean delete(Context context) {
        return SecureStorageAPI
                .getInstance()
                .deleteData(context, KEY_ENROLLMENT_CONFIG, 2);
    }

    /**
     * Reads the entry under KEY_ENROLLMENT_CONFIG and rebuilds it through CREATOR, so parsing
     * follows the JSON-string constructor.
     */
    public static EnrollmentConfig load(Context context) {
        return SecureStorageAPI
                .getInstance()
                .getJsonObject(context, CREATOR, KEY_ENROLLMENT_CONFIG, 2);
    }

    /**
     * Clears enrollment-specific fields in memory only, keeping mamClientName, serverFQDN,
     * appcUrlString, deviceToken and resourcesAcquiredTime. Call save afterwards to persist the
     * cleared state.
     */
    public void onUnenroll() {
        // Set to false, not null, so getEnableFIPSMode reports an explicit off state after
        // unenrolling.
        enableFIPSMode = false;

        deviceId = null;
        deviceName = null;
        athenaAuthDomain = null;
        workspaceFQDN = null;
        oidcAthenaClientId = null;
        oidcDiscoveryEndpoint = null;
        citrixStoreURL = null;
        endPointServicesUrl = null;
        deviceRegistrationUrl = null;
        deviceDeregistrationUrl = null;
        resources = null;
        endpoints = null;
        clientProperties = null;

        // The collections are nulled first and then recreated empty. References handed out earlier
        // by the getters therefore no longer affect this config.
        initCollections();
    }

    /**
     * Writes toJSONObject output under KEY_ENROLLMENT_CONFIG. A failed write is logged with the
     * key as tag and is reported only through the return value.
     */
    public boolean save(Context context) {
        boolean success = SecureStorageAPI
                .getInstance()
                .putJsonObject(context, KEY_ENROLLMENT_CONFIG, this, 2);
        if (!success) {
            Log.w(KEY_ENROLLMENT_CONFIG, "Failed to save EnrollmentConfig to SecureStorage");
        }

        return success;
    }

    public void setCitrixStoreURLFromClientProperties() {
        if (clientProperties == null) {
            clientProperties = new HashMap<>();
        }

        String sfaasStoreUrl = clientProperties.get("sfaas.store.url");
        if (sfaasStoreUrl != null && sfaasStoreUrl.length() > 0) {
            try {
                // If the URL constructor throws, neither citrixStoreURL nor workspaceFQDN is
                // assigned, and the bad value is only logged.
                citrixStoreURL = new URL("https://" + sfaasStoreUrl + "/Citrix/Store");
                workspaceFQDN = sfaasStoreUrl;
            } catch (Exception e) {
                logger.warning("Invalid sfaas.store.url = " + sfaasStoreUrl);
            }
        }
    }

    @Override
    public JSONObject toJSONObject() throws IOException, JSONException {
        ExtJsonObject jsonObject = new ExtJsonObject();

        jsonObject.put("serverFQDN", serverFQDN);
        jsonObject.put("deviceToken", deviceToken);
        jsonObject.put("deviceId", deviceId);
        jsonObject.put("deviceName", deviceName);
        jsonObject.put("athenaAuthDomain", athenaAuthDomain);
        jsonObject.put("workspaceFQDN", workspaceFQDN);
        jsonObject.put("oidcAthenaClientId", oidcAthenaClientId);
        jsonObject.put("oidcDiscoveryEndpoint", oidcDiscoveryEndpoint);
        jsonObject.put("mamClientName", mamClientName);
        jsonObject.put("enableFIPSMode",enableFIPSMode);
        jsonObject.put("resourcesAcquiredTime", resourcesAcquiredTime);
        jsonObject.put("appcUrlString", appcUrlString);
        jsonObject.putUrl("citrixStoreURL", citrixStoreURL);
        jsonObject.putUrl("endPointServicesUrl", endPointServicesUrl);
        jsonObject.putUrl("deviceRegistrationUrl", deviceRegistrationUrl);
        jsonObject.putUrl("deviceDeregistrationUrl", deviceDeregistrationUrl);
        jsonObject.putHashMapStringString("clientProperties", clientProperties);
        jsonObject.putHashMapStringUrl("endpoints", endpoints);
        jsonObject.putListOfResources("resources", resources);

        return jsonObject;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        // Runs first because the builder or setters can leave collections null, and the size calls
        // below would then throw NullPointerException.
        initCollections();

        result.append("EnrollmentConfig: ");
        result.append("mamClientName=").append(mamClientName).append('\n');
        result.append("serverFQDN=").append(serverFQDN).append('\n');
        result.append("enableFIPSMode=").append(enableFIPSMode).append('\n');
        result.append("appcUrlString=").append(appcUrlString).append('\n');
        result.append("deviceToken=").append(deviceToken).append('\n');
        result.append("deviceId=").append(deviceId).append('\n');
        result.append("deviceName=").append(deviceName).append('\n');
        result.append("athenaAuthDomain=").append(athenaAuthDomain).append('\n');
        result.append("workspaceFQDN=").append(workspaceFQDN).append('\n');
        result.append("oidcAthenaClientId=").append(oidcAthenaClientId).append('\n');
        // Shows only whether the discovery endpoint is set: a null or empty value prints nothing,
        // and any other value prints three dots.
        result.append("oidcDiscoveryEndpoint=").append(TextUtils.isEmpty(oidcDiscoveryEndpoint) ? "" : "...").append('\n');
        // Collections are summarized by size, not contents.
        result.append("resources=").append(resources.size()).append('\n');
        result.append("endpoints=").append(endpoints.size()).append('\n');
        result.append("clientProperties=").append(clientProperties.size()).append('\n');

        return result.toString();
    }

    /**
     * Collects values through chained setters and passes them to the builder constructor in build;
     * unset fields stay null, or 0 for resourcesAcquiredTime.
     */
    public static class EnrollmentConfigBuilder {
        private String mamClientName;
        private String serverFQDN;
        private String appcUrlString;
        private String deviceToken;
        private String deviceId;
        private String deviceName;
        private String athenaAuthDomain;
        private String workspaceFQDN;
        private String oidcAthenaClientId;
        private String oidcDiscoveryEndpoint;
        private URL citrixStoreURL;
        private URL endPointServicesUrl;
        private URL deviceRegistrationUrl;
        private URL deviceDeregistrationUrl;
        private long resourcesAcquiredTime;
        private Boolean enableFIPSMode;
        private ArrayList<Resource> resources;
        private HashMap<String, URL> endpoints;
        private HashMap<String, String> clientProperties;

        /**
         * Package-private, so callers outside the package obtain a builder through
         * EnrollmentConfig.builder().
         */
        EnrollmentConfigBuilder() {
        }

        public EnrollmentConfig.EnrollmentConfigBuilder appcUrlString(String appcUrlString) {
            this.appcUrlString = appcUrlString;
            return this;
        }

        public EnrollmentConfig.EnrollmentConfigBuilder athenaAuthDomain(String athenaAuthDomain) {
            this.athenaAuthDomain = athenaAuthDomain;
            return this;
        }

        /**
         * Arguments follow the builder constructor's parameter order. That constructor skips
         * initCollections, so unset collections remain null in the result.
         */
        public EnrollmentConfig build() {
            return new EnrollmentConfig(mamClientName, serverFQDN, appcUrlString, deviceToken, deviceId, deviceName, athenaAuthDomain, workspaceFQDN, oidcAthenaClientId, oidcDiscoveryEndpoint, citrixStoreURL, endPointServicesUrl, deviceRegistrationUrl, deviceDeregistrationUrl, resourcesAcquiredTime, enableFIPSMode, resources, endpoints, clientProperties);
        }

        public EnrollmentConfig.EnrollmentConfigBuilder citrixStoreURL(URL citrixStoreURL) {
            this.citrixStoreURL = citrixStoreURL;
            return this;
        }

        /**
         * The map is passed on by reference, so the built config shares it with the caller.
         */
        public EnrollmentConfig.EnrollmentConfigBuilder clientProperties(HashMap<String, String> clientProperties) {
            this.clientProperties = clientProperties;
            return this;
        }

        public EnrollmentConfig.EnrollmentConfigBuilder deviceDeregistrationUrl(URL deviceDeregistrationUrl) {
            this.deviceDeregistrationUrl = deviceDeregistrationUrl;
            return this;
        }

        public EnrollmentConfig.EnrollmentConfigBuilder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public EnrollmentConfig.EnrollmentConfigBuilder deviceName(String deviceName) {
            this.deviceName = deviceName;
            return this;
        }

        public EnrollmentConfig.EnrollmentConfigBuilder deviceRegistrationUrl(URL deviceRegistrationUrl) {
            this.deviceRegistrationUrl = deviceRegistrationUrl;
            return this;
        }

        public EnrollmentConfig.EnrollmentConfigBuilder deviceToken(String deviceToken) {
            this.deviceToken = deviceToken;
            return this;
        }

        public EnrollmentConfig.EnrollmentConfigBuilder enableFIPSMode(Boolean enableFIPSMode) {
            this.enableFIPSMode = enableFIPSMode;
            return this;
        }

        public EnrollmentConfig.EnrollmentConfigBuilder endPointServicesUrl(URL endPointServicesUrl) {
            this.endPointServicesUrl = endPointServicesUrl;
            return this;
        }

        public EnrollmentConfig.EnrollmentConfigBuilder endpoints(HashMap<String, URL> endpoints) {
            this.endpoints = endpoints;
            return this;
        }

        public EnrollmentConfig.EnrollmentConfigBuilder mamClientName(String mamClientName) {
            this.mamClientName = mamClientName;
            return this;
        }

        public EnrollmentConfig.EnrollmentConfigBuilder oidcAthenaClientId(String oidcAthenaClientId) {
            this.oidcAthenaClientId = oidcAthenaClientId;
            return this;
        }

        public EnrollmentConfig.EnrollmentConfigBuilder oidcDiscoveryEndpoint(String oidcDiscoveryEndpoint) {
            this.oidcDiscoveryEndpoint = oidcDiscoveryEndpoint;
            return this;
        }

        public EnrollmentConfig.EnrollmentConfigBuilder resources(ArrayList<Resource> resources) {
            this.resources = resources;
            return this;
        }

        public EnrollmentConfig.EnrollmentConfigBuilder resourcesAcquiredTime(long resourcesAcquiredTime) {
            this.resourcesAcquiredTime = resourcesAcquiredTime;
            return this;
        }

        public EnrollmentConfig.EnrollmentConfigBuilder serverFQDN(String serverFQDN) {
            this.serverFQDN = serverFQDN;
            return this;
        }

        @Override
        public String toString() {
            // Lists every builder field with its raw value, including the collections in their own
            // toString form.
            return "EnrollmentConfig.EnrollmentConfigBuilder(mamClientName=" + this.mamClientName + ", serverFQDN=" + this.serverFQDN + ", appcUrlString=" + this.appcUrlString + ", deviceToken=" + this.deviceToken + ", deviceId=" + this.deviceId + ", deviceName=" + this.deviceName + ", athenaAuthDomain=" + this.athenaAuthDomain + ", workspaceFQDN=" + this.workspaceFQDN + ", oidcAthenaClientId=" + this.oidcAthenaClientId + ", oidcDiscoveryEndpoint=" + this.oidcDiscoveryEndpoint + ", citrixStoreURL=" + this.citrixStoreURL + ", endPointServicesUrl=" + this.endPointServicesUrl + ", deviceRegistrationUrl=" + this.deviceRegistrationUrl + ", deviceDeregistrationUrl=" + this.deviceDeregistrationUrl + ", resourcesAcquiredTime=" + this.resourcesAcquiredTime + ", enableFIPSMode=" + this.enableFIPSMode + ", resources=" + this.resources + ", endpoints=" + this.endpoints + ", clientProperties=" + this.clientProperties + ")";
        }

        public EnrollmentConfig.EnrollmentConfigBuilder workspaceFQDN(String workspaceFQDN) {
            this.workspaceFQDN = workspaceFQDN;
            return this;
        }
    }
}
