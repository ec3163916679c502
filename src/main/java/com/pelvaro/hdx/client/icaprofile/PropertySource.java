/*
 * Defines a lookup of named ICA profile properties, plus two static helpers built on it.
 * PropertyReader turns the raw string from any PropertySource into a boolean, long, int or string,
 * falling back to a caller default, and logs each key with its result through one shared logger.
 * LoggingPropertySource wraps a source so that each raw lookup is logged before its value is
 * returned. The reader can be given a wrapped source, which gives two log lines per typed read.
 */
package com.pelvaro.hdx.client.icaprofile;

import com.pelvaro.hdx.client.HdxUtil;
import com.pelvaro.hdx.client.LogHelper;

/**
 * A source of ICA profile configuration/properties.
 */
public interface PropertySource {
    /**
     * Returns the named property value, or null if it is not defined.
     */
    String getProperty(String name);
    
    /**
     * Reads typed ICA profile properties and logs each result.
     */   
    static class PropertyReader {
        
        public static boolean getBoolean(PropertySource ps, String key, boolean defaultValue) {
            boolean value = HdxUtil.parseBoolean(ps.getProperty(key), defaultValue);
            LogHelper.Logger log = LoggerHolder.logger;
            log.log("getBoolean(" + key + ", " + defaultValue + ") returned " + value);
            return value;
        }
        
        public static int getInt(PropertySource ps, String key, int radix, int defaultValue) {
            // Reads the value as a long and narrows it with a cast, so only the low 32 bits are
            // kept: a parsed 4294967297 (2^32 + 1) comes back as 1.
            return (int) getLong(ps, key, radix, defaultValue);
        }
        
        public static long getLong(PropertySource ps, String key, int radix, long defaultValue) {
            long value = HdxUtil.parseLong(ps.getProperty(key), radix, defaultValue);
            LogHelper.Logger log = LoggerHolder.logger;
            log.log("getLong(" + key + ", " + radix + ", " + defaultValue + ") returned " + value);
            return value;
        }
        
        public static String getString(PropertySource ps, String key, String defaultValue) {
            String value = ps.getProperty(key);
            // Only a missing (null) value takes the default; any other string, even an empty one,
            // is returned unchanged.
            if (value == null) {
                value = defaultValue;
            }
            LogHelper.Logger log = LoggerHolder.logger;
            log.log("getString(" + key + ", " + defaultValue + ") returned " + value);
            return value;
        }
        
        public static Boolean getOptionalBoolean(PropertySource ps, String key) {
            Boolean value = HdxUtil.parseBooleanOrNull(ps.getProperty(key));
            LogHelper.Logger log = LoggerHolder.logger;
            log.log("getBoolean(" + key + ") returned " + value);
            return value;
        }
        
        public static String buildKey(String scope, String section, String name) {
            // Each part is trimmed before joining, so (" ica ", "net", "port ") gives
            // "ica.net.port"; a null part throws NullPointerException.
            return scope.trim() + "." + section.trim() + "." + name.trim();
        }
        
        /** Holds the logger used by the static methods.
         */
        private static class LoggerHolder {
            /**
             * Because it sits in a nested holder class, the logger is created when a reader method
             * first uses it, not when PropertyReader is loaded.
             */
            private static final LogHelper.Logger logger =
                LogHelper.createLoggerOrDiscard(4, 256L, "Property.");
        };
    }
    
    /**
     * Wraps passed property source with a decorator that
     * logs every call to {@code getProperty()} method.
     */
    static class LoggingPropertySource {
        public static PropertySource wrapWithLogging(final PropertySource pc, final LogHelper.Logger m_logger) {
            // Without a logger no wrapper is built, and the same source is handed back.
            if (m_logger == null) {
                return pc;
            }			
            return new PropertySource() {
                @Override
                public String getProperty(String name) {
                    // Simply log & forward.
                	String value = pc.getProperty(name);
                    m_logger.log("getProperty(" + name + ") returned " + value);
                    return value;
                }
                
                @Override
                public String toString() {
                    // Forwarding toString lets the wrapper print as the source it wraps.
                    return pc.toString();
                }
            };
        }
    };
};
