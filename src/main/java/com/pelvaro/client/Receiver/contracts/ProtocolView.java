/*
 * Declares a view that opens protocol links, with its ErrorListener typed on UrlCallback.
 */
package com.pelvaro.client.Receiver.contracts;

import com.pelvaro.client.Receiver.ProtocolHandler.ProtocolHandlerException;
import com.pelvaro.client.Receiver.ui.ErrorListener;

public interface ProtocolView extends ErrorListener<UrlCallback> {
    /**
     * Declared to throw ProtocolHandlerException, so every caller must catch it or propagate it.
     */
    void openProtocolLink(String first, String second) throws ProtocolHandlerException;
}
