/*
 * Supplies a value of type T each time get is called.
 */
package com.pelvaro.hdx.client.util;

public interface ValueSupplier<T> {
    T get();
}
