/*
 * Parses a JSON document of features into a map from name to enabled flag, held in a lazily
 * created singleton. Each entry of the "Features" array supplies "name" and "isUIFeature". A
 * feature is enabled only when that string equals "true", ignoring case. Lookups of unknown names
 * return a disabled placeholder instead of null.
 */
package com.pelvaro.receiver.featureflag;

import android.content.Context;

import app.logging2.Logger2;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UiFeatureFlagManager {
    private static UiFeatureFlagManager instance;
    private static final String TAG = "e";
    private final HashMap<String, FeatureInfo> features = new HashMap<>();

    public class FeatureInfo {
        private String name;
        private boolean enabled;

        public FeatureInfo(String name, boolean enabled) {
            this.name = name;
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return this.enabled;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    /**
     * Example: {"Features":[{"name":"a","isUIFeature":"TRUE"}]} yields "a" as enabled. A parse
     * error stops at the failing entry: earlier entries stay in the map, later ones are skipped,
     * and the error is only logged.
     */
    private UiFeatureFlagManager(Context context, String featuresJson) {
        try {
            JSONArray featureArray = new JSONObject(featuresJson).getJSONArray("Features");
            for (int i = 0; i < featureArray.length(); i++) {
                JSONObject featureObject = featureArray.getJSONObject(i);
                String name = featureObject.getString("name");
                String isUIFeature = featureObject.getString("isUIFeature");
                Boolean enabled = Boolean.FALSE;
                if (isUIFeature.equalsIgnoreCase("true")) {
                    enabled = Boolean.TRUE;
                }
                // A repeated name overwrites the earlier entry, so the last occurrence wins.
                this.features.put(name, new FeatureInfo(name, enabled.booleanValue()));
            }
        } catch (JSONException e) {
            Logger2.error(TAG, "Json parsing error: " + e.getMessage());
        }
    }

    /**
     * Only the first call's JSON is parsed; later arguments are ignored.
     */
    public static UiFeatureFlagManager getInstance(Context context, String featuresJson) {
        if (instance == null) {
            instance = new UiFeatureFlagManager(context, featuresJson);
        }
        return instance;
    }

    /**
     * For names not present, returns a fresh disabled "_unknown_feature", so callers can call
     * isEnabled without a null check.
     */
    public FeatureInfo getFeature(String name) {
        if (!this.features.containsKey(name)) {
            return new FeatureInfo("_unknown_feature", false);
        }
        if (this.features.get(name) != null) {
            return this.features.get(name);
        }
        return new FeatureInfo("_unknown_feature", false);
    }

    /**
     * Lets callers tell a real disabled feature apart from the placeholder that getFeature
     * returns.
     */
    boolean containsFeature(String name) {
        return this.features.containsKey(name);
    }
}
