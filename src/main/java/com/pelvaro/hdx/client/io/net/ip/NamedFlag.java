/*
 * Holds a fixed name and value pair together with a mutable active flag, which starts false.
 */
package com.pelvaro.hdx.client.io.net.ip;

public class NamedFlag {
    private boolean active = false;
    public final String name;
    public final String value;

    public NamedFlag(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
