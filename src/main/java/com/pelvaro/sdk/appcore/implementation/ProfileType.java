package com.pelvaro.sdk.appcore.implementation;

/**
 * Enum representing different Profile types
 */
public enum ProfileType {
    PERSONAL,
    WORK,
    DEVICE_OWNER,
    /**
     * The resolver never returns this value.
     */
    DEDICATED_DEVICE,
    LEGACY_DEVICE_ADMIN,
}
