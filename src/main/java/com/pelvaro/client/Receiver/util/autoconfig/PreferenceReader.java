package com.pelvaro.client.Receiver.util.autoconfig;

import java.util.Set;

/**
 * The preference reader provides ability to look up stored values.
 */
public interface PreferenceReader {

    /**
     * Lookup a String value for the given key.
     *
     * @param key  The key to look up.
     * @return value associated with Key as String.
     */
    String getString(String key);

    /**
     * Lookup a Set value for the given key.
     *
     * @param key  The key to look up.
     * @return the set value associated with Key as a Set.
     */
    Set<String> getStringSet(String key);

    /**
     * Lookup an Integer value for the given key.
     *
     * @param key  The key to look up.
     * @return value associated with Key as Integer.
     */
    Integer getInt(String key);

    /**
     * Lookup a Long value for the given key.
     *
     * @param key  The key to look up.
     * @return value associated with Key as Long.
     */
    Long getLong(String key);

    /**
     * Lookup a Float value for the given key.
     *
     * @param key  The key to look up.
     * @return value associated with Key as Float.
     */
    Float getFloat(String key);

    /**
     * Lookup a Boolean value for the given key.
     *
     * @param key  The key to look up.
     * @return value associated with Key as a Boolean.
     */
    Boolean getBoolean(String key);

}
