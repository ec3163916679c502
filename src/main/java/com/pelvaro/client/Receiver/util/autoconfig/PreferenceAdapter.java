package com.pelvaro.client.Receiver.util.autoconfig;

import com.pelvaro.client.Receiver.util.autoconfig.payload.PreferenceMetaData;

/**
 * This interface allows platform specific mapping of preferences.
 */
public interface PreferenceAdapter {

    /** Supported Mappings  */
    class KeyValue<V>
    {
        /**
         * Holds a server preference after translation into a client key and its typed value.
         */
        public final String key;
        /**
         * Stored with a wildcard type, so readers need the TypedValue itself to recover the
         * element type.
         */
        public final PreferenceMetaData.TypedValue<?> value;

        public KeyValue(String key, PreferenceMetaData.TypedValue<V> value) {
            this.key = key;
            this.value = value;
        }
    }

    /*
     *  LOCAL PUBLIC STATIC
     */

    // KEY VALUES (Generic)
    String VALUE_TRUE = "true";
    /**
     * Boolean preferences use these string literals as their values.
     */
    String VALUE_FALSE = "false";

    // KEY VALUES (Supported Preference Keys)
    String KEY_KEEP_SCREEN_ON = "keepscreenOnKey";
    /**
     * These key strings must match the client's own preference keys. Changing one would cut stored
     * settings off from configured ones.
     */
    String KEY_SCREEN_LAYOUT = "screenLayoutKey";
    String KEY_SSL_PROTOCOL = "sslsdkAccessKey";
    String KEY_DISPLAY_ORIENTATION = "displayOrientationKey";
    String KEY_SESSION_RESOLUTION = "sessionResolutionKey";
    String KEY_ALLOW_SDCARD_ACCESS = "allowSdCardAccessKey";
    String KEY_AUDIO_RECORDING_SETTINGS = "audioRecordingSettingsKey";
    String KEY_STRICT_CERT_VALIDATION = "strictcertificatevalidation";
    String KEY_KEY_MAP = "key_map";
    String KEY_SHOW_EXTENDED_KEYBOARD = "showExtendedKeyboard";
    String KEY_EDT_STACK_PARAMETERS = "edtStackParameters";
    String KEY_EDT_SETTING = "edtSetting";

    // KEY VALUES (Supported Preference Default Values)
    String VALUE_ORIENTATION_PORTRAIT = "Portrait mode";
    /**
     * Display strings that translate maps server values onto. They must match the client's
     * preference entries exactly.
     */
    String VALUE_ORIENTATION_LANDSCAPE = "Landscape mode";
    String VALUE_RESOLUTION_FIT_SCREEN = "Fit screen";
    String VALUE_RESOLUTION_MATCH_SERVER = "Match server";
    String VALUE_RESOLUTION_OPTIMIZE_HIGH = "Optimize for high resolution";
    String VALUE_RESOLUTION_OPTIMIZE_METRO = "Optimize for metro apps";
    String VALUE_SDCARD_FULL_ACCESS = "Full access";
    String VALUE_SDCARD_ASK = "Ask every time";
    String VALUE_SDCARD_NO_ACCESS = "No access";
    String VALUE_SDCARD_READ_ACCESS = "Read access";
    String VALUE_SSL_DEFAULT = "Default";
    String VALUE_SSL_NETSCALER = "NetScaler Compatibility Mode";
    String VALUE_SSL_V_1_1 = "TLS v1.1";
    String VALUE_SSL_V_1_2 = "TLS v1.2";
    String VALUE_ORIENTATION_AUTO = "Automatic";
    /**
     * Shares its text with VALUE_ORIENTATION_AUTO, so the two are told apart only by their key.
     */
    String VALUE_LAYOUT_AUTO = "Automatic";
    String VALUE_LAYOUT_DEVICE_AT_LEFT = "Device screen at left";
    String VALUE_LAYOUT_DEVICE_AT_RIGHT = "Device screen at right";
    String VALUE_RECORDING_PLAY = "Play";
    String VALUE_RECORDING_BOTH = "Play and record";
    String VALUE_RECORDING_OFF = "Audio off";

    /**
     * This method will translate key value pairs specific to the implmentation of this interface.
     *
     * @param key The server provided key.
     * @param typedValue The server provided value.
     * @return A KeyValue pair with correctly translated value.
     */
    KeyValue<?> translate(String key, PreferenceMetaData.TypedValue<?> typedValue);
}
