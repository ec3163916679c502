package com.pelvaro.hdx.client.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Hash table with Integer keys, stored as HexIntValue keys.
 * This class itself is thread safe. (All methods are synchronized.)
 */
public class IntHashtable implements Cloneable {
    /**
     * Shared lookup key, changed in place by containsKey, get and remove; it only stays consistent
     * because those methods are synchronized.
     */
    private transient HexIntValue key = new HexIntValue(-1);
    private Hashtable table;

    /**
     * Creates a new, empty hash table.
     */
    public IntHashtable() {
        this.table = new Hashtable();
    }

    /**
     * Clears the hash table so that it contains no keys.
     */
    public synchronized void clear() {
        this.table.clear();
    }

    /**
     * Creates a shallow copy of this hash table. The keys and elements of this hash table are not cloned.
     *
     * @return a clone of this hash table.
     */
    public synchronized Object clone() {
        IntHashtable h = new IntHashtable();
        // The copy gets its own lookup key, so lookups on the clone and the original never change
        // each other's key.
        h.key = new HexIntValue(this.key.getValue());
        // The table is copied shallowly; the stored values are shared between the clone and the
        // original.
        h.table = (Hashtable)this.table.clone();
        return h;
    }

    /**
     * Tests if the specified key is in this hash table.
     * The lookup key is reused instance data rather than a new object.
     *
     * @param keyValue an Integer key.
     *
     * @return true if and only if the specified key is in this hash table, as determined by the equals method.
     */
    public synchronized boolean containsKey(final int keyValue) {
        // The table is only read with this key, so reusing it avoids a new object per lookup.
        key.setValue(keyValue);
        return this.table.containsKey(key);
    }

    /**
     * Returns an enumeration of the values in this hash table.
     *
     * @return an enumeration of the values in this hash table.
     */
    public synchronized Enumeration elements() {
        // The enumeration is returned outside the lock; changes made while it is being read are
        // not guarded by this class.
        return this.table.elements();
    }

    /**
     * Returns the value to which the specified key is mapped in this hash table.
     * The lookup key is reused instance data rather than a new object.
     *
     * @param keyValue an Integer key.
     *
     * @return the value to which the key is mapped in this hash table;
     *  {@code null} if the key is not mapped to any value in this hash table.
     */
    public synchronized Object get(final int keyValue) {
        key.setValue(keyValue);
        return this.table.get(key);
    }

    /**
     * Returns an enumeration of the keys in this hash table.
     *
     * @return an enumeration of the keys in this hash table.
     */
    public synchronized Enumeration keys() {
        return this.table.keys();
    }

    /**
     * Maps the specified key to the specified value in this hash table.
     *
     * @param keyValue an Integer key.
     * @param value the value.
     *
     * @return the previous value to which key was mapped in this hash table, or {@code null} if the key did not have
     * a previous mapping.
     */
    public synchronized Object put(final int keyValue, final Object value) {
        // A new key object is needed here because the table keeps it; putting the shared key would
        // let later lookups change a stored key.
        final HexIntValue key = new HexIntValue(keyValue);
        return this.table.put(key, value);
    }

    /**
     * Removes the key and its corresponding value from this hash table.
     * The lookup key is reused instance data rather than a new object.
     *
     * @param vKey a Integer key.
     *
     * @return the value to which the key mapped in this hash table; {@code null}
     *  if the key is not mapped to any value in this hash table.
     */
    public synchronized Object remove(final int vKey) {
        // The shared key is only used for lookup; the table drops the key it stored.
        key.setValue(vKey);
        return this.table.remove(key);
    }

    /**
     * Returns a string representation of this IntHashtable.
     *
     * @return a string representation of this IntHashtable
     *
     * @see java.util.Hashtable#toString()
     */
    public String toString() {
        // Not synchronized, unlike the other methods.
        return "IntHashtable - " + this.table.toString();
    }
}
