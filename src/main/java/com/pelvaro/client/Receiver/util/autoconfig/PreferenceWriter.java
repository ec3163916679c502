package com.pelvaro.client.Receiver.util.autoconfig;

import java.util.Set;

/**
 * The preference writer allows values to be stored against keys in the persistent store.
 */
public interface PreferenceWriter {

    /**
     * Retrieve an adapter allowing a server provided key value pair to be translated to
     * a client defined key value pair.
     *
     * @return a PreferenceAdapter instance.
     */
    PreferenceAdapter getAdapter();

    /**
     * Commit all staged preference value addition / updates.
     * If any stage item contains a null value then items are removed.
     *
     * @return false if operation to save the values failed. value false will be returned.
     */
    boolean commit();

    /**
     * This method puts the key/String value staged in memory.
     *
     * @param key               Key under which the value will be stored.
     * @param value             The value to put.
     */
    void putString(String key, String value);

    /**
     * This method puts the key/Set<String> value staged in memory.
     *
     * @param key               Key under which the value will be stored.
     * @param value             The value to put.
     */
    void putStringSet(String key, Set<String> value);

    /**
     * This method puts the key/Integer value staged in memory.
     *
     * @param key               Key under which the value will be stored.
     * @param value             The value to put.
     */
    void putInt(String key, Integer value);

    /**
     * This method puts the key/Long value staged in memory.
     *
     * @param key               Key under which the value will be stored.
     * @param value             The value to put.
     */
    void putLong(String key, Long value);

    /**
     * This method puts the key/Float value staged in memory.
     *
     * @param key               Key under which the value will be stored.
     * @param value             The value to put.
     */
    void putFloat(String key, Float value);

    /**
     * This method puts the key/Boolean value staged in memory.
     *
     * @param key               Key under which the value will be stored.
     * @param value             The value to put.
     */
    void putBoolean(String key, Boolean value);
}
