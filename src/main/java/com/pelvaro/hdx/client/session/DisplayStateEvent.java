/*
 * Display event whose id picks the multicaster callback: 0 reset, 1 resized, 2 updated, 3 stopped.
 */
package com.pelvaro.hdx.client.session;

import java.util.EventObject;

public final class DisplayStateEvent extends EventObject {
    private final int id;

    public DisplayStateEvent(Object source, int id) {
        super(source);
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
