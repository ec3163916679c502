/*
 * Keeps four separate name-to-value maps, one for each section of the document. Each map is filled
 * by its own put method and read by its own get method, so the same name can hold different values
 * in different sections. None of the methods synchronize.
 */
package com.pelvaro.sdk.mamservices.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The management server's server-info document: its plain values, client properties, enrollment
 * settings and server capabilities, each by name.
 */
public class ServerInfoDoc implements Serializable {
    private final HashMap<String, String> stringValues = new HashMap<>();
    private final HashMap<String, String> clientProperties = new HashMap<>();
    private final HashMap<String, String> enrollmentConfig = new HashMap<>();
    private final HashMap<String, String> serverCapabilities = new HashMap<>();

    /**
     * A later put for the same name replaces the earlier value. A get returns null both for a name
     * never put and for one put with null.
     */
    public void putStringValue(String name, String value) {
        stringValues.put(name, value);
    }

    public String getStringValue(String name) {
        return stringValues.get(name);
    }

    public void putClientPropertyValue(String name, String value) {
        clientProperties.put(name, value);
    }

    public String getClientPropertyValue(String name) {
        return clientProperties.get(name);
    }

    public void putEnrollmentConfigValue(String name, String value) {
        enrollmentConfig.put(name, value);
    }

    public String getEnrollmentConfigValue(String name) {
        return enrollmentConfig.get(name);
    }

    public void putServerCapabilityValue(String name, String value) {
        serverCapabilities.put(name, value);
    }

    public String getServerCapabilityValue(String name) {
        return serverCapabilities.get(name);
    }

    /** Adds the client properties to the given map, replacing entries of the same name. */
    public void copyClientProperties(Map<String, String> target) {
        target.putAll(clientProperties);
    }

    @Override
    public String toString() {
        // Shows the plain values but only the names of the client properties. The enrollment and
        // capability sections are left out.
        return "ServerInfoDoc{values=" + stringValues + ", clientProperties=" + clientProperties.keySet() + "}";
    }
}
