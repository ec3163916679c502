/*
 * Holds one published resource's metadata as public fields. The String constructor fills those
 * fields from JSON text, and toJSONObject writes them back through the ExtJsonObject helpers under
 * the same key names, so that output's text can be read back by the constructor. CREATOR lets
 * ExtJsonObject build instances from raw bytes. The properties map carries extra string settings
 * keyed by the PROPERTY_ constants. Its policies entry holds Base64 text that getPoliciesXml
 * decodes and getPolicies parses. equals and hashCode cover the same fields, and initCollections
 * keeps the four collections non-null so that those methods and toString can call into them.
 */
package com.pelvaro.sdk.apputils.model;

import android.util.Base64;

import com.pelvaro.sdk.logging.api.Logger;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Resource implements ExtJsonObject.IObjectWriter {
    public static final String KEY_PUBLISHED_RESOURCES = "PublishedResources";

    /**
     * Subscription states. fromInt maps by declaration order, so reordering or inserting constants
     * changes what each integer means.
     */
    public enum SubscriptionStatus {
        SUBSCRIBED,
        NOTSUBSCRIBED,
        PENDING,
        APPROVED,
        DENIED,
        PENDINGUNSUBSCRIBE,
        SUBSCRIBEDPENDINGUNSUBSCRIBE,
        CONFLICTINGSUBSCRIPTIONSTATE,
        GENERALWORKFLOWCONFLICT,
        MISSINGSUBSCRIPTION,
        GENERALDATASTORECONFLICT,
        UNKNOWN;
        /**
         * Maps an ordinal to its constant: 0 gives SUBSCRIBED and 2 gives PENDING. Anything below
         * 0 or at or above the constant count, such as -1 or 12, gives UNKNOWN instead of
         * throwing.
         */
        public static SubscriptionStatus fromInt(int i) {
            return ((i < 0) || (i >= values().length)) ? UNKNOWN : values()[i];
        }
        /**
         * Matches by name ignoring case, so "pending" and "PENDING" both give PENDING. Null or an
         * unmatched string such as "active" leaves UNKNOWN, since equalsIgnoreCase returns false
         * for null.
         */
        public static SubscriptionStatus fromString(String s) {
            SubscriptionStatus status = UNKNOWN;
            for (int i = 0; i < values().length; i++)
                if (values()[i].name().equalsIgnoreCase(s)) {
                    status = values()[i];
                    break;
                }
            return status;
        }
    }

    private static final Logger logger = Logger.getLogger("Resource");

    public String id;
    public String title;
    public String summary;
    public String path;
    public String contentLocation;
    public String resourceType;
    public String imageHash;
    public int imageSize;
    public int imageDepth;
    public URL link;
    public URL accessOneTimeTicket;
    public URL image;
    public URL icon;
    public boolean enabled;
    public boolean workflowEnabled;
    /**
     * The collections start empty so a default-constructed instance can be compared, hashed and
     * printed without null checks.
     */
    public ArrayList<String> clientTypes = new ArrayList<>();
    public ArrayList<String> keywords = new ArrayList<>();
    public boolean workflowWithoutClientInteraction;
    /**
     * Raw status text as received. getSubscriptionStatus interprets it, so values with no matching
     * constant are kept here rather than lost.
     */
    public String subStatus;
    public ArrayList<URL> subscriptionActions = new ArrayList<>();
    public HashMap<String, String> properties = new HashMap<>();

    public Resource() {
        initCollections();
    }

    /**
     * Parses JSON text into the fields. A parse failure is logged, not thrown, so the object is
     * still built. Fields assigned before the failing call keep their values, and the rest stay at
     * Java defaults (null, 0, false) or at their empty initial collections.
     */
    public Resource(String resourceData) {

        try {
            ExtJsonObject obj = new ExtJsonObject(resourceData);
            id = obj.optString("id");
            title = obj.optString("title");
            summary = obj.optString("summary");
            path = obj.optString("path");
            contentLocation = obj.optString("contentLocation");
            resourceType = obj.optString("resourceType");
            imageHash = obj.optString("imageHash");
            imageSize = obj.optInt("imageSize");
            imageDepth = obj.optInt("imageDepth");
            enabled = obj.optBoolean("enabled");
            workflowEnabled = obj.optBoolean("workflowEnabled");
            subStatus = obj.optString("subStatus");
            workflowWithoutClientInteraction = obj.optBoolean("workflowWithoutClientInteraction");
            clientTypes = obj.optArrayListString("clientTypes");
            keywords = obj.optArrayListString("keywords");
            subscriptionActions = obj.optArrayListURL("subscriptionActions");
            properties = obj.optHashMapStringString("properties");
            link = obj.optURL("link");
            accessOneTimeTicket = obj.optURL("accessOneTimeTicket");
            image = obj.optURL("image");
            icon = obj.optURL("icon");
            // Logs the whole parsed object at debug level, including every property such as the
            // Base64 policies.
            logger.debug10("Resource = " + obj.toString());
        }
        catch (IOException | JSONException e) {
            logger.critical("Exception thrown parsing Resource JSON", e);
            // The raw input is logged as well, since the exception alone does not show which text
            // failed to parse.
            logger.critical("JSON = " + resourceData);
        }

        // Runs after the try block on both the success and failure paths, replacing any collection
        // that an opt call set to null.
        initCollections();
    }

    /**
     * Lets ExtJsonObject rebuild a Resource from serialized bytes through fromBytes.
     */
    public static final ExtJsonObject.IObjectCreator<Resource> CREATOR = Resource::fromBytes;

    private static Resource fromBytes(byte[] bytes) throws JSONException, IOException {
        // Decodes with the platform default charset. Because the constructor catches parse errors,
        // malformed bytes give a partly filled Resource rather than an exception.
        return new Resource(new String(bytes));
    }

    private void initCollections() {
        if (clientTypes == null)
            clientTypes = new ArrayList<>();
        if (keywords == null)
            keywords = new ArrayList<>();
        if (subscriptionActions == null)
            subscriptionActions = new ArrayList<>();
        if (properties == null)
            properties = new HashMap<>();
    }

    @Override
    public boolean equals(Object other) {
        boolean isEqual = false;
        // Any object that is not a Resource, including null, leaves isEqual false.
        if (other != null && other instanceof Resource) {
            Resource o = (Resource)other;
            // Compares every field. Primitives are boxed through Objects.equals, and the four
            // collections are compared by content, which needs this object's collections to be
            // non-null as initCollections keeps them.
            isEqual =
                    Objects.equals(id, o.id) &&
                            Objects.equals(title, o.title) &&
                    Objects.equals(summary, o.summary) &&
                            Objects.equals(path, o.path) &&
                            Objects.equals(contentLocation, o.contentLocation) &&
                            Objects.equals(resourceType, o.resourceType) &&
                            Objects.equals(imageHash, o.imageHash) &&
                            Objects.equals(subStatus, o.subStatus) &&
                            Objects.equals(imageSize, o.imageSize) &&
                            Objects.equals(imageDepth, o.imageDepth) &&
                            Objects.equals(enabled, o.enabled) &&
                            Objects.equals(workflowEnabled, o.workflowEnabled) &&
                            Objects.equals(workflowWithoutClientInteraction, o.workflowWithoutClientInteraction) &&
                            Objects.equals(link, o.link) &&
                            Objects.equals(accessOneTimeTicket, o.accessOneTimeTicket) &&
                            Objects.equals(image, o.image) &&
                            Objects.equals(icon, o.icon) &&
                            keywords.equals(o.keywords) &&
                            clientTypes.equals(o.clientTypes) &&
                            subscriptionActions.equals(o.subscriptionActions) &&
                            properties.equals(o.properties);
        }
        return isEqual;
    }
    public static final String
            PROPERTY_MAM_APK_MANIFEST = "MamApkManifestm",
            PROPERTY_MAM_APP_ID = "MamAppID",
            PROPERTY_MAM_PACKAGE_ID = "MamPackageID",
            PROPERTY_MAM_URI_SCHEME = "UriScheme",
            PROPERTY_MAM_APP_RESOURCE_ID = "MobileAppResourceID",
            PROPERTY_MAM_APP_VERSION = "MamAppVersion",
            PROPERTY_MAM_APP_VERSION_CODE = "MamAppVersionCode",
            PROPERTY_MAM_TOOLS_VERSION = "MamToolsVersion",
            PROPERTY_MAM_TOOLS_PRODUCT_VERSION = "MamToolsProductVersion",
            PROPERTY_MAM_TOOLS_CHANGELIST = "MamToolsChangeList",
            PROPERTY_MAM_TOOLS_SDK_VERSION = "MamToolsSDKVersion",
            PROPERTY_MAM_PUBLIC_KEY_HASH = "MamPublicKeyHash",
            PROPERTY_MAM_EXCLUDE_DEVICE_TYPES = "MamExcludeDeviceTypes",
            PROPERTY_MAM_MIN_PLATFORM = "MamMinPlatform",
            PROPERTY_MAM_MAX_PLATFORM = "MamMaxPlatform",
            PROPERTY_MAM_APP_TYPE = "MamAppType",
            PROPERTY_MAM_WRAPPING_TIME = "MamWrappingTime",
            PROPERTY_MAM_APPLICATION_TYPE = "MDXApplicationType",
            PROPERTY_MAM_BUNDLE_ID = "MamBundleID",
            PROPERTY_MAM_DOWNLOAD_URL = "MamDownloadURL",
            PROPERTY_MAM_MOBILE_INSTALL_URL = "mobileinstallurl",
            PROPERTY_MAM_MOVILE_APP_LINK_URL = "MobileAppLinkURL",
            PROPERTY_MAM_POLICIES = "MamPolicies";

    // Get policies
    public Policies getPolicies() {
        // With no policies property the caller gets an empty Policies instead of null.
        Policies policies = new Policies();
        byte[] policiesXml = getPoliciesXml();
        if (policiesXml != null)
            policies.parse(policiesXml);
        return policies;
    }

    public byte[] getPoliciesXml() {
        byte[] xmlData = null;
        String base64Data = properties.get(PROPERTY_MAM_POLICIES);
        if (base64Data != null)
            xmlData = Base64.decode(base64Data, Base64.DEFAULT);
        return xmlData;
    }

    public SubscriptionStatus getSubscriptionStatus() {
        // For example, a subStatus of "Denied" yields DENIED, while null yields UNKNOWN.
        return SubscriptionStatus.fromString(subStatus);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal objects get equal hashes. Since
        // the fields are public and mutable, changing one after storing the object in a hash-based
        // collection leaves it filed under its old hash.
        return Objects.hash(id, title, summary, path, contentLocation, resourceType, imageHash, subStatus, imageSize, imageDepth, enabled, workflowEnabled, workflowWithoutClientInteraction, link, accessOneTimeTicket, image, icon, keywords, clientTypes, subscriptionActions, properties);
    }

    // This Method is used to Serialize the required fields of this class to a JSONObject
    @Override
    public JSONObject toJSONObject() throws JSONException
    {
        // Key names mirror those read by the String constructor, so this object's JSON text can be
        // passed back to that constructor.
        ExtJsonObject json = new ExtJsonObject();
        json.put("id", id);
        json.put("title", title);
        json.put("summary", summary);
        json.put("path", path);
        json.put("contentLocation", contentLocation);
        json.put("resourceType", resourceType);
        json.put("imageHash", imageHash);
        json.put("subStatus", subStatus);
        json.put("imageSize", imageSize);
        json.put("imageDepth", imageDepth);
        json.put("enabled", enabled);
        json.put("workflowEnabled", workflowEnabled);
        json.put("workflowWithoutClientInteraction", workflowWithoutClientInteraction);
        json.putListString("clientTypes", clientTypes);
        json.putListString("keywords", keywords);
        json.putArrayListUrl("subscriptionActions", subscriptionActions);
        json.putHashMapStringString("properties", properties);
        json.putUrl("link", link);
        json.putUrl("accessOneTimeTicket", accessOneTimeTicket);
        json.putUrl("image", image);
        json.putUrl("icon", icon);
        return json;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Fields are public and callers may have set them to null, so the collections are restored
        // before size() is called on them.
        initCollections();
        sb.append("Resource: id=").append(id).append('\n');
        sb.append(" title=").append(title).append('\n');
        sb.append(" type=").append(resourceType).append('\n');
        sb.append(" summary=").append(summary).append('\n');
        sb.append(" path=").append(path).append('\n');
        sb.append(" contentLocation=").append(contentLocation).append('\n');
        sb.append(" resourceType=").append(resourceType).append('\n');
        sb.append(" imageHash=").append(imageHash).append('\n');
        sb.append(" subStatus=").append(subStatus).append('\n');
        sb.append(" enabled=").append(enabled).append('\n');
        // Lists are summarized by count only, while properties are printed in full, one entry per
        // line, in HashMap iteration order.
        sb.append(" clientTypes=").append(clientTypes.size()).append('\n');
        sb.append(" keywords=").append(keywords.size()).append('\n');
        sb.append(" props=").append(properties.size()).append('\n');
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            sb.append("  ").append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
        }
        sb.append(" policies=").append(properties.get(PROPERTY_MAM_POLICIES)).append('\n');

        return sb.toString();
    }

}
