package com.pelvaro.hdx.client;

import java.util.EventObject;

/** An action (a cancel, a redraw request) sent by a source to its ActionListeners. */
public class ActionEvent2 extends EventObject {
    private final String command;

    public ActionEvent2(Object source, String command) {
        super(source);
        this.command = command;
    }

    public String getActionCommand() {
        return command;
    }
}
