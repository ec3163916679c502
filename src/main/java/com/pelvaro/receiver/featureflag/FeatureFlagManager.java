package com.pelvaro.receiver.featureflag;

import android.content.Context;


import java.util.HashMap;

public class FeatureFlagManager {

    /**
     * Both maps are created lazily and are not synchronized. dispatchValue assumes
     * registerCallback ran first, otherwise callbacks is null.
     */
    private static HashMap<String, FeatureChangeCallback> callbacks;
    static HashMap<String, LaunchDarklyService.FeatureCallback> listeners;

    public static FeatureFlagManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Forwards a feature value to the callback registered for that feature.
     */
    private static void dispatchValue(String name, Object value) {
        FeatureChangeCallback callback = callbacks.get(name);
        if (callback != null) {
            callback.onFeatureChanged(name, value);
        }
    }

    /**
     * @param isProductionBuild whether this is a production build
     */
    public void init(Context context, Boolean isProductionBuild) {
        LaunchDarklyService.getInstance().init(context, isProductionBuild);
    }

    /**
     * @param storeId   store the features are registered for
     * @param customProperties JSON with the custom properties used for the feature rollout
     * @param featuresJson JSON with the UI features and their defaults
     * @param userKey key of the user the features are asked for
     */
    public void configure(Context context, String storeId, String customProperties, String featuresJson, String userKey) {
        LaunchDarklyService.getInstance().createUser(context, storeId, customProperties,featuresJson, userKey);
    }

    /**
     * @param storeId store the feature is asked for
     * @param featureName name of the feature
     * @return the value of the feature
     */
    public Object getSetting(String storeId, String featureName) {
        return LaunchDarklyService.getInstance().getFeatureValue(storeId,featureName);
    }

    /**
     * @param name feature to watch
     * @param callback called when the value of the feature changes
     */
    public void registerCallback(String name, FeatureChangeCallback callback) {
        // One callback per feature name: registering again replaces the earlier callback.
        if (callbacks == null) {
            callbacks = new HashMap<>();
        }
        callbacks.put(name, callback);
        if (listeners == null) {
            listeners = new HashMap<>();
        }
        LaunchDarklyService service = LaunchDarklyService.getInstance();
        // Each registration adds a new listener to the service while the map keeps only the latest
        // one. Earlier listeners stay registered with the service and forward to whatever callback
        // is current.
        LaunchDarklyService.FeatureCallback listener = (value) -> {
            dispatchValue(name, value);
        };
        service.requestFeature(name, listener);
        listeners.put(name, listener);
    }

    /**
     * The holder class gives a lazily created single instance without explicit locking.
     */
    private static class InstanceHolder {

        private static final FeatureFlagManager INSTANCE = new FeatureFlagManager();
    }

    private FeatureFlagManager() {

    }
}
