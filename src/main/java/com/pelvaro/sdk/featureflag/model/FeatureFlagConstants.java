package com.pelvaro.sdk.featureflag.model;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * FeatureFlagConstants to hold all the application incorporated featureflags.
 * Note:
 *  newly added featureflag must be added to featureFlagsSet.
 */
public class FeatureFlagConstants {

    public static final String ANDROID_MAMSDK_MITM_NATIVE_HTTP = "android.mamsdk.mitm.native_http";
    /**
     * Every flag constant must be listed here to appear in the returned set.
     */
    private static final Set<String> featureFlagsSet = new HashSet<>(Arrays.asList(
            ANDROID_MAMSDK_MITM_NATIVE_HTTP));

    private FeatureFlagConstants() {
        // Not to be instantiated
    }

    public static Set<String> getFeatureFlagsSet() {
        // Returns the backing set itself, so callers can modify it.
        return featureFlagsSet;
    }
}
