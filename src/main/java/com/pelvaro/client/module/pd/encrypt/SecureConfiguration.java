/*
 * Works out the session encryption level from profile properties and uses it to pick the protocol
 * driver. A level comes from an integer EncryptionLevel key or an EncryptionLevelSession name,
 * under plain or user WFClient keys depending on UseDefaultEncryption. Names decode to 0, 1, 2 or
 * 5, levels 3 and 4 are raised to 5, and values outside 0 to 5 become 5. Levels 0 and 1 select the
 * XOR driver and higher levels the SecureICA driver, while getCryptoOptions picks the option set
 * by whether the JSAFE classes load.
 */
package com.pelvaro.client.module.pd.encrypt;

import com.pelvaro.client.module.pd.encrypt.SecureICA.DHRC5Options;
import com.pelvaro.hdx.client.icaprofile.PropertySource;

public final class SecureConfiguration {
    private static final String PACKAGE_PREFIX = "com.pelvaro.client.module.pd.encrypt.SecureICA.";
    private static final String CRYPTO_OPTIONS = "DHRC5Options";
    private static final String CRYPTO_COMPONENT = "com.rsa.jsafe.JSAFE_SecureRandom";
    
    private SecureConfiguration() {
    }
    
    /**
     * Unknown names and null fall back to 1, so a decoded value is never -1 and ends the search in
     * findEncryptionLevel; all three RC5 key sizes give 5.
     */
    private static int decodeEncryptionLevelSessionValue(final String value) {
        int returnValue = 1;
        if ("None".equals(value)) {
            returnValue = 0;
        }
        else if ("Basic".equals(value)) {
            returnValue = 1;
        }
        else if ("EncRC5-0".equals(value)) {
            returnValue = 2;
        }
        else if ("EncRC5-40".equals(value) || "EncRC5-56".equals(value) || "EncRC5-128".equals(value)) {
            returnValue = 5;
        }
        return returnValue;
    }
    
    public static CryptoOptions getCryptoOptions() {
        try {
            // Reading the marker loads DHRC5Options, so a broken class is caught here
            int initMarker = DHRC5Options.INIT_MARKER;
            // Loaded only to confirm the JSAFE library is present; if it is absent the basic XOR
            // options are returned.
            Class.forName(CRYPTO_COMPONENT);
            return DHRC5Options.class.newInstance();
        }
        catch (ClassNotFoundException | IllegalAccessException | InstantiationException | ClassFormatError ex) {
            return new XOROptions();
        }
    }
    
    /**
     * Example: a level of 2 keeps the SecureICA driver name, while 0 or 1 switches to
     * EncryptProtocolDriver.
     */
    public static String getEncryptionDriverClassName(final PropertySource propertySource) {
        String s = "pd.encrypt.SecureICA.SecureICAProtocolDriver";
        final int effectiveEncryptionLevel = getEncryptionLevel(propertySource);
        if (effectiveEncryptionLevel == 0 || effectiveEncryptionLevel == 1) {
            s = "pd.encrypt.EncryptProtocolDriver";
        }
        return s;
    }
    
    /**
     * With UseDefaultEncryption unset it tries, in order, EncryptionLevel, user WFClient
     * EncryptionLevelSession, user WFClient EncryptionLevel, EncryptionLevelSession, then 1. When
     * it is true only the user WFClient keys are read, and when false only the plain keys, each
     * time the integer first, then the session name, then 1.
     */
    private static int findEncryptionLevel(final PropertySource propertySource, final Boolean defaultEncryption) {
        int n = 1;
        if (defaultEncryption == null) {
            // -1 is the default getInt returns here and stands for a missing value.
            n = PropertySource.PropertyReader.getInt(propertySource, "EncryptionLevel", 10, -1);
            if (n == -1) {
                final String property = propertySource.getProperty(PropertySource.PropertyReader.buildKey("user", "WFClient", "EncryptionLevelSession"));
                if (property != null) {
                    n = decodeEncryptionLevelSessionValue(property);
                }
            }
            if (n == -1) {
                n = PropertySource.PropertyReader.getInt(propertySource, PropertySource.PropertyReader.buildKey("user", "WFClient", "EncryptionLevel"), 10, -1);
            }
            if (n == -1) {
                final String property2 = propertySource.getProperty("EncryptionLevelSession");
                if (property2 != null) {
                    n = decodeEncryptionLevelSessionValue(property2);
                }
            }
            if (n == -1) {
                n = 1;
            }
        }
        else if (defaultEncryption) {
            n = PropertySource.PropertyReader.getInt(propertySource, PropertySource.PropertyReader.buildKey("user", "WFClient", "EncryptionLevel"), 10, -1);
        }
        else {
            n = PropertySource.PropertyReader.getInt(propertySource, "EncryptionLevel", 10, -1);
        }
        // Only the true and false branches can still hold -1 here, since the unset branch ends at
        // 1 at worst, so defaultEncryption is never unboxed while null.
        if (n == -1) {
            String s;
            if (defaultEncryption) {
                s = propertySource.getProperty(PropertySource.PropertyReader.buildKey("user", "WFClient", "EncryptionLevelSession"));
            }
            else {
                s = propertySource.getProperty("EncryptionLevelSession");
            }
            if (s != null) {
                n = decodeEncryptionLevelSessionValue(s);
            }
            else {
                n = 1;
            }
        }
        // Example: EncryptionLevel 3 or 4 is returned as 5; other integers pass unchanged and are
        // checked by the caller.
        if (n == 3 || n == 4) {
            n = 5;
        }
        return n;
    }
    
    /**
     * Example: EncryptionLevel 9 survives findEncryptionLevel, fails isValid and becomes 5; with
     * nothing set the result is 1.
     */
    public static int getEncryptionLevel(final PropertySource propertySource) {
        final int findEncryptionLevel = findEncryptionLevel(propertySource, PropertySource.PropertyReader.getOptionalBoolean(propertySource, "UseDefaultEncryption"));
        if (!isValid(findEncryptionLevel)) {
            return 5;
        }
        return findEncryptionLevel;
    }
    
    private static boolean isValid(final int n) {
        return n == 0 || n == 1 || n == 2 || n == 3 || n == 4 || n == 5;
    }
}
