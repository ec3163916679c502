/*
 * Notifies a listener of a single URL string.
 */
package com.pelvaro.client.Receiver.contracts;

public interface StringNotifier {
    void notifyUrl(String url);
}
