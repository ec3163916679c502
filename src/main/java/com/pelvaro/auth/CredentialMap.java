package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.AuthManException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class is used to hold data from, or to, the logon page of the Gateway.
 * The values are strings as used in the html input fields of the logon form.
 */
public class CredentialMap {
    /**
     * Each key maps to a set, so one form field can carry several distinct values; duplicate
     * values for a key collapse into one.
     */
    private Map<String, Set<String>> values = new HashMap<String, Set<String>>();

    /**
     * Flattens the map into one name/value pair per value, so a key with three values gives three
     * pairs. The capacity is only a starting size, because the list grows when a key has several
     * values.
     */
    private List<NameValuePair> toNameValuePairs() {
        List<NameValuePair> res = new ArrayList<NameValuePair>(values.size());
        for (Map.Entry<String, Set<String>> e : values.entrySet()) {
            for (String v : e.getValue()) {
                res.add(new BasicNameValuePair(e.getKey(), v));
            }
        }
        return res;
    }

    /**
     * Tests whether the given key is present in the map.
     * @param key the key to find
     * @return true if the key is in the map, otherwise false
     */
    public boolean hasKey(String key) {
        // This is true even if the key's set is empty or null, because it checks only whether the
        // key is present.
        return values.containsKey(key);
    }

    /**
     * Returns the value asociated with the given key.
     * Works like findSingleValue except it throws an exception if the value is not found or is not unique.
     * @param key the key to look up
     * @return the single value associated with the given key,
     * @throws AuthManException
     */
    public String getSingleValue(String key) throws AuthManException {
        // A null result covers a missing key, an empty set and several values, and all three give
        // the same exception.
        String v = findSingleValue(key);
        if (v == null) {
            throw AuthManException.systemError("CredentialMap.getSingleValue - value count is not 1");
        }
        return v;
    }

    /**
     * Returns the value asociated with the given key, or null if no unique value was found fot the key
     * @param key the key to look up
     * @return the single value associated with the given key, or null if the value does not exist or is not unique.
     */
    public String findSingleValue(String key) {
        String result = null;
        Set<String> set = values.get(key);
        if (set != null && set.size() == 1) {
            // A set holding only a null value also returns null here, which getSingleValue then
            // treats as a failure.
            result = set.iterator().next();
        }
        return result;
    }

    /**
     * Returns the set of all values asociated with the given key.
     * If the key is not present null is returned.
     * @param key the key for which to retrieve the values
     * @return the set of values
     */
    public Set<String> getValues(String key) {
        // Returns the live internal set, so changes the caller makes to it change this map.
        Set<String> set = values.get(key);
        if (set != null) {
            return set;
        } else {
            return null;
        }
    }

    /**
     * @return the set of keys present in the map
     */
    public Set<String> getKeys() {
        // A live view of the keys: removing a key from it removes that entry from the map.
        return values.keySet();
    }

    /** Same as putValue. */
    public void setValue(String key, String value) {
        putValue(key, value);
    }

    /** Same as putValues. */
    public void setValues(String key, Set<String> value) {
        putValues(key, value);
    }

    /**
     * Removes the given key from the map.
     * @param key the key to remove
     */
    public void removeKey(String key) {
        values.remove(key);
    }

    /**
     * Add an entry to the map, with the given key and value set.
     * Any existing entry for the key is removed.
     * @param key the key for the new entry
     * @param value the value for the key
     */
    public void putValues(String key, Set<String> value) {
        // The caller's set is stored, not copied, so later changes to that set show in this map. A
        // null set is stored as given.
        values.put(key, value);
    }

    /**
     * Add an entry to the map, with the given key and value.
     * Any existing entry for the key is removed.
     * @param key the key for the new entry
     * @param value the value for the key
     */
    public void putValue(String key, String value) {
        // Replaces the whole set, so any earlier values for the key are dropped rather than added
        // to.
        Set<String> tmp = new HashSet<String>();
        tmp.add(value);
        values.put(key, tmp);
    }

    /** Returns the map as a URL-encoded HttpEntity */
    public HttpEntity toFormEntity() throws AuthManException {
        try {
            // Values are URL-encoded as UTF-8. Every Java platform must support UTF-8, so the
            // catch block is not expected to run.
            return new UrlEncodedFormEntity(toNameValuePairs(), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw AuthManException.systemError("Failed to URL encode a CredentialMap");
        }
    }
}
