/*
 * Parses a JSON string of the form {"Features":[{"name":...,"isUIFeature":...}]} into a
 * name-to-FeatureInfo map held by one shared instance, and answers lookups by name. Each feature's
 * enabled flag comes from its isUIFeature text. Names that were never parsed get a disabled
 * placeholder instead of null.
 */
package com.pelvaro.receiver.featureflag;

import android.content.Context;

import app.logging2.Logger2;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureFlagManager2 {
    private static FeatureFlagManager2 instance;
    private static final String TAG = "e";
    private final HashMap<String, FeatureInfo> features = new HashMap<>();

    /**
     * Name and flag pair that never changes after construction; toString gives the name, so a
     * placeholder prints as _unknown_feature.
     */
    public class FeatureInfo {
        private String name;
        private boolean enabled;

        public FeatureInfo(String str, boolean z) {
            this.name = str;
            this.enabled = z;
        }

        public boolean isEnabled() {
            return this.enabled;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    private FeatureFlagManager2(Context context, String str) {
        try {
            // A JSONException on any entry ends the loop, so entries before it stay in the map and
            // later ones are lost; a missing Features array leaves the map empty.
            JSONArray jSONArray = new JSONObject(str).getJSONArray("Features");
            for (int i = 0; i < jSONArray.length(); i++) {
                JSONObject jSONObject = jSONArray.getJSONObject(i);
                String string = jSONObject.getString("name");
                String string2 = jSONObject.getString("isUIFeature");
                Boolean bool = Boolean.FALSE;
                // Only the text true, in any letter case, enables a feature: "TRUE" gives true,
                // while "yes" or "1" give false. A repeated name overwrites the earlier entry.
                if (string2.equalsIgnoreCase("true")) {
                    bool = Boolean.TRUE;
                }
                this.features.put(string, new FeatureInfo(string, bool.booleanValue()));
            }
        } catch (JSONException e) {
            Logger2.error(TAG, "Json parsing error: " + e.getMessage());
        }
    }

    /**
     * Only the first call's JSON is parsed; later calls return the same instance and ignore their
     * arguments.
     */
    public static FeatureFlagManager2 getInstance(Context context, String str) {
        if (instance == null) {
            instance = new FeatureFlagManager2(context, str);
        }
        return instance;
    }

    /**
     * Returns a new disabled placeholder rather than null for unknown names or null entries, so
     * callers can call isEnabled on the result directly.
     */
    public FeatureInfo getFeature(String str) {
        if (!this.features.containsKey(str)) {
            return new FeatureInfo("_unknown_feature", false);
        }
        if (this.features.get(str) != null) {
            return this.features.get(str);
        }
        return new FeatureInfo("_unknown_feature", false);
    }

    boolean containsFeature(String str) {
        return this.features.containsKey(str);
    }
}
