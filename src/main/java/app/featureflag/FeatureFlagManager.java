/*
 * Keeps per-store boolean feature flags for the app, fed by a flag provider reached through the
 * receiver package's manager of the same name. initialize must run first: it starts that manager,
 * reads the custom-property and feature JSON assets and loads previously persisted flag values.
 * configureForStore then, if the provider is on for the store, encodes the store URL into an id,
 * fills device properties, configures the provider and registers a change callback for each listed
 * feature. Flags are kept under "encodedStoreId:name" keys, which onFlagChanged updates and
 * persists and isFeatureEnabled reads.
 */
package app.featureflag;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper;
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferences;
import com.pelvaro.hdx.client.ClientVersion;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.logging2.Logger2;
import launchdarkly.LaunchDarklyProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureFlagManager {

    /**
     * JSON text read from the custom-properties asset; applyStore replaces it with the copy whose
     * values have been filled for the store.
     */
    private String customProperties;
    private String features;
    /**
     * Encoded id of the store last applied; null until applyStore runs, and while null the
     * two-argument isFeatureEnabled finds no flag.
     */
    private String storeId;
    /**
     * Keyed "encodedStoreId:featureName"; entries are created by registerFeatures and updated by
     * onFlagChanged.
     */
    private HashMap<String, FeatureFlag> flags = new HashMap<>();
    /**
     * Boolean values persisted from earlier sessions, under the same keys as flags; filled only by
     * loadCachedValues.
     */
    private HashMap<String, Boolean> cachedValues = new HashMap<>();

    /**
     * The holder class is initialized on the first getInstance call, and the JVM runs that
     * initialization once, so the singleton is built lazily.
     */
    private static class InstanceHolder {
        static final FeatureFlagManager instance = new FeatureFlagManager();
    }

    private class FeatureFlag {
        Object value;
        FeatureFlag(String name, Object value, String storeId) {
            this.value = value;
        }

        Object getValue() {
            return value;
        }

        void setValue(Object value) {
            this.value = value;
        }
    }

    FeatureFlagManager() {
    }

    /**
     * Expects JSON of the form {"Features":[{"name":...},...]}. A JSON error stops the loop, and
     * features already registered stay in place.
     */
    private void registerFeatures(Context context, String features, String storeId) {
        try {
            JSONObject json = new JSONObject(features);
            JSONArray jsonFeatures = json.getJSONArray("Features");
            for (int i = 0; i < jsonFeatures.length(); i++) {
                JSONObject jsonFeature = jsonFeatures.getJSONObject(i);
                String name = jsonFeature.getString("name");
                Object flagValue = resolveFeature(storeId, name);
                // A value that is not a Boolean, including a null from resolveFeature, is stored
                // as null, so isFeatureEnabled falls back to its default for it.
                flags.put(storeId + ":" + name, new FeatureFlag(name, (flagValue instanceof Boolean) ? flagValue : null, storeId));
                com.pelvaro.receiver.featureflag.FeatureFlagManager fm = com.pelvaro.receiver.featureflag.FeatureFlagManager.getInstance();
                // The callback is registered under the same key as the entry in flags, so
                // onFlagChanged can look the entry up directly.
                fm.registerCallback(storeId + ":" + name, (key, value) -> onFlagChanged(context, key, value));
                Logger2.info("FeatureFlagManager", name);
            }
        } catch (JSONException e) {
            Logger2.error("FeatureFlagManager", "Json parsing error: " + e.getMessage());
        }
    }

    /**
     * Returns the whole document again as text, with each entry of the "CustomProperties" array
     * given a "value" where fillProperty knows its name.
     */
    private String addCustomProperties(String customProperties, String storeId) throws JSONException {
        JSONObject json = new JSONObject(customProperties);
        JSONArray jsonProperties = json.getJSONArray("CustomProperties");
        for (int i = 0; i < jsonProperties.length(); i++) {
            JSONObject jsonProperty = jsonProperties.getJSONObject(i);
            String name = jsonProperty.getString("name");
            fillProperty(jsonProperty, name, storeId);
        }
        return json.toString();
    }

    /**
     * Names are matched without regard to case; an unknown name leaves the property as it is, with
     * any value it already had.
     */
    private void fillProperty(JSONObject jsonProperty, String name, String storeId) throws JSONException {
        if (name.equalsIgnoreCase("AppVersion")) {
            jsonProperty.put("value", ClientVersion.getVersionName());
        } else if (name.equalsIgnoreCase("APILevel")) {
            jsonProperty.put("value", Build.VERSION.SDK_INT);
        } else if (name.equalsIgnoreCase("OSVersion")) {
            jsonProperty.put("value", Build.VERSION.RELEASE);
        } else if (name.equalsIgnoreCase("Manufacturer")) {
            jsonProperty.put("value", Build.MANUFACTURER);
        } else if (name.equalsIgnoreCase("Model")) {
            jsonProperty.put("value", Build.MODEL);
        } else if (name.equalsIgnoreCase("Board")) {
            jsonProperty.put("value", Build.BOARD);
        } else if (name.equalsIgnoreCase("Product")) {
            jsonProperty.put("value", Build.PRODUCT);
        } else if (name.equalsIgnoreCase("Brand")) {
            jsonProperty.put("value", Build.BRAND);
        } else if (name.equalsIgnoreCase("StoreID")) {
            jsonProperty.put("value", storeId);
        }
    }

    /**
     * Lowercases the URL, collapses runs of slashes and trims one slash from each end, so
     * spellings of the same store give the same id. For example "A//B/" becomes "a/b/" and then
     * "a/b" before Base64 encoding. A double slash right after "http:" or "https:" is kept.
     */
    public static String encodeStoreId(String storeId) {
        storeId = storeId.toLowerCase(Locale.ROOT);
        //collapse repeated slashes, except the ones right after "https:" or "http:"
        storeId = storeId.replaceAll("(?<!https:)(?<!http:)/+", "/");
        storeId = storeId.replaceAll("^/|/$", "");
        // NO_WRAP keeps the Base64 output on one line, so the id can be put into keys such as
        // "id:name".
        return Base64.encodeToString(storeId.getBytes(), Base64.NO_WRAP);
    }

    private Object getFlagValue(String featureName) {
        FeatureFlag flag = null;
        if (storeId != null) {
            flag = flags.get(storeId + ":" + featureName);
        }
        return (flag != null) ? flag.getValue() : null;
    }

    /**
     * Prefers the provider's live setting; only when the provider gives null is the persisted
     * value for "storeId:feature" returned, and if that is absent too the result is null.
     */
    private Object resolveFeature(String storeId, String feature) {
        Object value = com.pelvaro.receiver.featureflag.FeatureFlagManager.getInstance().getSetting(storeId, feature);
        if (value == null) {
            Boolean cached = cachedValues.get(storeId + ":" + feature);
            if (cached != null) {
                Logger2.info("FeatureFlagManager", "Null value from provider sending previous value for feature " + feature + cached);
                return cached;
            }
        }
        return value;
    }

    /**
     * Gets the singleton instance of the FeatureFlagManager class
     *
     */
    public static FeatureFlagManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Any null or non-Boolean value counts as false. Only keys registered by registerFeatures are
     * updated and persisted; other keys are only logged.
     */
    private void onFlagChanged(Context context, String key, Object value) {
        Boolean flagValue = false;
        if (value != null && value instanceof Boolean) {
            flagValue = (Boolean) value;
        }

        FeatureFlag storedFlag = flags.get(key);
        if (storedFlag != null) {
            storedFlag.setValue(flagValue);
            // Persisting here is what lets loadCachedValues supply the value on a later start when
            // the provider returns nothing.
            FeatureFlagPrefs.storeFlag(context, key, flagValue);
        }

        if (flagValue) {
            Logger2.info("FeatureFlagManager", "Callback - Showing feature" + key);
        } else {
            Logger2.info("FeatureFlagManager", "Callback - Not Showing feature" + key);
        }
    }

    /**
     * Checks to see if a feature flag is enabled
     *
     * @param featureFlagName feature flag to check
     * @param defaultValue default value of flag if it can't be retrieved
     */
    public Boolean isFeatureEnabled(String featureFlagName, Boolean defaultValue) {
        // A stored Boolean overrides defaultValue; a missing or null flag, or no configured store,
        // leaves the default.
        Object flagValue = getFlagValue(featureFlagName);
        if (flagValue != null && flagValue instanceof Boolean) {
            defaultValue = (Boolean) flagValue;
        }

        if (defaultValue) {
            Logger2.info("FeatureFlagManager", "Showing feature " + featureFlagName);
        } else {
            Logger2.info("FeatureFlagManager", "Not Showing feature " + featureFlagName);
        }
        return defaultValue;
    }

    /**
     * Checks a feature flag for the given store rather than the one configured last
     *
     * @param storeUrl store url, as given to configureForStore
     * @param featureFlagName feature flag to check
     * @param defaultValue value when the store has none for the flag
     */
    public Boolean isFeatureEnabled(String storeUrl, String featureFlagName, Boolean defaultValue) {
        // Encodes the URL the same way applyStore does, so the key matches the one
        // registerFeatures used for that store.
        String key = encodeStoreId(storeUrl) + ":" + featureFlagName;
        FeatureFlag flag = flags.get(key);
        // For a store that was never registered in this session, the value persisted from an
        // earlier session is used instead.
        Object flagValue = (flag != null) ? flag.getValue() : cachedValues.get(key);
        return (flagValue instanceof Boolean) ? (Boolean) flagValue : defaultValue;
    }

    /**
     * Returns null when the asset cannot be opened or read; the error is logged.
     */
    public String readAsset(Context context, String name) {
        String data = null;
        try (InputStream is = context.getAssets().open(name)) {
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            data = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            Logger2.error("FeatureFlagManager", Logger2.getStackTraceString(ex));
        }
        return data;
    }

    /**
     * Only Boolean entries go into cachedValues, while all entries are logged; an exception while
     * reading is logged, and entries already copied are kept.
     */
    public void loadCachedValues(Context context) {
        SharedPreferences prefs = FeatureFlagPrefs.getPreferences(context);
        if (prefs != null) {
            try {
                Map<String, ?> keys = prefs.getAll();
                if (keys != null) {
                    for (Map.Entry<String, ?> entry : keys.entrySet()) {
                        if (entry.getValue() instanceof Boolean) {
                            cachedValues.put(entry.getKey(), (Boolean) entry.getValue());
                        }
                        Logger2.debug("map values", entry.getKey() + ": " +
                                entry.getValue().toString());
                    }
                }
            } catch (Exception e) {
                Logger2.error("FeatureFlagManager", Logger2.getStackTraceString(e));
            }
        }
    }

    public void initialize(Context context) {
        MultiprocessPreferences prefs = MultiprocessPreferenceHelper.getPreferences(context, "HDX");
        // When the flag has never been written, the build is treated as production.
        boolean isProd = prefs.getBoolean("IsProductionBuild", true);
        com.pelvaro.receiver.featureflag.FeatureFlagManager fm = com.pelvaro.receiver.featureflag.FeatureFlagManager.getInstance();
        fm.init(context, isProd);
        customProperties = readAsset(context, "HDXCustomProperties.json");
        features = readAsset(context, "hdxfeatures.json");
        // Loaded last, so resolveFeature has the persisted values before any store is applied.
        loadCachedValues(context);
    }

    /**
     * Configures launch darkly with the url of the store
     *
     * @param context application context
     * @param url     store url
     * @param userId  user of the store
     */

    public void configureForStore(Context context, String url, String userId) {
        // If the provider is off for this store, nothing changes: storeId and flags keep what the
        // last applied store set.
        if (LaunchDarklyProvider.Companion.getInstance().shouldTurnOnForStore(url, context)) {
            applyStore(context, url, userId);
            Logger2.info("FeatureFlagManager", "Launch Darkly has been turned on for this store " + url);
        } else {
            Logger2.error("FeatureFlagManager", "Launch Darkly has been turned off for this store " + url);
        }
    }

    void applyStore(Context context, String url, String userId) {
        this.storeId = encodeStoreId(url);
        try {
            // On a JSON error the earlier properties text is kept and configuration still goes
            // ahead with it.
            customProperties = addCustomProperties(customProperties, this.storeId);
        } catch (JSONException ex) {
            Logger2.error("FeatureFlagManager", Logger2.getStackTraceString(ex));
        }
        com.pelvaro.receiver.featureflag.FeatureFlagManager
                .getInstance()
                .configure(context, storeId, customProperties, features, userId);
        // Registration comes after configure, so resolveFeature reads settings for the store just
        // set up.
        registerFeatures(context, features, storeId);
    }
}
