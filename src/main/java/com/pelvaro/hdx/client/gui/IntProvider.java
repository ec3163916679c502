/*
 * Supplies one int value, read on demand through getValue.
 */
package com.pelvaro.hdx.client.gui;

public interface IntProvider {
    int getValue();
}
