/*
 * Holds one set of feature flags, as flag name to Boolean, plus an expiry time, and persists it in
 * secure storage under the key "LDFeatures". The JSON-string constructor (also reached through
 * CREATOR on load) and toJSONObject (used on save) must use the same two keys, or a saved object
 * reads back without its data. Readers turn each Boolean into a FeatureFlagStatus.
 */
package com.pelvaro.sdk.featureflag.model;

import android.content.Context;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses, enumerates, and persists featureFlags.
 */
public class LDFeatures implements ExtJsonObject.IObjectWriter {

    private long expiryTime;
    private Map<String, Boolean> featureFlagStatusMap;

    /**
     * Lets secure storage rebuild an instance from the stored bytes, which fromBytes decodes into
     * a string and parses as JSON.
     */
    public static final ExtJsonObject.IObjectCreator<LDFeatures> CREATOR = LDFeatures::fromBytes;

    public LDFeatures(long expiryTime, Map<String, Boolean> flagStatusMap) {
        // The map is kept as passed and not copied, so later changes by the caller show up here.
        this.expiryTime = expiryTime;
        this.featureFlagStatusMap = flagStatusMap;
    }

    public LDFeatures(String featureFlagsJSON) throws JSONException {
        ExtJsonObject xJson = new ExtJsonObject(featureFlagsJSON);
        expiryTime = xJson.optLong("expiryTime");
        featureFlagStatusMap = xJson.optHashMapStringBoolean("featureFlagsStatusMap");
    }

    private static LDFeatures fromBytes(byte[] bytes) throws JSONException {
        return new LDFeatures(new String(bytes));
    }

    /**
     * A null status becomes NOT_DEFINED through fromBoolean.
     */
    private static void putFeatureFlag(Map<String, FeatureFlagStatus> flags, String flag, Boolean status) {
        flags.put(flag, FeatureFlagStatus.fromBoolean(status));
    }

    public static LDFeatures load(Context context) {
        return SecureStorageAPI.getInstance().getJsonObject(context, CREATOR, "LDFeatures", 0);
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    /**
     * Builds a new map on each call, so changing it never alters the stored flags; a null source
     * map gives an empty map.
     */
    public Map<String, FeatureFlagStatus> getFFStatusMap() {
        if (null == featureFlagStatusMap) {
            return new HashMap<>();
        } else {
            Map<String, FeatureFlagStatus> flags = new HashMap<>();
            featureFlagStatusMap.forEach((flagName, status) -> {
                putFeatureFlag(flags, flagName, status);
            });
            return flags;
        }
    }

    public FeatureFlagStatus getFeatureFlag(String flag) {
        // A missing map gives NOT_AVAILABLE, while a flag absent from a present map gives a null
        // lookup and so NOT_DEFINED; for example, with {"a": true}, "a" is ENABLED and "b" is
        // NOT_DEFINED.
        if (null == featureFlagStatusMap) {
            return FeatureFlagStatus.NOT_AVAILABLE;
        } else {
            return FeatureFlagStatus.fromBoolean(featureFlagStatusMap.get(flag));
        }
    }

    public boolean save(Context context) {
        return SecureStorageAPI.getInstance().putJsonObject(context, "LDFeatures", this, 0);
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        ExtJsonObject xJson = new ExtJsonObject();

        xJson.put("expiryTime", expiryTime);
        xJson.putHashMapStringBoolean("featureFlagsStatusMap", featureFlagStatusMap);

        return xJson;
    }
}
