package com.pelvaro.hdx.client.util;

/**
 * A mutable holder for a single value.
 *
 * @param <T> type of the held value
 */
public class ValueHolder<T> {
    /**
     * Holds null until setValue is called.
     */
    private T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
