package com.pelvaro.auth;

/**
 * Internal configuration and testing switches.
 */
public class EnvironmentConfig {

    /**
     * @return true if an override gateway URL is available.
     */
    public static boolean hasGatewayUrl() {
        return getGatewayUrl() != null;
    }

    /**
     * Returns the override authentication type.
     *
     * @return the authentication type to use, or null if none is set
     */
    public static GatewayInfo.AuthenticationType getAuthType() {
        // Each is* switch below returns false, so this always returns defaultAuthType, which is
        // null unless it is set from within the package.
        if (isCertOnly()) {
            return GatewayInfo.AuthenticationType.CERT;
        } else if (isDomainOnly()) {
            return GatewayInfo.AuthenticationType.DOMAIN;
        } else if (isCertAndDomain()) {
            return GatewayInfo.AuthenticationType.CERT_AND_DOMAIN;
        }

        return defaultAuthType;
    }

    /**
     * Returns the override gateway URL.
     *
     * @return the gateway URL, or null if none is set
     */
    public static String getGatewayUrl() {
        // The checks run in a different order from getAuthType, which matters only if more than
        // one switch is true. With all switches false, this returns overrideUrl.
        if (isCertOnly()) {
            return "https://gateway-cert.example";
        } else if (isCertAndDomain()) {
            return "https://gateway-cert-domain.example";
        } else if (isDomainOnly()) {
            return "https://gateway-domain.example";
        }

        return overrideUrl;
    }

    /**
     * @return true if the test mode is enabled for this build.
     */
    public static boolean getEnabled() {
        return enabled;
    }

    /**
     * Indicates whether AuthMan is operating in "Test Mode".
     *
     * @return true if AuthMan is in test mode
     */
    public static boolean getTestMode() {
        return testMode;
    }

    /**
     * Indicates whether debug messages are enabled.
     *
     * @return true if debug messages are enabled
     */
    public static boolean getDebugMode() {
        return debugMode;
    }

    /**
     * Enables or disables Test Mode.
     *
     * @param value true if AuthMan is operating in test mode
     */
    public static void setTestMode(boolean value) {
        testMode = value;
    }

    /**
     * Whether the test mode is supported; always true.
     */
    public static boolean isSupported() {
        return true;
    }

    /**
     * Fixed values: test support is never disabled and this is never a secure build.
     */
    public static boolean isDisabled() {
        return false;
    }

    /**
     * @return true if this build is a secure build
     */
    public static boolean isSecureMode() {
        return false;
    }

    private static boolean isCertAndDomain() {
        return false;
    }

    private static boolean isCertOnly() {
        return false;
    }

    private static boolean isDomainOnly() {
        return false;
    }

    /**
     * The override authentication type, if set.
     */
    static GatewayInfo.AuthenticationType defaultAuthType;

    /**
     * The override gateway URL, if set.
     */
    private static String overrideUrl;

    /**
     * Stored in static fields, so a change affects the whole process; there is no synchronisation.
     */
    private static boolean enabled = true;

    private static boolean testMode = false;

    private static boolean debugMode = false;
}
