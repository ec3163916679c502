/*
 * Holds the managed-app state and round-trips it as JSON in secure storage under "MamState". load
 * reads it through CREATOR, save writes what toJSONObject produces, and the JSON constructor
 * reverses toJSONObject key by key. Missing keys keep the field defaults, and an unknown client
 * type name falls back to UNKNOWN, so partial records still load.
 */
package com.pelvaro.sdk.appcore.model;

import android.content.Context;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.apputils.model.Resource;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The managed-app state kept across launches: which client manages the app, its resources and
 * client properties with the times they were fetched, and whether the app is locked.
 */
public class MamState implements ExtJsonObject.IObjectWriter {
    private static final Logger logger = Logger.getLogger("MamState");

    public static final String KEY_MAM_STATE = "MamState";

    public static final ExtJsonObject.IObjectCreator<MamState> CREATOR = data -> new MamState(new String(data));

    public enum MAMClientType {
        UNKNOWN, SECURE_HUB, INTUNE, MAM_SERVICES
    }

    public String cemServerFQDN;
    /**
     * Defaults to UNKNOWN, both for a new state and when the stored name is missing or not a
     * MAMClientType.
     */
    public MAMClientType mamClientType = MAMClientType.UNKNOWN;
    public boolean isAppLocked;
    public List<Resource> resourceList = new ArrayList<>();
    public long resourcesListTimestamp;
    public Map<String, String> clientProperties = new HashMap<>();
    public long clientPropertiesTimestamp;

    public MamState() {
    }

    public MamState(String json) throws JSONException {
        ExtJsonObject o = new ExtJsonObject(json);
        // The null fallback keeps a missing server name as null rather than an empty string.
        cemServerFQDN = o.optString("cemServerFQDN", null);
        try {
            // valueOf throws for a name the enum lacks. The catch turns that into UNKNOWN instead
            // of failing the whole load.
            mamClientType = MAMClientType.valueOf(o.optString("mamClientType", MAMClientType.UNKNOWN.name()));
        } catch (IllegalArgumentException e) {
            mamClientType = MAMClientType.UNKNOWN;
        }
        isAppLocked = o.optBoolean("isAppLocked");
        ArrayList<Resource> resources = o.optListOfResources("resourceList");
        // A null list or map in the stored JSON keeps the empty defaults, so after this
        // constructor resourceList and clientProperties are not null.
        if (resources != null) {
            resourceList = resources;
        }
        resourcesListTimestamp = o.optLong("resourcesListTimestamp");
        HashMap<String, String> props = o.optHashMapStringString("clientProperties");
        if (props != null) {
            clientProperties = props;
        }
        clientPropertiesTimestamp = o.optLong("clientPropertiesTimestamp");
    }

    public static MamState load(Context context) {
        // Uses the same key and the same final argument, 0, as save, so load reads back what save
        // wrote.
        return SecureStorageAPI.getInstance().getJsonObject(context, CREATOR, KEY_MAM_STATE, 0);
    }

    public boolean save(Context context) {
        boolean saved = SecureStorageAPI.getInstance().putJsonObject(context, KEY_MAM_STATE, this, 0);
        // A failed write is logged and reported through the return value. The object in memory is
        // unchanged.
        if (!saved) {
            logger.warning("Failed to save MamState");
        }
        return saved;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException, IOException {
        ExtJsonObject o = new ExtJsonObject();
        o.put("cemServerFQDN", cemServerFQDN);
        o.put("mamClientType", mamClientType.name());
        o.put("isAppLocked", isAppLocked);
        o.putListOfResources("resourceList", resourceList);
        // The timestamps are written as longs. The constructor reads them with optLong, so a
        // missing one comes back as 0.
        o.put("resourcesListTimestamp", resourcesListTimestamp);
        o.putHashMapStringString("clientProperties", clientProperties);
        o.put("clientPropertiesTimestamp", clientPropertiesTimestamp);
        return o;
    }

    @Override
    public String toString() {
        return "MamState{client=" + mamClientType + ", locked=" + isAppLocked + ", server=" + cemServerFQDN + "}";
    }
}
