package com.pelvaro.sdk.featureflag.model;

/**
 * Enum class to represent the FeatureFlag-status.
 */
public enum FeatureFlagStatus {
    ENABLED,
    DISABLED,
    NOT_DEFINED,
    /**
     * Returned when no flag map exists at all, as distinct from a flag absent from an existing
     * map.
     */
    NOT_AVAILABLE;

    /**
     * Converts the given Boolean status to the matching FeatureFlagStatus value.
     * @param status Boolean status of the featureflag.
     * @return NOT_DEFINED if status is {@code null};
     *         an otherwise matching FeatureFlagStatus value.
     */
    public static FeatureFlagStatus fromBoolean(Boolean status) {
        // A missing key and an explicit null both map to NOT_DEFINED.
        return status == null ? NOT_DEFINED : (status ? ENABLED : DISABLED);
    }
}
