/*
 * Callback that a source invokes with each ActionEvent2 it sends.
 */
package com.pelvaro.hdx.client;

/** Receives ActionEvent2s. */
public interface ActionListener {
    void actionPerformed(ActionEvent2 event);
}
