package com.pelvaro.hdx.client;

import java.util.EventObject;

/** An action (a cancel, a redraw request) sent by a source to its ActionListeners. */
public class ActionEvent extends EventObject {
    public ActionEvent(Object source) {
        super(source);
    }
}
