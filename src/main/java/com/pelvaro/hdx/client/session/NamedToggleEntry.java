/*
 * Immutable pairing of a name with whether it is enabled.
 */
package com.pelvaro.hdx.client.session;

class NamedToggleEntry {
    final String name;
    final boolean enabled;

    public NamedToggleEntry(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }
}
