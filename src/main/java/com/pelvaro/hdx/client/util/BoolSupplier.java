/*
 * Supplies a boolean on demand through a single getAsBoolean call.
 */
package com.pelvaro.hdx.client.util;

public interface BoolSupplier {
    boolean getAsBoolean();
}
