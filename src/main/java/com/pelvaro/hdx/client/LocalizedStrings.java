/*
 * Serves the engine's English texts as a ResourceBundle built from a fixed table of key and text
 * pairs. getBundle creates the bundle on its first call, and loadEngineStrings replaces it with a
 * new one. A lookup of a key that is not in the table returns the key itself. resolveLocale
 * changes nothing, so every caller gets the same texts.
 */
package com.pelvaro.hdx.client;

import com.pelvaro.hdx.client.icaprofile.PropertySource;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * The engine's message bundle: progress texts and the error keys that its exceptions carry
 * (ENG_*, EXC_*, PROXY_*, SSL_*, CDM_*, PROFILE_*). A key with no text of its own reads as the key.
 */
public final class LocalizedStrings {
    /**
     * Shared by all callers; both methods that touch it hold the class lock.
     */
    private static ResourceBundle bundle;

    private LocalizedStrings() {
    }

    /** The session's locale picks the texts; the engine's texts are English for every locale. */
    public static void resolveLocale(PropertySource profile) {
    }

    public static synchronized void loadEngineStrings() {
        bundle = new EngineStrings();
    }

    public static synchronized ResourceBundle getBundle() {
        // The first call builds the bundle; later calls return the same instance until
        // loadEngineStrings runs again.
        if (bundle == null) {
            loadEngineStrings();
        }
        return bundle;
    }

    static final class EngineStrings extends ResourceBundle {
        private final Map<String, String> texts = new HashMap<String, String>();

        EngineStrings() {
            // If a key were listed twice, the later text would replace the earlier one.
            for (String[] entry : CONTENTS) {
                texts.put(entry[0], entry[1]);
            }
        }

        /**
         * The {0} and {1} placeholders are stored as they are; this table does no formatting of
         * its own.
         */
        private static final String[][] CONTENTS = {
                {"ENG_ADDRESS_NOT_SPECIFIED", "No server address was specified."},
                {"ENG_SSL_ADDRESS_NOT_FQDN", "A secure connection needs the server's fully qualified domain name."},
                {"ENG_PROGRESS_BUILDING", "Preparing session"},
                {"ENG_PROGRESS_CONNECTING", "Connecting"},
                {"ENG_PROGRESS_CONTACTING", "Contacting {0}"},
                {"ENG_PROGRESS_CONTACTED", "Contacted {0}"},
                {"ENG_PROGRESS_CONTACTED_WAITING", "Contacted {0}, waiting for the session"},
                {"ENG_PROGRESS_STARTING", "Starting session"},
                {"EXC_FROM_MODULE", "{0} in {1}."},
                {"EXC_FATAL_EXCEPTION", "A fatal error occurred"},
                {"EXC_EXCEPTION", "An error occurred"},
                {"EXC_CONTINUE_DISABLED", "The session goes on without this part."},
                {"PROFILE_NO_DIR", "The profile folder {0} does not exist."},
                {"PROXY_ERROR", "The proxy refused the connection: {0}"},
                {"SSL_NULL_WITH_NULL_NULL", "No secure cipher suite could be agreed with the server."},
                {"SSL_SDK_ERROR", "The secure connection failed: {0}"},
                {"CDM_SDCARD_VOLUME_NAME", "SD card"},
                {"CDM_TITLE_READ", "read"},
                {"CDM_TITLE_WRITE", "write"},
                {"CDM_MESSAGE_READ", "read"},
                {"CDM_MESSAGE_WRITE", "read and write"},
                {"CDM_ACCESS_TITLE", "File {0} access"},
                {"CDM_ACCESS_MESSAGE", "The session asks to {0} your local files."},
        };

        @Override
        protected Object handleGetObject(String key) {
            String value = texts.get(key);
            // Falling back to the key means a non-null key never yields null, so
            // getString("UNKNOWN_KEY") returns "UNKNOWN_KEY" and does not throw
            // MissingResourceException.
            return value != null ? value : key;
        }

        @Override
        public Enumeration<String> getKeys() {
            // Lists only the keys in the table, not the keys that are merely echoed back.
            return Collections.enumeration(texts.keySet());
        }
    }
}
