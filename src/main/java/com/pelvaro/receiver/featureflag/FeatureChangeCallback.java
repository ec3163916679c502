package com.pelvaro.receiver.featureflag;

/**
 * Told the new value of a watched feature.
 */
public interface FeatureChangeCallback {
    void onFeatureChanged(String name, Object value);
}
