package com.pelvaro.sdk.featureflag.api;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.sdk.featureflag.impl.FlagStore;
import com.pelvaro.sdk.featureflag.model.FeatureFlagStatus;
import com.pelvaro.sdk.featureflag.model.LDFeatures;
import com.pelvaro.sdk.logging.api.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides the caller with APIs to retrieve featureflags from the store.
 * Note:
 *  initialize() needs to be called to populate the API with featureflags from local cache or server
 */
public class FeatureFlagAPI {
    private static final Logger logger = Logger.getLogger("FFAPI");

    private FeatureFlagAPI() {
        // Not to be instantiated
    }

    /**
     * Delegates to the store obtained for this context; no null check is made here, unlike in
     * initialize().
     */
    public static FeatureFlagStatus getFeatureFlag(Context context, String flagName) {
        return FlagStore.getInstance(context).getFlagStatus(flagName);
    }

    public static Map<String, FeatureFlagStatus> getFeatureFlags(Context context) {
        // Reads the persisted flags directly from secure storage rather than through the store.
        LDFeatures flags = LDFeatures.load(context);
        if (flags != null)
            return flags.getFFStatusMap();

        logger.warning("LDFeatures not found, returning an empty map.");
        // A fresh mutable map is returned each time, so callers never share or alter stored state.
        return new HashMap<>();
    }

    public static void initialize(Context context) {
        final String trace = "initialize";
        logger.enter(trace);
        // update store to initialize and load features if necessary
        if (FlagStore.getInstance(context) == null) {
            logger.error("Failed to initialize FeatureFlagAPI.");
        }
        logger.exit(trace);
    }

    public static boolean isExpired(Context context) {
        return FlagStore.getInstance(context).isExpired();
    }

    @SuppressWarnings("UnusedReturnValue")
    public static synchronized boolean refreshFeatureFlags(Context context, Bundle data, String serverName, String sessionId) {
        return FlagStore.getInstance(context).refreshFlagsForUser(context, data, serverName, sessionId);
    }

}
