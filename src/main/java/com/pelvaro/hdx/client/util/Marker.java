package com.pelvaro.hdx.client.util;

/**
 * Tagging interface without members.
 */
public interface Marker {
}
