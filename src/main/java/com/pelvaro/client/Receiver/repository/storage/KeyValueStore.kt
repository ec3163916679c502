package com.pelvaro.client.Receiver.repository.storage

import java.util.HashMap

/**
 * Values are grouped into named sections, and each key is looked up within its section.
 */
interface KeyValueStore {
    /**
     * Fetch the value corresponding to the given section and key pair.
     *
     * @param section: Section of the DB
     * @param key: Key within given section
     * @return Value stored against the key within given section
     *          and null if no match found
     */
    fun getValue(section: String, key: String): String?

    /**
     * Update the value corresponding to the given section and key pair.
     *
     * @param section: Section of the DB
     * @param values: Key and Value pairs to be set
     * @return True if values set successfully
     */
    fun setValues(section: String, values: HashMap<String, String>): Boolean
}
