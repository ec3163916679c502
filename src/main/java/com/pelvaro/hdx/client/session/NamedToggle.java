/*
 * Immutable pairing of a name with whether it is enabled.
 */
package com.pelvaro.hdx.client.session;

final class NamedToggle {
    final String name;
    final boolean enabled;

    public NamedToggle(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }
}
